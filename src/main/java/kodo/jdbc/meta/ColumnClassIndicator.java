/*
 * Base for class indicators that record an instance's class in one column of the owner's table.
 * Subclasses supply the datastore type code, the value written for a given class, and the lookup
 * from such a value back to a Class. The column is either found by name from mapping info and
 * checked against the dictionary's JDBC type, or created by map() as "jdoClass" with an index.
 * insert() writes the indicator value and getClass() reads it back. _classColumn is shared by all
 * the operations and stays null until fromMappingInfo, map or setColumn sets it.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoStateManager;

/**
 * Base class for ClassIndicators that obtain their class by examining
 * a column.
 *
 */
public abstract class ColumnClassIndicator
    extends ClassIndicator {

    /**
     * Null until fromMappingInfo, map or setColumn assigns it; toMappingInfo, refSchemaComponents,
     * insert and select all dereference it.
     */
    private Column _classColumn = null;

    /**
     * Holds this class's Class once loadClass has resolved it, for use as the source class of
     * invalid-mapping errors.
     */
    static Class class$kodo$jdbc$meta$ColumnClassIndicator;

    /**
     * Returns the column used to indicate the class.
     */
    public Column getColumn() {
        return _classColumn;
    }

    public void setColumn(Column column) {
        _classColumn = column;
    }

    /**
     * Return the type code to use for the column.
     */
    protected abstract int getDataStoreTypeCode();

    /**
     * Get the JDBC type
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        // The false flag always requests the non-large-object form of the subclass's type code.
        return dict.getJDBCType(this.getDataStoreTypeCode(), false);
    }

    /**
     * Return this ClassIndicator's indication of the given class.
     */
    protected abstract Object getClassIndicator(ClassMapping cls);

    /**
     * Return the Class represented by the given indicator.
     */
    protected abstract Class getClass(Object ind, ClassLoader loader)
        throws ClassNotFoundException;

    public void toMappingInfo(MappingInfo info) {
        info.addAttribute("column", _classColumn.getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        ClassMapping owner = getOwnerMapping();
        Table table = owner.getTable();
        String colName = info.getAttribute("column");
        Column col = table.getColumn(colName);
        if (col == null)
            throw Mappings.invalidMapping("no-cls-col", this,
                    (class$kodo$jdbc$meta$ColumnClassIndicator != null ? class$kodo$jdbc$meta$ColumnClassIndicator
                    : (class$kodo$jdbc$meta$ColumnClassIndicator = loadClass("kodo.jdbc.meta.ColumnClassIndicator"))));
        // The named column must exist in the owner's table and be compatible, at size 0, with this
        // indicator's JDBC type.
        if (!col.isCompatible(getJDBCType(), 0))
            throw Mappings.invalidMapping("bad-cls-col", this,
                    (class$kodo$jdbc$meta$ColumnClassIndicator != null ? class$kodo$jdbc$meta$ColumnClassIndicator
                    : (class$kodo$jdbc$meta$ColumnClassIndicator = loadClass("kodo.jdbc.meta.ColumnClassIndicator"))));
        _classColumn = col;
    }

    public boolean map() {
        Table table = getOwnerMapping().getTable();
        // A new indicator column named jdoClass with size 0 is created in the owner's table and
        // then passed to Mappings.checkIndex.
        Column col = Mappings.createColumn(this, "jdoClass", getJDBCType(), 0,
            table);
        Mappings.checkIndex(this, "jdoClass", Mappings.TRUE, new Column[]{col}, Mappings.TRUE);
        _classColumn = col;
        return true;
    }

    public void refSchemaComponents() {
        _classColumn.ref();
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = rm.getRow(_classColumn.getTable(), Row.ACTION_INSERT, sm, true);
        // The indicator is computed from the instance's own class mapping rather than the owner's,
        // so each subclass writes its own value.
        Object cls = getClassIndicator((ClassMapping) sm.getMetaData());
        row.setObject(_classColumn, cls, getDataStoreTypeCode(), null);
    }

    public boolean select(Select sel) {
        sel.select(_classColumn);
        return true;
    }

    public Class getClass(JDBCStoreManager store, Result res)
        throws SQLException, ClassNotFoundException {
        ClassMapping ownerMapping = getOwnerMapping();
        // Falls back to the owner's described type when the result lacks the column or the owner
        // has no persistent subclasses; for example, a class with zero subclasses never reads the
        // column.
        if (!res.contains(_classColumn) || ownerMapping.getPCSubclasses().length == 0)
            return ownerMapping.getDescribedType();
        Object cls = res.getObject(this._classColumn,
            getDataStoreTypeCode(), null);
        return getClass(cls, getClassLoader(store));
    }

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException _x) {
            throw new NoClassDefFoundError(_x.getMessage());
        }
    }
}
