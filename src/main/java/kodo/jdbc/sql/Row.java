/*
 * Describes one row of one table that is to be inserted, updated or deleted. The action is one of
 * three int codes. The set methods record the values to write, and the where methods add the
 * conditions that pick the target rows. Each has a typed form per Java or JDBC type, plus object
 * and null forms. The primary- and foreign-key forms take a state manager instead of a single
 * column value. A row can also carry a failed object and the state manager of its primary key.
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
 * A row of one table to insert, update or delete: SET values and
 * WHERE conditions by column.
 */
public interface Row
{
    /**
     * RowImpl.getSQL writes an INSERT for 1, an UPDATE for 0 and a DELETE for any other code.
     */
    public static final int ACTION_UPDATE = 0;
    public static final int ACTION_INSERT = 1;
    public static final int ACTION_DELETE = 2;

    public Table getTable ();

    /**
     * The action the row was made with; RowImpl takes it in its constructor and never changes it.
     */
    public int getAction ();

    /**
     * In RowImpl, a failed object together with at least one condition makes an update with no SET
     * values still count as dirty.
     */
    public Object getFailedObject ();

    public void setFailedObject (Object failed);

    /**
     * In RowImpl this is the state manager given through RowManagerImpl.newRow; rows from
     * getSecondaryRow and getAllRows have none.
     */
    public KodoStateManager getPrimaryKey ();

    public void setPrimaryKey (KodoStateManager sm)
        throws SQLException;

    /**
     * The key forms take a state manager rather than column values; the setting and matching of
     * the key columns is left to the implementation.
     */
    public void wherePrimaryKey (KodoStateManager sm)
        throws SQLException;

    public void setForeignKey (ForeignKey fk, KodoStateManager sm)
        throws SQLException;

    public void whereForeignKey (ForeignKey fk, KodoStateManager sm)
        throws SQLException;

    /**
     * In RowImpl each set call stores the value with its type, and a second call for the same
     * column replaces the value but keeps the column's first position.
     */
    public void setArray (Column col, Array val)
        throws SQLException;

    /**
     * The stream lengths are passed along with the streams, as the JDBC stream setters need them.
     */
    public void setAsciiStream (Column col, InputStream val, int length)
        throws SQLException;

    public void setBigDecimal (Column col, BigDecimal val)
        throws SQLException;

    public void setBigInteger (Column col, BigInteger val)
        throws SQLException;

    public void setBinaryStream (Column col, InputStream val, int length)
        throws SQLException;

    public void setBlob (Column col, Blob val)
        throws SQLException;

    public void setBoolean (Column col, boolean val)
        throws SQLException;

    public void setByte (Column col, byte val)
        throws SQLException;

    public void setBytes (Column col, byte[] val)
        throws SQLException;

    public void setChar (Column col, char val)
        throws SQLException;

    public void setCharacterStream (Column col, Reader val, int length)
        throws SQLException;

    public void setClob (Column col, Clob val)
        throws SQLException;

    public void setDate (Column col, Date val)
        throws SQLException;

    /**
     * Unlike the one-argument form, this takes a java.sql.Date and a Calendar, as do the time and
     * timestamp forms.
     */
    public void setDate (Column col, java.sql.Date val, Calendar cal)
        throws SQLException;

    public void setDouble (Column col, double val)
        throws SQLException;

    public void setFloat (Column col, float val)
        throws SQLException;

    public void setInt (Column col, int val)
        throws SQLException;

    public void setLong (Column col, long val)
        throws SQLException;

    public void setLocale (Column col, Locale val)
        throws SQLException;

    public void setNull (Column col)
        throws SQLException;

    /**
     * In RowImpl, val, metaType and arg are stored together and handed to toSQL when the row is
     * flushed.
     */
    public void setObject (Column col, Object val, int metaType, Object arg)
        throws SQLException;

    public void setShort (Column col, short val)
        throws SQLException;

    public void setString (Column col, String val)
        throws SQLException;

    public void setTime (Column col, Time val, Calendar cal)
        throws SQLException;

    public void setTimestamp (Column col, Timestamp val, Calendar cal)
        throws SQLException;

    /**
     * In RowImpl each condition becomes "column = ?" joined with AND, in the order the columns
     * were first given.
     */
    public void whereArray (Column col, Array val)
        throws SQLException;

    public void whereAsciiStream (Column col, InputStream val, int length)
        throws SQLException;

    public void whereBigDecimal (Column col, BigDecimal val)
        throws SQLException;

    public void whereBigInteger (Column col, BigInteger val)
        throws SQLException;

    public void whereBinaryStream (Column col, InputStream val, int length)
        throws SQLException;

    public void whereBlob (Column col, Blob val)
        throws SQLException;

    public void whereBoolean (Column col, boolean val)
        throws SQLException;

    public void whereByte (Column col, byte val)
        throws SQLException;

    public void whereBytes (Column col, byte[] val)
        throws SQLException;

    public void whereChar (Column col, char val)
        throws SQLException;

    public void whereCharacterStream (Column col, Reader val, int length)
        throws SQLException;

    public void whereClob (Column col, Clob val)
        throws SQLException;

    public void whereDate (Column col, Date val)
        throws SQLException;

    public void whereDate (Column col, java.sql.Date val, Calendar cal)
        throws SQLException;

    public void whereDouble (Column col, double val)
        throws SQLException;

    public void whereFloat (Column col, float val)
        throws SQLException;

    public void whereInt (Column col, int val)
        throws SQLException;

    public void whereLong (Column col, long val)
        throws SQLException;

    public void whereLocale (Column col, Locale val)
        throws SQLException;

    /**
     * In RowImpl any condition stored with a null value is written as IS NULL and binds no
     * parameter.
     */
    public void whereNull (Column col)
        throws SQLException;

    public void whereObject (Column col, Object val, int metaType, Object arg)
        throws SQLException;

    public void whereShort (Column col, short val)
        throws SQLException;

    public void whereString (Column col, String val)
        throws SQLException;

    /**
     * As with setTime and setTimestamp, the Calendar travels with the value to the binding step.
     */
    public void whereTime (Column col, Time val, Calendar cal)
        throws SQLException;

    public void whereTimestamp (Column col, Timestamp val, Calendar cal)
        throws SQLException;
}
