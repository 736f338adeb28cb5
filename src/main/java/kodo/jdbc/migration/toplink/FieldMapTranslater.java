/*
 * Picks a translater for one field mapping element by offering its lower-cased type to each
 * default translater in a fixed order. The first one that returns true handles the field. If none
 * does, a MigrationException is thrown. Subclasses implement the boolean translate and return
 * false to decline.
 */
package kodo.jdbc.migration.toplink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import org.w3c.dom.Element;

import serp.util.Localizer;

/**
 * This is the base class that all field mapping translaters extend.
 */
abstract class FieldMapTranslater {
    private static Localizer _loc = Localizer.forPackage(
        FieldMapTranslater.class);
    /**
     * Built once at class load; the list order is the try order, so an earlier translater wins any
     * type that a later one would also take.
     */
    private static final Collection _translaters = getDefaults();

    /**
     * Translate the given field mapping.
     */
    static void translate(Element node, FieldDescriptor fd) {
        // The type is required and lower-cased, so subclasses match on lower case, e.g.
        // "manytomany".
        String type = DOMHelper.getElementValueReq(node, "type", _loc.get("no-type")).toLowerCase();

        boolean translated = false;

        for (Iterator i = _translaters.iterator(); !translated && i.hasNext();) {
            translated = ((FieldMapTranslater)i.next()).translate(type, node,
                    fd);
        }

        if (!translated) {
            throw new MigrationException(_loc.get("no-translater", type));
        }
    }

    /**
     * Return the default set of translaters.
     */
    private static Collection getDefaults() {
        Collection defaults = new ArrayList();
        defaults.add(new OneOneTranslater());
        defaults.add(new OneManyTranslater());
        defaults.add(new ManyManyTranslater());
        defaults.add(new ClobTranslater());
        defaults.add(new BlobTranslater());
        defaults.add(new CollectionTranslater());
        defaults.add(new ValueTranslater());
        return defaults;
    }

    /**
     * Returns null when the field has no column or the class's table is not in the migrator's
     * schema group; otherwise the table's own column lookup decides.
     */
    protected Column getDataColumn(FieldDescriptor fd) {
        if (fd.getColumn() == null)
            return null;
        SchemaGroup group = fd.getMigrator().getSchemaGroup();
        Table table = group.findTable(fd.getClassDescriptor().getTable());
        if (table == null)
            return null;
        return table.getColumn(fd.getColumn());
    }

    /**
     * Translate the given descriptor field.
     *
     * @return true if translated, false if not
     */
    public abstract boolean translate(String type, Element node, FieldDescriptor fd);

}
