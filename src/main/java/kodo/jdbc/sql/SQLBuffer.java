package kodo.jdbc.sql;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Simple buffer collecting SQL and parameters.
 */
public class SQLBuffer
    implements Serializable
{
    /**
     * The Localizer is bound to this class, which is looked up by name once and cached in
     * sqlBufferClass. classForName turns a missing class into NoClassDefFoundError.
     */
    private static final Localizer _loc = Localizer.forPackage (SQLBuffer.sqlBufferClass == null ? (SQLBuffer.sqlBufferClass = SQLBuffer.classForName ("kodo.jdbc.sql.SQLBuffer")) : SQLBuffer.sqlBufferClass);
    private final DBDictionary _dict;
    private final StringBuffer _sql = new StringBuffer ();
    private List _params = null;
    static Class sqlBufferClass;

    /**
     * Constructor. Specify the database dictionary in use.
     */
    public SQLBuffer (DBDictionary dict)
    {
        this._dict = dict;
    }

    /**
     * Copy constructor.
     */
    public SQLBuffer (SQLBuffer buf)
    {
        this._dict = buf._dict;
        // Copying goes through append, so the copy gets its own parameter list. Later appends to
        // either buffer leave the other alone, though the parameter values are the same objects.
        append (buf);
    }

    /**
     * Return a duplicate of this buffer.
     */
    public Object clone ()
    {
        return new SQLBuffer (this);
    }

    /**
     * Return true if this buffer is empty.
     */
    public boolean isEmpty ()
    {
        return this._sql.length () == 0;
    }

    /**
     * Append the given SQL buffer to this one.
     */
    public SQLBuffer append (SQLBuffer buf)
    {
        // SQL text and parameters are appended in the same order, so buf's markers still line up
        // with its values after this buffer's own.
        this._sql.append (buf._sql);
        if (buf._params != null)
        {
            // A null list means no parameters yet; it is created only when the first value
            // arrives.
            if (this._params == null) this._params = new ArrayList ();
            this._params.addAll (buf._params);
        }

        return this;
    }

    /**
     * Append the name of the given table.
     */
    public SQLBuffer append (Table table)
    {
        // Table names go through the dictionary for their full name, while column names are
        // appended as they are.
        this._sql.append (this._dict.getFullName (table));
        return this;
    }

    /**
     * Append the name of the given column.
     */
    public SQLBuffer append (Column col)
    {
        this._sql.append (col.getName ());
        return this;
    }

    /**
     * Append the given string.
     */
    public SQLBuffer append (String s)
    {
        this._sql.append (s);
        return this;
    }

    /**
     * Append the given value. A null value is written as NULL; any other
     * value is written as a parameter marker and set on the
     * {@link PreparedStatement} generated from this buffer.
     */
    public SQLBuffer appendValue (Object o)
    {
        // Null is written as a literal rather than bound, so it adds no list entry and the
        // remaining markers stay aligned with their values.
        if (o == null)
            this._sql.append ("NULL");
        else
        {
            // Each marker must be matched by exactly one list entry. Text added through
            // append(String) is not counted, so a literal '?' there would shift every later
            // binding.
            this._sql.append ("?");
            if (this._params == null) this._params = new ArrayList ();
            this._params.add (o);
        }
        return this;
    }

    /**
     * Append the given value.
     */
    public SQLBuffer appendValue (boolean b)
    {
        // Primitives are boxed and routed through the Object overload, so they always become a
        // bound parameter, never NULL.
        return appendValue (b ? Boolean.TRUE : Boolean.FALSE);
    }

    /**
     * Append the given value.
     */
    public SQLBuffer appendValue (byte b)
    {
        return appendValue (new Byte (b));
    }

    /**
     * Append the given value.
     */
    public SQLBuffer appendValue (char c)
    {
        return appendValue (new Character (c));
    }

    /**
     * Append the given value.
     */
    public SQLBuffer appendValue (double d)
    {
        return appendValue (new Double (d));
    }

    /**
     * Append the given value.
     */
    public SQLBuffer appendValue (float f)
    {
        return appendValue (new Float (f));
    }

    /**
     * Append the given value.
     */
    public SQLBuffer appendValue (int i)
    {
        return appendValue (new Integer (i));
    }

    /**
     * Append the given value.
     */
    public SQLBuffer appendValue (long l)
    {
        return appendValue (new Long (l));
    }

    /**
     * Append the given value.
     */
    public SQLBuffer appendValue (short s)
    {
        return appendValue (new Short (s));
    }

    /**
     * Get the SQL representation of this buffer.
     */
    public String getSQL ()
    {
        return this._sql.toString ();
    }

    /**
     * Generate a prepared statement from this buffer.
     */
    public PreparedStatement prepareStatement (Connection conn)
        throws SQLException
    {
        PreparedStatement stmnt = conn.prepareStatement (getSQL ());
        try
        {
            // If binding fails, the statement is closed before rethrowing so it is not left open.
            // An error from close is dropped so the caller sees the binding error.
            setParameters (stmnt);
            return stmnt;
        } catch (SQLException se) {
            try
            {
                stmnt.close ();
            } catch (SQLException se2) {
            }
            throw se;
        }
    }

    /**
     * Generate a prepared statement from this buffer.
     */
    public PreparedStatement prepareStatement (Connection conn, int rsType, int rsConcur)
        throws SQLException
    {
        PreparedStatement stmnt;
        stmnt = conn.prepareStatement (getSQL (), rsType, rsConcur);
        try
        {
            // Same cleanup as the two-argument form.
            setParameters (stmnt);
            return stmnt;
        } catch (SQLException se) {
            try
            {
                stmnt.close ();
            } catch (SQLException se2) {
            }
            throw se;
        }
    }

    /**
     * Fill the given prepared statement with the parameters from this
     * buffer. The count starts at one and increments for every value
     * appended via {@link #appendValue}.
     */
    public void setParameters (PreparedStatement ps)
        throws SQLException
    {
        if (this._params == null) return;

        // JDBC parameter indexes start at one, so list entry i is bound at i + 1. With two
        // markers, for example, entries 0 and 1 go to indexes 1 and 2.
        for (int i = 0; i < this._params.size (); i++)
            setParameter (ps, i + 1, this._params.get (i));
    }

    /**
     * Set the given parameter given its value's Java type.
     */
    private void setParameter (PreparedStatement ps, int idx, Object val)
        throws SQLException
    {
        // The first matching type in this chain picks the dictionary setter. A value of any other
        // type ends in a UserException naming its class.
        if (val instanceof String)
            this._dict.setString (ps, idx, val.toString ());
        else if (val instanceof Integer)
            this._dict.setInt (ps, idx, ((Integer) val).intValue ());
        else if (val instanceof Boolean)
            this._dict.setBoolean (ps, idx, ((Boolean) val).booleanValue ());
        else if (val instanceof Long)
            this._dict.setLong (ps, idx, ((Long) val).longValue ());
        else if (val instanceof Float)
            this._dict.setFloat (ps, idx, ((Float) val).floatValue ());
        else if (val instanceof Double)
            this._dict.setDouble (ps, idx, ((Double) val).doubleValue ());
        else if (val instanceof Byte)
            this._dict.setByte (ps, idx, ((Byte) val).byteValue ());
        else if (val instanceof Character)
            this._dict.setChar (ps, idx, ((Character) val).charValue ());
        else if (val instanceof Short)
            this._dict.setShort (ps, idx, ((Short) val).shortValue ());
        else if (val instanceof Locale)
            this._dict.setLocale (ps, idx, (Locale) val);
        else if (val instanceof BigDecimal)
            this._dict.setBigDecimal (ps, idx, (BigDecimal) val);
        else if (val instanceof BigInteger)
            this._dict.setBigInteger (ps, idx, (BigInteger) val);
        else if (val instanceof Array)
            this._dict.setArray (ps, idx, (Array) val);
        else if (val instanceof Blob)
            this._dict.setBlob (ps, idx, (Blob) val);
        else if (val instanceof byte [])
            this._dict.setBytes (ps, idx, (byte []) val);
        else if (val instanceof Clob)
            this._dict.setClob (ps, idx, (Clob) val);
        else if (val instanceof java.sql.Date)
            this._dict.setDate (ps, idx, (java.sql.Date) val, null);
        else if (val instanceof Ref)
            this._dict.setRef (ps, idx, (Ref) val);
        else if (val instanceof Time)
            this._dict.setTime (ps, idx, (Time) val, null);
        else if (val instanceof Timestamp)
            this._dict.setTimestamp (ps, idx, (Timestamp) val, null);
        else if (val instanceof Date)
            this._dict.setDate (ps, idx, (Date) val);
        else
            throw new UserException(_loc.get ("bad-param", val.getClass ()));
    }

    static Class classForName (String className)
    {
        try
        {
            return Class.forName (className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError (e.getMessage ());
        }
    }
}
