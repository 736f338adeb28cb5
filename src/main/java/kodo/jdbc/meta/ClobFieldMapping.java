/*
 * Maps a String field to a single CLOB column. Both map() and fromMappingInfo() ask the dictionary
 * to resolve the field's type code, passing a LOB size as the large-object flag, and accept only
 * Types.CLOB: map() returns false otherwise and fromMappingInfo() throws. reverseMap() scans every
 * table that has a class mapping and turns each unreferenced CLOB column into a new String field
 * with LOB size. At runtime select() adds the column to non-distinct selects, load() reads it from
 * a shared result or through its own primary-key select, and update() writes the fetched string
 * into the row.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * A mapping to store {@link String}-assignable fields to columns of JDBC type
 * <code>CLOB</code>.
 *
 */
public class ClobFieldMapping
    extends ColumnFieldMapping {

    /**
     * Metadata <code>name="type"</code> value.
     */
    public static final String TYPE = "clob";

    /**
     * Holds this mapping's Class once loadClass has resolved it; it is passed to
     * Mappings.invalidMapping as the source class of the error.
     */
    static Class class$kodo$jdbc$meta$ClobFieldMapping;
    /**
     * Holds java.lang.String once resolved; it becomes the declared type of every field created by
     * the private reverseMap.
     */
    static Class class$java$lang$String;

    /**
     * Constructor. Provide meta data.
     */
    public ClobFieldMapping(FieldMetaData fmd) {
        super(fmd);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        DBDictionary dict = getDBDictionary();
        // A LOB size asks the dictionary for the large-object variant of the type; anything
        // other than CLOB is rejected before the superclass reads the mapping info.
        int type = dict.getJDBCType(getTypeCode(), getSize() == Mappings.LOB);
        if (type != Types.CLOB)
            throw Mappings.invalidMapping("not-clob", this,
                    (class$kodo$jdbc$meta$ClobFieldMapping != null ? class$kodo$jdbc$meta$ClobFieldMapping
                    : (class$kodo$jdbc$meta$ClobFieldMapping = loadClass("kodo.jdbc.meta.ClobFieldMapping"))));
        super.fromMappingInfo(info, adapt);
    }

    /**
     * Unlike fromMappingInfo, a type that does not resolve to CLOB makes this return false rather
     * than throw, and the superclass map() runs only for CLOB.
     */
    public boolean map() {
        DBDictionary dict = getDBDictionary();
        int type = dict.getJDBCType(getTypeCode(), getSize() == Mappings.LOB);
        if (type != Types.CLOB)
            return false;
        return super.map();
    }

    /**
     * Tables without a class mapping are skipped. In mapped tables, only columns with a zero ref
     * count and JDBC type CLOB become fields, so columns already referenced by other mappings are
     * left alone.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                ClassMapping mapping = tool.getClassMapping(tabs[j]);
                if (mapping == null)
                    continue;

                Column[] cols = tabs[j].getColumns();
                for (int k = 0; k < cols.length; k++)
                    if (cols[k].getRefCount() == 0
                        && cols[k].getType() == Types.CLOB)
                        reverseMap(cols[k], mapping, tool);
            }
        }
    }

    /**
     * Reverse-map the given column.
     */
    private void reverseMap(Column col, ClassMapping parent,
        ReverseMappingTool tool) {
        // The tool derives the field name from the column name within the parent class mapping.
        String name = tool.getFieldName(col.getName(), parent);
        FieldMetaData fmd =
            tool
            .newFieldMetaData(name, (class$java$lang$String != null ? class$java$lang$String
                    : (class$java$lang$String = loadClass("java.lang.String"))),
                    parent);
        ClobFieldMapping fm = new ClobFieldMapping(fmd);
        // The LOB size keeps the new field on the CLOB path checked by map() and fromMappingInfo().
        fm.setSize(Mappings.LOB);
        fm.setColumn(col);
        tool.addFieldMapping(fm, parent);
    }

    /**
     * CLOB columns are kept out of DISTINCT selects: in that case nothing is added and the method
     * returns -1. Otherwise the column is selected with the superclass joins and the method
     * returns 1.
     */
    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        if (!sel.isDistinct()) {
            sel.select(getColumn(), super.getSelectJoins(sel));
            return 1;
        }
        return -1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // The field is stored only when the result holds the column, so a select that left it out,
        // as in the distinct case above, leaves the field untouched.
        if (res.contains(getColumn()))
            sm.storeString(getIndex(), res.getString(getColumn()));
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // Loads just this column with a fresh select limited to the owner's primary key; the
        // finally block closes the result even if reading fails.
        Select sel = store.newSelect();
        sel.select(getColumn());
        super.wherePrimaryKey(sel, sm);
        Result res = store.getResult(sel);
        try {
            res.next();
            sm.storeString(getIndex(), res.getString(getColumn()));
        } finally {
            res.close();
        }
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // Reads the column straight from the given result as a string; no state manager is
        // involved.
        return res.getString(getColumn());
    }

    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        row.setString(getColumn(),
            (String) checkNull(sm.fetchString(getIndex())));
    }

    /**
     * Resolves a class by name with Class.forName and turns ClassNotFoundException into an
     * unchecked NoClassDefFoundError that carries the same message.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException _x) {
            throw new NoClassDefFoundError(_x.getMessage());
        }
    }
}
