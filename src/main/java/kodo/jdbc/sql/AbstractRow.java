package kodo.jdbc.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.JDBCTypes;
import kodo.jdbc.meta.JoinableMapping;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;
import kodo.util.Id;

/**
 * Skeleton implementation of generic row interface. DB-specific subclasses
 * handle JDBC communication details and implement the abstract storage methods.
 */
public abstract class AbstractRow
    implements Row {

    /**
     * Fixed at construction; subclasses rely on it when the row is written.
     */
    private final Table _table;
    private final int _action;

    /**
     * Constructor.
     *
     * @param table the table mapping that we selected from
     * @param action the action being performed on the row
     */
    public AbstractRow(Table table, int action) {
        _table = table;
        _action = action;
    }

    public Table getTable() {
        return _table;
    }

    public int getAction() {
        return _action;
    }

    public KodoStateManager getPrimaryKey() {
        return null;
    }

    public Object getFailedObject() {
        return null;
    }

    public void setFailedObject(Object failed) {
        throw new FatalInternalException();
    }

    public void setPrimaryKey(KodoStateManager sm)
        throws SQLException {
        // walk up the class hierarchy until the mapping for this row's
        // table is found
        ClassMapping mapping = (ClassMapping) sm.getMetaData();
        // Compared by identity, so the metadata must share the same Table object. If no mapping in
        // the chain owns this table, the walk reaches a null superclass mapping and fails with a
        // NullPointerException.
        while (mapping.getTable() != _table)
            mapping = mapping.getPCSuperclassMapping();

        Column[] cols = mapping.getPrimaryKeyColumns();
        // Priority 3 here against 1 for foreign keys: when nulling on a null object, primary key
        // columns of priority up to 3 are cleared, foreign key columns only up to 1.
        flushJoinValues(sm, cols, cols, true, 3);
    }

    public void wherePrimaryKey(KodoStateManager sm)
        throws SQLException {
        // walk up the class hierarchy until the mapping for this row's
        // table is found
        ClassMapping mapping = (ClassMapping) sm.getMetaData();
        while (mapping.getTable() != _table)
            mapping = mapping.getPCSuperclassMapping();

        Column[] cols = mapping.getPrimaryKeyColumns();
        flushJoinValues(sm, cols, cols, false, 3);
    }

    public void setForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        // Values are read from the related object's primary key columns and stored in this row's
        // foreign key columns, paired by array position.
        flushJoinValues(sm, fk.getPrimaryKeyColumns(), fk.getColumns(), true,
            1);
    }

    public void whereForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        flushJoinValues(sm, fk.getPrimaryKeyColumns(), fk.getColumns(), false,
            1);
    }

    /**
     * Utility method to store the primary key fields of the given state
     * manager in the given columns for use in joins.
     *
     * @param to the object to which we're joining
     * @param toCols the columns of the joined object to take values for
     * @param fromCols the columns to store the values in
     * @param set if true, use as SET values, otherwise use as WHERE values
     * @param priority if <code>set</code> and the object is null, only
     *      columns with this priority or lower are set to null
     */
    protected void flushJoinValues(KodoStateManager to, Column[] toCols,
        Column[] fromCols, boolean set, int priority)
        throws SQLException {
        // null object; set columns to null
        if (to == null) {
            // When setting, columns whose priority is above the limit are left untouched rather
            // than nulled; when matching, every column gets a null condition. The bound is
            // inclusive: priority 1 with a limit of 1 is nulled.
            for (int i = 0; i < fromCols.length; i++)
                if (set && fromCols[i].getPriority() <= priority)
                    setNull(fromCols[i]);
                else if (!set)
                    whereNull(fromCols[i]);
            return;
        }

        ClassMapping toMapping = (ClassMapping) to.getMetaData();
        // toCols and fromCols are walked in step, so fromCols must be at least as long as toCols.
        for (int i = 0; i < toCols.length; i++) {
            JoinableMapping join = toMapping.getJoinableMapping(toCols[i]);
            Object val;
            int type;
            // A column with no joinable field mapping takes its value from the datastore id, sent
            // as a long (TYPE_LONG, the same code setLong uses).
            if (join == null) {
                // Both flags are passed as true, and the result is cast to Id; an object id of any
                // other class fails here with a ClassCastException.
                val = new Long(((Id) to.getObjectId(true, true)).id);
                type = JDBCTypes.TYPE_LONG;
            } else {
                // The raw field value is fetched first, and then the join mapping picks out the
                // part that belongs to this column, together with its type code.
                val = to.fetch(join.getFieldMapping().getIndex());
                val = join.getJoinValue(val, toCols[i]);
                type = join.getJoinTypeCode(toCols[i]);
            }
            if (set)
                setObject(fromCols[i], val, type, null);
            else
                whereObject(fromCols[i], val, type, null);
        }
    }

    public void setArray(Column col, Array val)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_SQL_ARRAY, null);
    }

    public void setAsciiStream(Column col, InputStream val, int length)
        throws SQLException {
        // The stream length is boxed into arg; toSQL reads it back as a Number, and a null arg
        // becomes a length of 0.
        setObject(col, val, JDBCTypes.TYPE_ASCII_STREAM, new Integer(length));
    }

    public void setBigDecimal(Column col, BigDecimal val)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_BIGDECIMAL, null);
    }

    public void setBigInteger(Column col, BigInteger val)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_BIGINTEGER, null);
    }

    public void setBinaryStream(Column col, InputStream val, int length)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_BINARY_STREAM, new Integer(length));
    }

    public void setBlob(Column col, Blob val)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_BLOB, null);
    }

    public void setBoolean(Column col, boolean val)
        throws SQLException {
        // The shared Boolean constants are used so that no new wrapper object is created.
        setObject(col, val ? Boolean.TRUE : Boolean.FALSE, JDBCTypes.TYPE_BOOLEAN,
            null);
    }

    public void setByte(Column col, byte val)
        throws SQLException {
        setObject(col, new Byte(val), JDBCTypes.TYPE_BYTE, null);
    }

    public void setBytes(Column col, byte[] val)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_BYTES, null);
    }

    public void setChar(Column col, char val)
        throws SQLException {
        setObject(col, new Character(val), JDBCTypes.TYPE_CHAR, null);
    }

    public void setCharacterStream(Column col, Reader val, int length)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_CHAR_STREAM, new Integer(length));
    }

    public void setClob(Column col, Clob val)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_CLOB, null);
    }

    public void setDate(Column col, Date val)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_DATE, null);
    }

    public void setDate(Column col, java.sql.Date val, Calendar cal)
        throws SQLException {
        // The Calendar passes through as arg so that toSQL can hand it to the dictionary.
        setObject(col, val, JDBCTypes.TYPE_SQL_DATE, cal);
    }

    public void setDouble(Column col, double val)
        throws SQLException {
        setObject(col, new Double(val), JDBCTypes.TYPE_DOUBLE, null);
    }

    public void setFloat(Column col, float val)
        throws SQLException {
        setObject(col, new Float(val), JDBCTypes.TYPE_FLOAT, null);
    }

    public void setInt(Column col, int val)
        throws SQLException {
        setObject(col, new Integer(val), JDBCTypes.TYPE_INT, null);
    }

    public void setLong(Column col, long val)
        throws SQLException {
        setObject(col, new Long(val), JDBCTypes.TYPE_LONG, null);
    }

    public void setLocale(Column col, Locale val)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_LOCALE, null);
    }

    public void setNull(Column col)
        throws SQLException {
        // TYPE_OBJECT with a null value; setObject may still skip the column entirely, depending on
        // its default and not-null flags.
        setObject(col, null, JDBCTypes.TYPE_OBJECT, null);
    }

    public void setShort(Column col, short val)
        throws SQLException {
        setObject(col, new Short(val), JDBCTypes.TYPE_SHORT, null);
    }

    public void setString(Column col, String val)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_STRING, null);
    }

    public void setTime(Column col, Time val, Calendar cal)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_TIME, cal);
    }

    public void setTimestamp(Column col, Timestamp val, Calendar cal)
        throws SQLException {
        setObject(col, val, JDBCTypes.TYPE_TIMESTAMP, cal);
    }

    public void whereArray(Column col, Array val)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_SQL_ARRAY, null);
    }

    public void whereAsciiStream(Column col, InputStream val, int length)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_ASCII_STREAM, new Integer(length));
    }

    public void whereBigDecimal(Column col, BigDecimal val)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_BIGDECIMAL, null);
    }

    public void whereBigInteger(Column col, BigInteger val)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_BIGINTEGER, null);
    }

    public void whereBinaryStream(Column col, InputStream val, int length)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_BINARY_STREAM, new Integer(length));
    }

    public void whereBlob(Column col, Blob val)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_BLOB, null);
    }

    public void whereBoolean(Column col, boolean val)
        throws SQLException {
        whereObject(col, val ? Boolean.TRUE : Boolean.FALSE, JDBCTypes.TYPE_BOOLEAN,
            null);
    }

    public void whereByte(Column col, byte val)
        throws SQLException {
        whereObject(col, new Byte(val), JDBCTypes.TYPE_BYTE, null);
    }

    public void whereBytes(Column col, byte[] val)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_BYTES, null);
    }

    public void whereChar(Column col, char val)
        throws SQLException {
        whereObject(col, new Character(val), JDBCTypes.TYPE_CHAR, null);
    }

    public void whereCharacterStream(Column col, Reader val, int length)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_CHAR_STREAM, new Integer(length));
    }

    public void whereClob(Column col, Clob val)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_CLOB, null);
    }

    public void whereDate(Column col, Date val)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_DATE, null);
    }

    public void whereDate(Column col, java.sql.Date val, Calendar cal)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_SQL_DATE, cal);
    }

    public void whereDouble(Column col, double val)
        throws SQLException {
        whereObject(col, new Double(val), JDBCTypes.TYPE_DOUBLE, null);
    }

    public void whereFloat(Column col, float val)
        throws SQLException {
        whereObject(col, new Float(val), JDBCTypes.TYPE_FLOAT, null);
    }

    public void whereInt(Column col, int val)
        throws SQLException {
        whereObject(col, new Integer(val), JDBCTypes.TYPE_INT, null);
    }

    public void whereLong(Column col, long val)
        throws SQLException {
        whereObject(col, new Long(val), JDBCTypes.TYPE_LONG, null);
    }

    public void whereLocale(Column col, Locale val)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_LOCALE, null);
    }

    public void whereNull(Column col)
        throws SQLException {
        whereObject(col, null, JDBCTypes.TYPE_OBJECT, null);
    }

    public void whereShort(Column col, short val)
        throws SQLException {
        whereObject(col, new Short(val), JDBCTypes.TYPE_SHORT, null);
    }

    public void whereString(Column col, String val)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_STRING, null);
    }

    public void whereTime(Column col, Time val, Calendar cal)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_TIME, cal);
    }

    public void whereTimestamp(Column col, Timestamp val, Calendar cal)
        throws SQLException {
        whereObject(col, val, JDBCTypes.TYPE_TIMESTAMP, cal);
    }

    public void setObject(Column col, Object val, int metaType, Object arg)
        throws SQLException {
        // Auto-increment columns are never written: the database assigns them, so any supplied
        // value, null or not, is ignored.
        if (col.isAutoIncrement())
            return;

        // leave null values unset for columns with a default or a
        // not-null constraint
        if (val != null || (col.getDefault() == null && !col.isNotNull()))
            setObjectInternal(col, val, metaType, arg);
    }

    public void whereObject(Column col, Object val, int metaType, Object arg)
        throws SQLException {
        // Unlike setObject, matching always passes values through, including nulls and
        // auto-increment columns.
        whereObjectInternal(col, val, metaType, arg);
    }

    /**
     * Set internally to the table.
     */
    protected abstract void setObjectInternal(Column col, Object val, int type,
        Object arg) throws SQLException;

    /**
     * Set internally to the table.
     */
    protected abstract void whereObjectInternal(Column col, Object val,
        int type, Object arg) throws SQLException;

    /**
     * Utility method to convert a Kodo->SQL object.
     *
     * @param col the column information for the SQL
     * @param val the value - may be null
     * @param type the kodo type to convert from
     * @param arg an optional argument to the value
     * @param dict the dictionary to use for type-specific converters
     * @param stmnt the statement for any necessary streaming methods
     * @param idx the current parameter index for streaming methods
     */
    protected void toSQL(Column col, Object val, int type, Object arg,
        DBDictionary dict, PreparedStatement stmnt, int idx)
        throws SQLException {
        // the dict may have special methods to use for nulls
        if (val == null) {
            // Every null goes through the dictionary with the column's SQL type, whatever the Kodo
            // type code, so no branch of the switch below ever sees null.
            dict.setNull(stmnt, idx, col.getType());
            return;
        }

        switch (type) {
            // Each pair of codes shares a branch and expects the same boxed wrapper class; a
            // mismatched value fails here with a ClassCastException.
            case JDBCTypes.TYPE_BOOLEAN:
            case JDBCTypes.TYPE_BOOLEAN_OBJ:
                dict.setBoolean(stmnt, idx, (Boolean) val);
                break;
            case JDBCTypes.TYPE_BYTE:
            case JDBCTypes.TYPE_BYTE_OBJ:
                dict.setByte(stmnt, idx, (Byte) val);
                break;
            case JDBCTypes.TYPE_CHAR:
            case JDBCTypes.TYPE_CHAR_OBJ:
                dict.setChar(stmnt, idx, (Character) val);
                break;
            case JDBCTypes.TYPE_DOUBLE:
            case JDBCTypes.TYPE_DOUBLE_OBJ:
                dict.setDouble(stmnt, idx, (Double) val);
                break;
            case JDBCTypes.TYPE_FLOAT:
            case JDBCTypes.TYPE_FLOAT_OBJ:
                dict.setFloat(stmnt, idx, (Float) val);
                break;
            case JDBCTypes.TYPE_INT:
            case JDBCTypes.TYPE_INT_OBJ:
                dict.setInt(stmnt, idx, (Integer) val);
                break;
            case JDBCTypes.TYPE_LONG:
            case JDBCTypes.TYPE_LONG_OBJ:
                dict.setLong(stmnt, idx, (Long) val);
                break;
            case JDBCTypes.TYPE_NUMBER:
                // TYPE_NUMBER takes any value and converts it through toString, so the string
                // form must parse as a BigDecimal; for example, a Double 1.5 becomes 1.5.
                dict.setBigDecimal(stmnt, idx, new BigDecimal
                    (val.toString()));
                break;
            case JDBCTypes.TYPE_SHORT:
            case JDBCTypes.TYPE_SHORT_OBJ:
                dict.setShort(stmnt, idx, (Short) val);
                break;
            case JDBCTypes.TYPE_STRING:
                // CLOB and LONGVARCHAR columns
                if (col.getType() == Types.CLOB || col.getType() == Types.LONGVARCHAR)
                    dict.setClobString(stmnt, idx, (String) val);
                else
                    dict.setString(stmnt, idx, (String) val);
                break;
            case JDBCTypes.TYPE_OBJECT:
                // TYPE_OBJECT only reaches here with a non-null value, since nulls returned
                // earlier; it is then stored as a blob object.
                dict.setBlobObject(stmnt, idx, val);
                break;
            case JDBCTypes.TYPE_DATE:
                dict.setDate(stmnt, idx, (Date) val);
                break;
            case JDBCTypes.TYPE_TIME:
                dict.setTime(stmnt, idx, (Time) val, (Calendar) arg);
                break;
            case JDBCTypes.TYPE_TIMESTAMP:
                dict.setTimestamp(stmnt, idx, (Timestamp) val, (Calendar) arg);
                break;
            case JDBCTypes.TYPE_BIGDECIMAL:
                dict.setBigDecimal(stmnt, idx, (BigDecimal) val);
                break;
            case JDBCTypes.TYPE_BIGINTEGER:
                dict.setBigInteger(stmnt, idx, (BigInteger) val);
                break;
            case JDBCTypes.TYPE_LOCALE:
                dict.setLocale(stmnt, idx, (Locale) val);
                break;
            case JDBCTypes.TYPE_SQL_ARRAY:
                dict.setArray(stmnt, idx, (Array) val);
                break;
            case JDBCTypes.TYPE_ASCII_STREAM:
                // A missing length becomes 0 before it reaches the dictionary.
                int asciiLen = (arg == null) ? 0 : ((Number) arg).intValue();
                dict.setAsciiStream(stmnt, idx, (InputStream) val, asciiLen);
                break;
            case JDBCTypes.TYPE_BINARY_STREAM:
                int binaryLen = (arg == null) ? 0 : ((Number) arg).intValue();
                dict.setBinaryStream(stmnt, idx, (InputStream) val, binaryLen);
                break;
            case JDBCTypes.TYPE_BLOB:
                dict.setBlob(stmnt, idx, (Blob) val);
                break;
            case JDBCTypes.TYPE_BYTES:
                dict.setBytes(stmnt, idx, (byte[]) val);
                break;
            case JDBCTypes.TYPE_CHAR_STREAM:
                int charsLen = (arg == null) ? 0 : ((Number) arg).intValue();
                dict.setCharacterStream(stmnt, idx, (Reader) val, charsLen);
                break;
            case JDBCTypes.TYPE_CLOB:
                dict.setClob(stmnt, idx, (Clob) val);
                break;
            case JDBCTypes.TYPE_SQL_DATE:
                dict.setDate(stmnt, idx, (java.sql.Date) val, (Calendar) arg);
                break;
            case JDBCTypes.TYPE_REF:
                dict.setRef(stmnt, idx, (Ref) val);
                break;
            default:
                // BLOB and VARBINARY columns
                if (col.getType() == Types.BLOB || col.getType() == Types.VARBINARY)
                    dict.setBlobObject(stmnt, idx, val);
                else
                    dict.setObject(stmnt, idx, val, col.getType());
        }
    }
}
