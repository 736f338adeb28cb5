/*
 * Holds the join columns and the owner's primary key columns for fields whose type code is array
 * or collection. canMap accepts only those two codes, and install runs the superclass install,
 * then builds the owner's class mapping to copy its primary key columns. It also warns when a List
 * field is handled by a mapping that does not implement Ordered. getInverse resolves the field
 * named by the "inverse" extension on the element type's metadata.
 */
package kodo.jdbc.migration.kodo2.ormapping;

import java.util.List;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.ClassMetaData;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.UserException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Common functionality for collection mappings.
 */
public abstract class AbstractCollectionMapping
    extends FieldMapping {

    /**
     * Logs under the "kodo.MetaData" category; in this class it is used only for the
     * unordered-list warning in install.
     */
    private static final Log metaLog =
        LogFactory.getFactory().getLog("kodo.MetaData");

    public static final String REF_COL = "ref-column";

    private Column[] _refColumns = null;
    private Column[] _pkColumns = null;

    public AbstractCollectionMapping() {
        super();
    }

    /**
     * Join column.
     */
    public Column[] getRefColumns() {
        return _refColumns;
    }

    public void setRefColumns(Column[] val) {
        _refColumns = val;
    }

    /**
     * Owner's primary key columns.
     */
    public Column[] getPKColumns() {
        return _pkColumns;
    }

    public void setPKColumns(Column[] val) {
        _pkColumns = val;
    }

    /**
     * Return the related inverse field, or null if none.
     */
    FieldMetaData getInverse(FieldMetaData fmd, ClassResolver resolver) {
        // A null default means a field without an "inverse" extension returns null here, before
        // any metadata lookup.
        String inverse = Mapping.checkExtension(fmd, "inverse", null);
        if (inverse == null)
            return null;

        Class relatedType = fmd.getElementType();
        FieldMetaData imd = null;
        ClassMetaData meta = ClassMetaData.getInstance(relatedType, resolver);
        if (meta != null)
            imd = meta.getField(inverse);
        // When the extension is set but the element type has no metadata or no field of that name,
        // a UserException is thrown rather than null being returned.
        if (imd == null)
            throw new UserException(Mapping._loc.get("bad-inverse",
                new Object[]{ inverse, fmd.getName(), relatedType }));
        return imd;
    }

    boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        // field type codes TYPE_ARRAY and TYPE_COLLECTION
        return fmd.getTypeCode() == FieldMetaData.TYPE_ARRAY
            || fmd.getTypeCode() == FieldMetaData.TYPE_COLLECTION;
    }

    void install(FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        super.install(fmd, conf, resolver, dict);

        ClassMapping cm = Mapping.createMapping(fmd.getOwner(), conf,
            resolver, dict);
        // These columns come from the owner's class mapping, not from the element type's.
        setPKColumns(cm.getPKColumns());
        
        // warn about losing order for non-order-aware lists
        if (List.class.isAssignableFrom(fmd.getType())
            && !(this instanceof Ordered)
            && metaLog.isWarnEnabled()) {
            // Only reached for fields whose declared type is List or a subtype and whose mapping
            // is not Ordered; the message gets the field name and the owner's class name.
            Object[] args = new Object[]{ fmd.getName(),
            fmd.getOwner().getDescribedType().getName() };
            metaLog.warn(Mapping._loc.get("list-not-ordered", args));
        }
    }
}
