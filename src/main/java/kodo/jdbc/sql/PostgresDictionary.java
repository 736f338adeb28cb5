package kodo.jdbc.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.schema.Column;

/**
 * Dictionary for PostgreSQL: BYTEA and TEXT for large values, BOOL for
 * booleans, and BIGSERIAL columns read back through the current value of
 * their sequence.
 */
public class PostgresDictionary
    extends DBDictionary
{
    public PostgresDictionary ()
    {
        setPlatform ("PostgreSQL");
        setSupportsSelectForUpdate (Boolean.TRUE);
        setAutoIncrementTypeName ("BIGSERIAL");
        // LASTVAL is the last value any sequence gave out in this session, whatever its table.
        setLastGeneratedKeyQuery ("SELECT LASTVAL()");
        setValidationSQL ("SELECT NOW()");
        setSystemSchemas ("INFORMATION_SCHEMA,PG_CATALOG,PG_TOAST");
        setBitTypeName ("BOOL");
        setTinyintTypeName ("SMALLINT");
        setRealTypeName ("REAL");
        setDoubleTypeName ("DOUBLE PRECISION");
        setBlobTypeName ("BYTEA");
        setLongVarbinaryTypeName ("BYTEA");
        setVarbinaryTypeName ("BYTEA");
        setBinaryTypeName ("BYTEA");
        setClobTypeName ("TEXT");
        setLongVarcharTypeName ("TEXT");
        setVarcharTypeName ("VARCHAR{0}");
        setTimestampTypeName ("TIMESTAMP");
        // Large values are read and written as plain bytes and strings, to match the BYTEA and
        // TEXT columns named above.
        setUseGetBytesForBlobs (true);
        setUseSetBytesForBlobs (true);
        setUseStringsForClobs (true);
        // FOR UPDATE refuses DISTINCT and the nullable side of outer joins
        setSupportsLockingWithDistinctClause (false);
        setSupportsLockingWithOuterJoin (false);
    }

    /**
     * The current value of the sequence behind the column (whose name
     * PostgreSQL takes literally, so lower case as unquoted DDL left it).
     */
    public String getLastGeneratedKeyQuery (Column col)
    {
        // CURRVAL is per session, so this must run on the connection that did the insert. For
        // column ID of table T it builds SELECT CURRVAL(PG_GET_SERIAL_SEQUENCE('T', 'id')).
        return "SELECT CURRVAL(PG_GET_SERIAL_SEQUENCE('"
            + getFullName (col.getTable ()) + "', '"
            + col.getName ().toLowerCase ()
            + "'))";
    }

    /**
     * Booleans go to BOOL columns as booleans, not as 1 or 0.
     */
    public void setBoolean (PreparedStatement stmnt, int idx, boolean val)
        throws SQLException
    {
        stmnt.setBoolean (idx, val);
    }

    /**
     * Null large values are typed as BYTEA or TEXT, not as LOB oids.
     */
    public void setNull (PreparedStatement stmnt, int idx, int colType)
        throws SQLException
    {
        // Other types pass through unchanged.
        if (colType == Types.BLOB)
            colType = Types.LONGVARBINARY;
        else if (colType == Types.CLOB)
            colType = Types.LONGVARCHAR;
        super.setNull (stmnt, idx, colType);
    }

    protected boolean supportsSizeInColumnDefinition (Column col, String type)
    {
        // BPCHAR and CHARACTER, including "CHARACTER VARYING", also take a size, beside VARCHAR,
        // CHAR, NUMERIC and DECIMAL.
        return type.toUpperCase ().matches ("(VAR|BP)?CHAR.*|CHARACTER.*"
            + "|NUMERIC.*|DECIMAL.*");
    }
}
