/*
 * Abstract single-column field mapping whose stored value is converted in both directions.
 * Subclasses supply getJavaValue; the data store side uses getDataStoreValue and
 * getDataStoreTypeCode. Loads, projections and incoming join values read the column and convert it
 * to Java. Updates, where clauses and outgoing join values convert to the store form first, and
 * auto-increment keys are converted from a Long before being stored.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * <p>Maps a field whose data store value differs from its Java value.</p>
 *
 */
public abstract class TransformationFieldMapping
    extends ColumnFieldMapping
    implements JoinableMapping, VersionableFieldMapping {

    public TransformationFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * Transform the given data store value to a java value.
     */
    protected abstract Object getJavaValue(Object val);

    /**
     * Store the data store value of the field in the given row.
     */
    protected void update(KodoStateManager sm, Row row)
        throws SQLException {
        // The field's Java value is taken from the state manager, converted, then written to the
        // column with the data store type code.
        Object val = sm.fetch(getIndex());
        val = getDataStoreValue(val);
        row.setObject(getColumn(), val, getDataStoreTypeCode(), null);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // If the result lacks the column, the field is left unloaded.
        if (!res.contains(getColumn()))
            return;

        sm.store(getIndex(), loadProjection(store, fetch, res));
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        return getJavaValue(res.getObject(getColumn(),
            getDataStoreTypeCode(), null));
    }

    public void where(KodoStateManager sm, RowManager rm, Object prevValue)
        throws SQLException {
        // Takes the update row for this table, adds the reference foreign key condition, then
        // matches the column against the previous value in its data store form.
        Row row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
        super.whereRefForeignKey(sm, row);

        prevValue = getDataStoreValue(prevValue);
        row.whereObject(getColumn(), prevValue, getDataStoreTypeCode(), null);
    }

    public FieldMapping getFieldMapping() {
        return this;
    }

    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk)
        throws SQLException {
        // Only the first column is read; when a foreign key is given, it is first translated to
        // the foreign key's corresponding column.
        Column col = cols[0];
        if (fk != null)
            col = fk.getColumn(col);

        Object val = res.getObject(col, getDataStoreTypeCode(), null);
        return getJavaValue(val);
    }

    public Object getJoinValue(Object fieldVal, Column col) {
        return getDataStoreValue(fieldVal);
    }

    public int getJoinTypeCode(Column col) {
        return getDataStoreTypeCode();
    }

    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        long autoInc) {
        // The generated key is boxed as a Long and converted as if it had been read from the
        // store.
        sm.store(getIndex(), getJavaValue(new Long(autoInc)));
    }
}
