/*
 * Adds an order column to a many-to-many mapping when a field asks to be ordered. canMap accepts a
 * field only if its "ordered" extension is "true" or it has an order-column extension, and then
 * defers to the parent's checks. install runs the parent install first and then adds the order
 * column. Read-only is fixed to false.
 */
package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.UserException;

/**
 * Extension of the many-to-many mapping to handle an ordered list.
 *
 */
public class OrderedManyToManyMapping
    extends ManyToManyMapping
    implements Ordered
{
    private Column _orderColumn = null;

    public Column getOrderColumn () {
        return _orderColumn;
    }

    public void setOrderColumn (Column val) {
        _orderColumn = val;
    }

    public boolean isReadOnly () {
        return false;
    }

    /**
     * Only true is rejected; false is accepted silently, so isReadOnly stays false.
     */
    public void setReadOnly (boolean ro) {
        if (ro)
            throw new UserException(_loc.get ("not-ro"));
    }

    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        // either the ordered flag must be set or the order-column
        String orderCol = Mapping.checkExtension(fmd, Ordered.ORDER_COL, null);
        boolean ordered = "true".equals(Mapping.checkExtension(fmd, Ordered.ORDERED, null));
        // Example: with no "ordered" extension and no order-column, this returns false without
        // consulting the parent.
        if (!ordered && orderCol == null)
            return false;

        // should work if its a normal many-many mapping
        return super.canMap(fmd, resolver);
    }

    protected void install (FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        // The parent install must run first because getRefColumns is read next, and the order
        // column goes into the table of the first reference column, so at least one must exist.
        super.install(fmd, conf, resolver, dict);

        // add the order column
        Table table = getRefColumns()[0].getTable();
        setOrderColumn(addColumn(fmd, dict, table, ORDER_COL, "jdoOrder", null,
            null, 5, false));
    }
}
