package kodo.jdbc.sql;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Map;

/**
 * A cursor over selected rows. Values are read by id: a
 * {@link kodo.jdbc.schema.Column} or any id given to
 * {@link Select#select(SQLBuffer,Object)}.
 */
public interface Result
{
    /**
     * Move to the next row; false when there is none.
     */
    public boolean next ()
        throws SQLException;

    /**
     * Free the result and its resources.
     */
    public void close ();

    /**
     * Whether the last value read was null.
     */
    public boolean wasNull ()
        throws SQLException;

    /**
     * Whether the given id was selected.
     */
    public boolean contains (Object id);

    /**
     * Each getter reads the id in the current row. After a primitive getter, wasNull tells a SQL
     * NULL apart from 0 or false.
     */
    public boolean getBoolean (Object id)
        throws SQLException;

    public byte getByte (Object id)
        throws SQLException;

    public char getChar (Object id)
        throws SQLException;

    public short getShort (Object id)
        throws SQLException;

    public int getInt (Object id)
        throws SQLException;

    public long getLong (Object id)
        throws SQLException;

    public float getFloat (Object id)
        throws SQLException;

    public double getDouble (Object id)
        throws SQLException;

    /**
     * Where the value is null, this and the other object getters are followed by wasNull in the
     * same way, since it reports on the last read.
     */
    public String getString (Object id)
        throws SQLException;

    public BigDecimal getBigDecimal (Object id)
        throws SQLException;

    /**
     * Ids are either Columns or the ids given to Select, as in the type comment. An id that was
     * not selected fails with a SQLException rather than reading as null.
     */
    public byte[] getBytes (Object id)
        throws SQLException;

    public Timestamp getTimestamp (Object id)
        throws SQLException;

    public Date getDate (Object id)
        throws SQLException;

    /**
     * Return the value of the given id as the given type code
     * ({@link kodo.jdbc.meta.JDBCTypes}), with an optional argument
     * such as a Calendar.
     */
    public Object getObject (Object id, int metaType, Object arg)
        throws SQLException;

    /**
     * Return the value of the given id, mapping SQL types through the map.
     */
    public Object getObject (Object id, Map map)
        throws SQLException;

    /**
     * Return the result batched under the given key, or null.
     */
    public Result getBatchedResult (Object key);

    /**
     * Remove and return the result batched under the given key.
     */
    public Result removeBatchedResult (Object key);

    /**
     * Batch a result under the given key; it is closed with this one.
     */
    public void addBatchedResult (Object key, Result res);

    /**
     * Keep data processed from this result under the given key.
     */
    public void addProcessedData (Object key, Object data);

    /**
     * Return data kept under the given key, or null.
     */
    public Object getProcessedData (Object key);
}
