package kodo.jdbc.sql;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Index;

/**
 * Dictionary for Microsoft SQL Server: IDENTITY columns read back with
 * <code>@@IDENTITY</code>, IMAGE and TEXT for large values, and row locks
 * through the UPDLOCK table hint instead of FOR UPDATE.
 */
public class SQLServerDictionary
    extends DBDictionary
{
    public SQLServerDictionary ()
    {
        setPlatform ("Microsoft SQL Server");
        setAutoIncrementClause ("IDENTITY");
        // @@IDENTITY is the last identity value made in the session on any table, triggers
        // included.
        setLastGeneratedKeyQuery ("SELECT @@IDENTITY");
        // With no FOR UPDATE clause, locks come from the UPDLOCK hint placed after the table name.
        setForUpdateClause (null);
        setTableForUpdateClause ("WITH (UPDLOCK)");
        setSupportsSelectForUpdate (Boolean.TRUE);
        setSupportsDeferredConstraints (false);
        setValidationSQL ("SELECT GETDATE()");
        setSystemTables ("DTPROPERTIES,SYSCONSTRAINTS,SYSSEGMENTS");
        setSystemSchemas ("SYS,INFORMATION_SCHEMA");
        setBitTypeName ("BIT");
        setDoubleTypeName ("FLOAT(53)");
        setRealTypeName ("REAL");
        setBlobTypeName ("IMAGE");
        setLongVarbinaryTypeName ("IMAGE");
        setClobTypeName ("TEXT");
        setLongVarcharTypeName ("TEXT");
        setVarcharTypeName ("VARCHAR{0}");
        // DATETIME stands for dates, times and timestamps alike, so each carries both a date and a
        // time part.
        setDateTypeName ("DATETIME");
        setTimeTypeName ("DATETIME");
        setTimestampTypeName ("DATETIME");
    }

    /**
     * DATETIME keeps about 3 ms: round to hundredths of a second.
     */
    protected int getDatePrecision ()
    {
        return CENTI;
    }

    public String[] getDropIndexSQL (Index index)
    {
        return new String[]{ "DROP INDEX " + getFullName (index.getTable ())
            + "." + index.getName () };
    }

    protected boolean supportsSizeInColumnDefinition (Column col, String type)
    {
        // NCHAR, NVARCHAR, CHAR, VARCHAR, BINARY, VARBINARY, NUMERIC and DECIMAL take a size.
        // IMAGE and TEXT do not.
        return type.toUpperCase ().matches ("(N)?(VAR)?(CHAR|BINARY).*"
            + "|NUMERIC.*|DECIMAL.*");
    }
}
