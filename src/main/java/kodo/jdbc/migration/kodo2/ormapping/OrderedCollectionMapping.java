package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;

/**
 * Maps a collection of ordered PCs with foreign keys in the related table.
 *
 */
public class OrderedCollectionMapping
    extends CollectionMapping
    implements Ordered
{
    private Column _orderColumn = null;

    public Column getOrderColumn () {
        return _orderColumn;
    }

    public void setOrderColumn (Column val) {
        _orderColumn = val;
    }

    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        // either the ordered flag must be set or the order-column
        String orderCol = Mapping.checkExtension(fmd, Ordered.ORDER_COL, null);
        boolean ordered = "true".equals(Mapping.checkExtension(fmd, Ordered.ORDERED, null));
        // Either extension alone is enough: an order-column with no ordered flag still maps as
        // ordered.
        if (!ordered && orderCol == null)
            return false;

        // should work if its a one-many pc collection with columns in the
        // related table
        return super.canMap(fmd, resolver);
    }

    protected void install (FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        super.install(fmd, conf, resolver, dict);

        // add the order column
        Table table = getRefColumns()[0].getTable();
        // The order column is added to the table of the first reference column, so that array must
        // hold at least one column after super.install. Its default name is jdoOrder, and 5 is
        // passed as the column's type argument.
        setOrderColumn(addColumn(fmd, dict, table, ORDER_COL, "jdoOrder", null,
            null, 5, false));
    }
}
