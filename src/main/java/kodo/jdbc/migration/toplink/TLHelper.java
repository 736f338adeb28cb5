package kodo.jdbc.migration.toplink;

import java.util.Iterator;
import java.util.Set;

import kodo.jdbc.meta.MappingInfo;

/**
 * This class holds several methods helpful to translation
 * from TopLink to our own data structures.
 *
 */
public class TLHelper {
    /**
     * Checks that the target class of a relationship is mapped.
     * An exception is thrown if it is not.
     * @param mig the TopLink migrator
     * @param toClass The target(other side) of the object relationship
     * @param suffix Kodo suffix to use. (ie. "column", "ref-column")
     * @param storage the MappingInfo to translate into
     */
    public static void reference(TopLinkMigrator mig,
                                 String toClass,
                                 String suffix,
                                 MappingInfo storage)
    {
        // Only checks that toClass has a descriptor, throwing MigrationException when it does not.
        ClassDescriptor desc = mig.getDescriptor(toClass);            

        if (desc == null) {
            throw new MigrationException("Not mapped:" + toClass);
        }
    }

    /**
     * Specifies a One to One relationship within the MappingInfo based
     * on a set of keys. An exception is thrown if the target class
     * is not mapped.
     * @param mig the TopLink migrator
     * @param toClass The target(other side) of the object relationship
     * @param keys The Set of columns to try to match as keys
     * @param suffix Kodo suffix to use. (ie. "column", "ref-column")
     * @param storage the MappingInfo to translate into
     */
    public static void reference(TopLinkMigrator mig,
                                 String toClass,
                                 Set keys,
                                 String suffix,
                                 MappingInfo storage)
    {
        ClassDescriptor desc = mig.getDescriptor(toClass);            

        if (desc == null) {
            throw new MigrationException("Not mapped:" + toClass);
        }

        // Each key column joins the target's column of the same name: key "ID" with suffix
        // "ref-column" gives "ref-column.ID" = "ID".
        Iterator i = keys.iterator();
        while (i.hasNext()) {
            String col = i.next().toString();
            storage.addAttribute(suffix + "." + col, col);
        }
    }
}
