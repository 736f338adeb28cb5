package kodo.jdbc.sql;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kodo.jdbc.schema.Column;

/**
 * Dictionary for Oracle: NUMBER and VARCHAR2 types, BLOB and CLOB for
 * large values, ids from sequences (no identity columns), 30-character
 * names. Large values longer than the embedded sizes are bound as streams.
 */
public class OracleDictionary
    extends DBDictionary
{
    /**
     * -1 means no limit. Any other negative sends every value as a stream, and 0 streams every
     * non-empty value.
     */
    private int _maxBlob = 4000;
    private int _maxClob = 4000;

    public OracleDictionary ()
    {
        setPlatform ("Oracle");
        setSupportsSelectForUpdate (Boolean.TRUE);
        setValidationSQL ("SELECT SYSDATE FROM DUAL");
        setMaxKeyNameLength (new Integer (30));
        setSystemSchemas ("SYS,SYSTEM,OUTLN,DBSNMP,CTXSYS,MDSYS,ORDSYS,"
            + "WMSYS,XDB");
        // Oracle has no boolean column type.
        setBitTypeName ("NUMBER(1)");
        setTinyintTypeName ("NUMBER(3)");
        setSmallintTypeName ("NUMBER(5)");
        setIntegerTypeName ("NUMBER(10)");
        setBigintTypeName ("NUMBER(19)");
        setNumericTypeName ("NUMBER{0}");
        setDecimalTypeName ("NUMBER{0}");
        setRealTypeName ("REAL");
        setDoubleTypeName ("DOUBLE PRECISION");
        setVarcharTypeName ("VARCHAR2{0}");
        setLongVarcharTypeName ("CLOB");
        setClobTypeName ("CLOB");
        setBlobTypeName ("BLOB");
        setLongVarbinaryTypeName ("BLOB");
        setVarbinaryTypeName ("RAW{0}");
        setBinaryTypeName ("RAW{0}");
        setDateTypeName ("DATE");
        // Oracle DATE holds the time of day to the second, so it serves for times too. TIMESTAMP
        // keeps fractions of a second.
        setTimeTypeName ("DATE");
        setTimestampTypeName ("TIMESTAMP");
        setSupportsLockingWithDistinctClause (false);
    }

    /**
     * Serialized values up to this many bytes are bound with setBytes,
     * longer ones as a stream; -1 for no limit. 4000 by default.
     */
    public int getMaxEmbeddedBlobSize ()
    {
        return _maxBlob;
    }

    public void setMaxEmbeddedBlobSize (int size)
    {
        _maxBlob = size;
    }

    /**
     * Strings up to this many characters are bound with setString, longer
     * ones as a stream; -1 for no limit. 4000 by default.
     */
    public int getMaxEmbeddedClobSize ()
    {
        return _maxClob;
    }

    public void setMaxEmbeddedClobSize (int size)
    {
        _maxClob = size;
    }

    public void setBlobObject (PreparedStatement stmnt, int idx, Object val)
        throws SQLException
    {
        // The limit is checked against the serialized size, not the object. With 4000, 4000 bytes
        // go through setBytes and 4001 go as a stream of length 4001.
        byte[] bytes = serialize (val);
        if (_maxBlob == -1 || bytes.length <= _maxBlob)
            setBytes (stmnt, idx, bytes);
        else
            setBinaryStream (stmnt, idx, new ByteArrayInputStream (bytes),
                bytes.length);
    }

    public void setClobString (PreparedStatement stmnt, int idx, String val)
        throws SQLException
    {
        // The length counts UTF-16 chars, not bytes. A null string fails here.
        if (_maxClob == -1 || val.length () <= _maxClob)
            stmnt.setString (idx, val);
        else
            setCharacterStream (stmnt, idx, new StringReader (val),
                val.length ());
    }

    protected boolean supportsSizeInColumnDefinition (Column col, String type)
    {
        // Sizes go on CHAR, NCHAR, VARCHAR2, NVARCHAR2, NUMBER, RAW, NUMERIC and DECIMAL. BLOB and
        // CLOB are written bare.
        return type.toUpperCase ().matches ("(N)?(VAR)?CHAR.*|NUMBER.*|RAW.*"
            + "|NUMERIC.*|DECIMAL.*");
    }
}
