package kodo.jdbc.sql;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;

/**
 * Dictionary for Sybase Adaptive Server: NUMERIC IDENTITY columns read
 * back with <code>@@IDENTITY</code>, row locks through the HOLDLOCK table
 * hint, 30-character names, and foreign keys without delete actions.
 */
public class SybaseDictionary
    extends DBDictionary
{
    public SybaseDictionary ()
    {
        setPlatform ("Sybase");
        setAutoIncrementTypeName ("NUMERIC(38) IDENTITY");
        setLastGeneratedKeyQuery ("SELECT @@IDENTITY");
        // No trailing FOR UPDATE clause is written; locking relies on the HOLDLOCK table hint set
        // next.
        setForUpdateClause (null);
        setTableForUpdateClause ("HOLDLOCK");
        setSupportsSelectForUpdate (Boolean.TRUE);
        setSupportsDeferredConstraints (false);
        // Generated key, index and constraint names must fit in 30 characters.
        setMaxKeyNameLength (new Integer (30));
        setValidationSQL ("SELECT GETDATE()");
        setSystemTables ("SYSALTERNATES,SYSCOLUMNS,SYSCOMMENTS,SYSDEPENDS,"
            + "SYSINDEXES,SYSKEYS,SYSOBJECTS,SYSPROCEDURES,SYSPROTECTS,"
            + "SYSSEGMENTS,SYSTYPES,SYSUSERS");
        setBitTypeName ("BIT");
        setTinyintTypeName ("SMALLINT");
        // Longs use NUMERIC(38), the same type that backs the identity columns above.
        setBigintTypeName ("NUMERIC(38)");
        setDoubleTypeName ("DOUBLE PRECISION");
        setRealTypeName ("REAL");
        setBlobTypeName ("IMAGE");
        setLongVarbinaryTypeName ("IMAGE");
        setClobTypeName ("TEXT");
        setLongVarcharTypeName ("TEXT");
        setVarcharTypeName ("VARCHAR{0}");
        setDateTypeName ("DATETIME");
        setTimeTypeName ("DATETIME");
        setTimestampTypeName ("DATETIME");
    }

    /**
     * Only plain foreign keys: Adaptive Server declares no delete action.
     */
    public boolean supportsForeignKey (ForeignKey fk)
    {
        return super.supportsForeignKey (fk) && fk.getDeleteAction () == 2;
    }

    /**
     * DATETIME keeps 1/300 s: round to hundredths of a second.
     */
    protected int getDatePrecision ()
    {
        return CENTI;
    }

    public String[] getDropIndexSQL (Index index)
    {
        // The index name is qualified by its full table name, as in "DROP INDEX owner.T1.I1".
        return new String[]{ "DROP INDEX " + getFullName (index.getTable ())
            + "." + index.getName () };
    }

    protected boolean supportsSizeInColumnDefinition (Column col, String type)
    {
        // Only character, binary, numeric and decimal types take a size. "NVARCHAR" and "decimal"
        // match in any case; "DATETIME" and "INTEGER" do not.
        return type.toUpperCase ().matches ("(N)?(VAR)?(CHAR|BINARY).*"
            + "|NUMERIC.*|DECIMAL.*");
    }
}
