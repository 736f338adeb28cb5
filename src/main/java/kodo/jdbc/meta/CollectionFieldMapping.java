/*
 * Maps a collection of value elements to a separate table that holds a foreign key back to the
 * owner and one element column. fromMappingInfo() and map() accept only element type codes that
 * Mappings.isValue approves, then defer to ColumnCollectionFieldMapping for table and column
 * setup. reverseMap() finds unmapped tables that isCollectionTable accepts and adds a
 * java.util.Set field to the class mapped by the table that the single foreign key points at.
 * selectEager() adds a batch select of owner keys, elements and any order column, and load() reads
 * that batched result in EAGER_FETCH_MULTIPLE mode.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Mapping for a collection fields mapped to another table, which contains
 * the foreign key for the declaring class and the value element.
 *
 */
public class CollectionFieldMapping
    extends ColumnCollectionFieldMapping {

    /**
     * Metadata <code>name="type"</code> value.
     */
    public static final String TYPE = "collection";

    /**
     * Holds this mapping's Class once loadClass has resolved it; it serves as the source class for
     * invalid-mapping errors.
     */
    static Class class$kodo$jdbc$meta$CollectionFieldMapping;
    /**
     * Holds java.util.Set once resolved; it becomes the declared type of reverse-mapped collection
     * fields.
     */
    static Class class$java$util$Set;

    /**
     * Constructor. Provide meta data.
     */
    public CollectionFieldMapping(FieldMetaData fmd) {
        super(fmd);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!Mappings.isValue(getElementTypeCode()))
            throw Mappings.invalidMapping("not-val-coll", this,
                    (class$kodo$jdbc$meta$CollectionFieldMapping != null ? class$kodo$jdbc$meta$CollectionFieldMapping
                    : (class$kodo$jdbc$meta$CollectionFieldMapping =
                    loadClass("kodo.jdbc.meta.CollectionFieldMapping"))));
        super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
        // An element type that is not a value leaves this mapping unused (false) rather than
        // raising the error thrown by fromMappingInfo.
        if (!Mappings.isValue(getElementTypeCode()))
            return false;
        return super.map();
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                // Tables already mapped to a class, and tables that fail isCollectionTable, are
                // skipped.
                if (tool.getClassMapping(tabs[j]) != null
                    || !isCollectionTable(tabs[j], tool))
                    continue;
                // isCollectionTable has already required exactly one foreign key, so index 0 is
                // that key, and its target table decides the owning class.
                ClassMapping mapping = tool.getClassMapping
                    (tabs[j].getForeignKeys()[0].getPrimaryKeyTable());
                if (mapping != null)
                    reverseMap(tabs[j], mapping, tool);
            }
        }
    }

    /**
     * Return true if the given table represents a collection.
     */
    public static boolean isCollectionTable(Table table, ReverseMappingTool tool) {
        if (!tool.getPrimaryKeyOnJoin() && table.getPrimaryKey() != null)
            return false;
        ForeignKey[] fks = table.getForeignKeys();
        if (fks.length != 1 || fks[0].getRefCount() > 0)
            return false;
        if (fks[0].getColumns().length != table.getColumns().length - 1)
            return false;
        return true;
    }

    /**
     * Reverse-map the given table.
     */
    private void reverseMap(Table table, ClassMapping parent,
        ReverseMappingTool tool) {
        ForeignKey fk = table.getForeignKeys()[0];
        Column[] cols = table.getColumns();
        Column dataCol = null;
        // Takes the first column outside the foreign key as the element column, and stops as soon
        // as one is found.
        for (int i = 0; dataCol == null && i < cols.length; i++)
            if (!fk.containsColumn(cols[i]))
                dataCol = cols[i];

        String name = tool.getFieldName(table.getName(), parent);
        Class cls = tool.getFieldType(dataCol, true);
        FieldMetaData fmd =
            tool
            .newFieldMetaData(name, (class$java$util$Set != null ? class$java$util$Set
                    : (class$java$util$Set = loadClass("java.util.Set"))),
                    parent);
        // The field is declared as a Set, while its element type comes from the data column's type
        // as reported by the tool.
        fmd.setDeclaredElementType(cls);

        CollectionFieldMapping fm = new CollectionFieldMapping(fmd);
        // The foreign key ties each join-table row to its owner row.
        fm.setRefForeignKey(fk);
        fm.setColumn(dataCol);
        tool.addFieldMapping(fm, parent);
    }

    public void selectEager(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        // Large-result-set fields get no eager select.
        if (isLRS())
            return;
        // batchSelect may return null, in which case nothing is added; otherwise sel refers to the
        // batch select for the remaining steps.
        if ((sel = sel.batchSelect(this, null, Select.BATCH_SELECT)) == null)
            return;

        // The owner's primary key is selected alongside each element, and the join from join() is
        // used to reach the element and order columns.
        sel.selectPrimaryKey(getOwnerMapping());
        Joins joins = sel.newJoins();
        join(joins);
        sel.select(getColumn(), joins);
        // When there is an order column, it is both selected and used for ordering, so elements
        // come back in their stored order.
        if (getOrderColumn() != null) {
            sel.select(getOrderColumn(), joins);
            sel.orderBy(getOrderColumn(), true, joins);
        }
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        super.load(sm, store, fetch, res);
        // The batched result is read only for non-LRS fields in EAGER_FETCH_MULTIPLE mode that
        // are not already loaded.
        if (isLRS() || fetch.getEagerFetchMode() != JDBCFetchConfiguration.EAGER_FETCH_MULTIPLE
            || sm.getLoaded().get(getIndex()))
            return;
        loadBatchedResult(sm, store, fetch, res, this);
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // Returns the element value converted according to the element type code.
        return res.getObject(getColumn(), getElementTypeCode(), null);
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException _x) {
            throw new NoClassDefFoundError(_x.getMessage());
        }
    }
}
