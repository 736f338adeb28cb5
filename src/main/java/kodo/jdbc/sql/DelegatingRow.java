/*
 * Wraps one Row and passes every Row call straight to it, with the same arguments and return
 * value. A subclass can override only the calls it needs to intercept, and the rest still reach
 * the wrapped row. The wrapper keeps no state of its own except the wrapped reference. The table,
 * action, failed object, primary key and every column value set or matched all live in the
 * delegate. Wrappers can be nested, and getInnermostDelegate finds the first row in the chain that
 * is not a DelegatingRow. Any SQLException from the delegate reaches the caller unchanged.
 */
package kodo.jdbc.sql;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * No-op implementation of a {@link Row} that delegates to another row
 * for all operations.
 *
 * @nojavadoc
 */
public class DelegatingRow
    implements Row {

    /**
     * The row that receives every forwarded call. It is fixed at construction and is not checked
     * for null, so a null delegate makes each forwarding method throw NullPointerException.
     */
    private final Row _delegate;

    public DelegatingRow(Row delegate) {
        _delegate = delegate;
    }

    /**
     * Unwraps only one level, so the result may itself be another DelegatingRow.
     */
    public Row getDelegate() {
        return _delegate;
    }

    /**
     * Walks down a chain of nested wrappers. Given A wrapping B wrapping a plain row R, A's call
     * asks B, B returns R, and the loop then stops because R is not a DelegatingRow.
     */
    public Row getInnermostDelegate() {
        Row row = _delegate;
        // Each pass hands off to the nested wrapper's own unwrapping, so the loop ends as soon as
        // it reaches a row that does not delegate.
        while (row instanceof DelegatingRow)
            row = ((DelegatingRow) row).getInnermostDelegate();
        return row;
    }

    /**
     * Table and action come from the delegate, so a wrapper always reports the same target table
     * and operation as the row it wraps.
     */
    public Table getTable() {
        return _delegate.getTable();
    }

    public int getAction() {
        return _delegate.getAction();
    }

    /**
     * The failed object is stored in the delegate. A value set through the wrapper can be read
     * through the delegate, and the reverse also holds.
     */
    public Object getFailedObject() {
        return _delegate.getFailedObject();
    }

    public void setFailedObject(Object failed) {
        _delegate.setFailedObject(failed);
    }

    /**
     * The primary-key state manager is read from the delegate; the wrapper never caches it.
     */
    public KodoStateManager getPrimaryKey() {
        return _delegate.getPrimaryKey();
    }

    /**
     * Key and foreign-key assignments are forwarded as they are, so the delegate does the work of
     * turning the state manager into column values.
     */
    public void setPrimaryKey(KodoStateManager sm)
        throws SQLException {
        _delegate.setPrimaryKey(sm);
    }

    public void wherePrimaryKey(KodoStateManager sm)
        throws SQLException {
        _delegate.wherePrimaryKey(sm);
    }

    public void setForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        _delegate.setForeignKey(fk, sm);
    }

    public void whereForeignKey(ForeignKey fk, KodoStateManager sm)
        throws SQLException {
        _delegate.whereForeignKey(fk, sm);
    }

    /**
     * From here on, each set method hands the column and value to the delegate unchanged.
     * Overriding one of them in a subclass changes only that value type.
     */
    public void setArray(Column col, Array val)
        throws SQLException {
        _delegate.setArray(col, val);
    }

    /**
     * The stream and its length are passed through without being read, so the delegate decides how
     * the stream is consumed.
     */
    public void setAsciiStream(Column col, InputStream val, int length)
        throws SQLException {
        _delegate.setAsciiStream(col, val, length);
    }

    public void setBigDecimal(Column col, BigDecimal val)
        throws SQLException {
        _delegate.setBigDecimal(col, val);
    }

    public void setBigInteger(Column col, BigInteger val)
        throws SQLException {
        _delegate.setBigInteger(col, val);
    }

    public void setBinaryStream(Column col, InputStream val, int length)
        throws SQLException {
        _delegate.setBinaryStream(col, val, length);
    }

    public void setBlob(Column col, Blob val)
        throws SQLException {
        _delegate.setBlob(col, val);
    }

    public void setBoolean(Column col, boolean val)
        throws SQLException {
        _delegate.setBoolean(col, val);
    }

    public void setByte(Column col, byte val)
        throws SQLException {
        _delegate.setByte(col, val);
    }

    public void setBytes(Column col, byte[] val)
        throws SQLException {
        _delegate.setBytes(col, val);
    }

    public void setChar(Column col, char val)
        throws SQLException {
        _delegate.setChar(col, val);
    }

    public void setCharacterStream(Column col, Reader val, int length)
        throws SQLException {
        _delegate.setCharacterStream(col, val, length);
    }

    public void setClob(Column col, Clob val)
        throws SQLException {
        _delegate.setClob(col, val);
    }

    /**
     * There are two setDate overloads, one taking a java.util.Date and one taking a java.sql.Date
     * with a Calendar. They forward separately, so overriding one does not affect the other.
     */
    public void setDate(Column col, Date val)
        throws SQLException {
        _delegate.setDate(col, val);
    }

    public void setDate(Column col, java.sql.Date val, Calendar cal)
        throws SQLException {
        _delegate.setDate(col, val, cal);
    }

    public void setDouble(Column col, double val)
        throws SQLException {
        _delegate.setDouble(col, val);
    }

    public void setFloat(Column col, float val)
        throws SQLException {
        _delegate.setFloat(col, val);
    }

    public void setInt(Column col, int val)
        throws SQLException {
        _delegate.setInt(col, val);
    }

    public void setLong(Column col, long val)
        throws SQLException {
        _delegate.setLong(col, val);
    }

    public void setLocale(Column col, Locale val)
        throws SQLException {
        _delegate.setLocale(col, val);
    }

    /**
     * There is no value argument, so the delegate alone decides how to record the null.
     */
    public void setNull(Column col)
        throws SQLException {
        _delegate.setNull(col);
    }

    /**
     * The meta type and extra argument are opaque here and are handed to the delegate without
     * being looked at.
     */
    public void setObject(Column col, Object val, int metaType, Object arg)
        throws SQLException {
        _delegate.setObject(col, val, metaType, arg);
    }

    public void setShort(Column col, short val)
        throws SQLException {
        _delegate.setShort(col, val);
    }

    public void setString(Column col, String val)
        throws SQLException {
        _delegate.setString(col, val);
    }

    public void setTime(Column col, Time val, Calendar cal)
        throws SQLException {
        _delegate.setTime(col, val, cal);
    }

    public void setTimestamp(Column col, Timestamp val, Calendar cal)
        throws SQLException {
        _delegate.setTimestamp(col, val, cal);
    }

    /**
     * The where methods mirror the set methods one for one, and each forwards its column and value
     * to the delegate's where method of the same name.
     */
    public void whereArray(Column col, Array val)
        throws SQLException {
        _delegate.whereArray(col, val);
    }

    public void whereAsciiStream(Column col, InputStream val, int length)
        throws SQLException {
        _delegate.whereAsciiStream(col, val, length);
    }

    public void whereBigDecimal(Column col, BigDecimal val)
        throws SQLException {
        _delegate.whereBigDecimal(col, val);
    }

    public void whereBigInteger(Column col, BigInteger val)
        throws SQLException {
        _delegate.whereBigInteger(col, val);
    }

    public void whereBinaryStream(Column col, InputStream val, int length)
        throws SQLException {
        _delegate.whereBinaryStream(col, val, length);
    }

    public void whereBlob(Column col, Blob val)
        throws SQLException {
        _delegate.whereBlob(col, val);
    }

    public void whereBoolean(Column col, boolean val)
        throws SQLException {
        _delegate.whereBoolean(col, val);
    }

    public void whereByte(Column col, byte val)
        throws SQLException {
        _delegate.whereByte(col, val);
    }

    public void whereBytes(Column col, byte[] val)
        throws SQLException {
        _delegate.whereBytes(col, val);
    }

    public void whereChar(Column col, char val)
        throws SQLException {
        _delegate.whereChar(col, val);
    }

    public void whereCharacterStream(Column col, Reader val, int length)
        throws SQLException {
        _delegate.whereCharacterStream(col, val, length);
    }

    public void whereClob(Column col, Clob val)
        throws SQLException {
        _delegate.whereClob(col, val);
    }

    public void whereDate(Column col, Date val)
        throws SQLException {
        _delegate.whereDate(col, val);
    }

    /**
     * As with setDate, this Calendar overload forwards apart from the java.util.Date version
     * above.
     */
    public void whereDate(Column col, java.sql.Date val, Calendar cal)
        throws SQLException {
        _delegate.whereDate(col, val, cal);
    }

    public void whereDouble(Column col, double val)
        throws SQLException {
        _delegate.whereDouble(col, val);
    }

    public void whereFloat(Column col, float val)
        throws SQLException {
        _delegate.whereFloat(col, val);
    }

    public void whereInt(Column col, int val)
        throws SQLException {
        _delegate.whereInt(col, val);
    }

    public void whereLong(Column col, long val)
        throws SQLException {
        _delegate.whereLong(col, val);
    }

    public void whereLocale(Column col, Locale val)
        throws SQLException {
        _delegate.whereLocale(col, val);
    }

    /**
     * Forwards the null match as is. The delegate decides how the column is compared against null.
     */
    public void whereNull(Column col)
        throws SQLException {
        _delegate.whereNull(col);
    }

    public void whereObject(Column col, Object val, int metaType, Object arg)
        throws SQLException {
        _delegate.whereObject(col, val, metaType, arg);
    }

    public void whereShort(Column col, short val)
        throws SQLException {
        _delegate.whereShort(col, val);
    }

    public void whereString(Column col, String val)
        throws SQLException {
        _delegate.whereString(col, val);
    }

    public void whereTime(Column col, Time val, Calendar cal)
        throws SQLException {
        _delegate.whereTime(col, val, cal);
    }

    public void whereTimestamp(Column col, Timestamp val, Calendar cal)
        throws SQLException {
        _delegate.whereTimestamp(col, val, cal);
    }
}
