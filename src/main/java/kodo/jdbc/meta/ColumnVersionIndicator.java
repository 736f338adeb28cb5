/*
 * Keeps object versions in one column of the owning class's table, with subclasses choosing the
 * stored type, how the next version is made and when stored and in-memory versions conflict.
 * fromMappingInfo or map must set the column before any other call. Inserts write a first version,
 * updates and deletes match the current version in their WHERE clause, and updates also write the
 * next version and record it with setNextVersion. synchVersion reads the stored version back and
 * reports whether the object is still current.
 */
package kodo.jdbc.meta;

import java.io.Serializable;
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
 * Version indicator based on a column in the owner's table.
 */
public abstract class ColumnVersionIndicator
    extends VersionIndicator {

    /**
     * The version column; null until fromMappingInfo, map or setColumn sets it.
     */
    private Column _versionColumn = null;

    /**
     * The datastore type of the version column.
     */
    protected abstract int getDataStoreTypeCode();

    /**
     * The JDBC type of the version column.
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        return dict.getJDBCType(getDataStoreTypeCode(), false);
    }

    /**
     * Given the current version of an object, return its next version.
     */
    protected abstract Object getNextVersion(Object version);

    /**
     * Return true if the given in-memory and datastore versions are
     * incompatible. False to mark the object up-to-date.
     */
    protected abstract boolean needsRefresh(Object memory, Object datastore);

    /**
     * Returns 3 for identical or equal versions, 4 when only one is null, 1 when v1 is greater and
     * 2 when smaller; Integers 5 and 7 compare negative, giving 2.
     */
    public int compareVersion(Object v1, Object v2) {
        if (v1 == v2)
            return 3;
        if (v1 == null || v2 == null)
            return 4;

        // versions should always be Comparable
        int compare = ((Comparable) v1).compareTo(v2);
        if (compare < 0)
            return 2;
        if (compare > 0)
            return 1;
        return 3;
    }

    public Column getColumn() {
        return _versionColumn;
    }

    public void setColumn(Column col) {
        _versionColumn = col;
    }

    public void toMappingInfo(MappingInfo info) {
        info.addAttribute("column", _versionColumn.getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        ClassMapping owner = getOwnerMapping();
        Table table = owner.getTable();

        String colName = info.getAttribute("column");
        Column col = table.getColumn(colName);
        if (col == null)
            throw Mappings.invalidMapping("no-vers-col", this,
                ColumnVersionIndicator.class);
        // Checked with size 0, the same size map uses when it creates the column.
        if (!col.isCompatible(getJDBCType(), 0)) {
            throw Mappings.invalidMapping("bad-vers-col", this,
                ColumnVersionIndicator.class);
        }

        _versionColumn = col;
    }

    public boolean map() {
        ClassMapping owner = getOwnerMapping();
        Table table = owner.getTable();
        // New mappings name the column "jdoVersion" in the owner's table.
        Column col = Mappings.createColumn(this,
            "jdoVersion", getJDBCType(), 0, table);
        _versionColumn = col;
        return true;
    }

    public void refSchemaComponents() {
        _versionColumn.ref();
    }

    public boolean synchVersion(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        Select sel = store.newSelect();
        sel.select(getColumn());
        sel.wherePrimaryKey(sm.getObjectId(true, true), getOwnerMapping());
        Result res = store.getResult(sel);
        try {
            // A missing row means the object is no longer current.
            if (!res.next())
                return false;
            Object mem = sm.getVersion();
            Object db = res.getObject(_versionColumn, getDataStoreTypeCode(),
                null);
            // The stored version replaces the in-memory one even when a refresh is needed; true
            // comes back only when needsRefresh finds no conflict.
            sm.setVersion(db);
            return !needsRefresh(mem, db);
        } finally {
            res.close();
        }
    }

    public boolean select(Select sel) {
        sel.select(_versionColumn);
        return true;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store, Result res)
        throws SQLException {
        // Results that lack the version column leave the state manager's version unchanged.
        if (res.contains(_versionColumn))
            sm.setVersion(res.getObject(_versionColumn, getDataStoreTypeCode(),
                null));
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // forcibly obtain a row for our table so the version gets written
        Row row = rm.getRow(_versionColumn.getTable(), Row.ACTION_INSERT, sm,
            true);

        // The next version is derived from the current one, which a new object may not have yet;
        // the subclass decides what that yields.
        Object version = getNextVersion(sm.getVersion());
        row.setObject(_versionColumn, version, getDataStoreTypeCode(), null);
        sm.setNextVersion(version);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        change(sm, rm, Row.ACTION_UPDATE);
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        change(sm, rm, Row.ACTION_DELETE);
    }

    /**
     * Helper method for UPDATE and DELETE.
     */
    protected void change(KodoStateManager sm, RowManager rm, int action)
        throws SQLException {
        // forcibly obtain a row for our table so the version gets checked
        Row row = rm.getRow(_versionColumn.getTable(), action, sm, true);

        Object version = sm.getVersion();
        // With no known version the row gets no version condition; otherwise the persistent object
        // is attached to the row as its failed object.
        if (version != null) {
            row.whereObject(_versionColumn, version, getDataStoreTypeCode(),
                null);
            row.setFailedObject(sm.getPersistenceCapable());
        }

        // deletes don't write a next version
        if (action != Row.ACTION_DELETE) {
            Object nextVersion = getNextVersion(sm.getVersion());
            row.setObject(_versionColumn, nextVersion, getDataStoreTypeCode(),
                null);
            sm.setNextVersion(nextVersion);
        }
    }

    public Serializable detachVersion(Object version) {
        // Versions pass through unchanged; the cast requires each stored version to be
        // Serializable.
        return (Serializable) version;
    }

    public Object attachVersion(Serializable version) {
        return version;
    }
}
