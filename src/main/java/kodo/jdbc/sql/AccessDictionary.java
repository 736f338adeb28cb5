/*
 * Sets up the base dictionary for Microsoft Access entirely through setters in the constructor,
 * then overrides three hooks: which tables count as system tables, how an index is dropped, and
 * which type names take a size.
 */
package kodo.jdbc.sql;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Index;

/**
 * Dictionary for Microsoft Access (through ODBC): COUNTER columns, LONGBINARY
 * and LONGTEXT for large values read as bytes and strings, joins in the
 * WHERE clause, no locking selects, no batches.
 */
public class AccessDictionary
    extends DBDictionary
{
    public AccessDictionary ()
    {
        setPlatform ("Microsoft Access");
        setAutoIncrementTypeName ("COUNTER");
        setLastGeneratedKeyQuery ("SELECT @@IDENTITY");
        setJoinSyntaxConstant (Join.SYNTAX_TRADITIONAL);
        setSupportsSelectForUpdate (Boolean.FALSE);
        setSimulateLocking (true);
        setSupportsDeferredConstraints (false);
        setMaxKeyNameLength (new Integer (64));
        setBatchLimit (0);
        setBitTypeName ("BIT");
        setTinyintTypeName ("SMALLINT");
        // BIGINT and NUMERIC both map to DOUBLE, so such columns are created as floating point.
        setBigintTypeName ("DOUBLE");
        setNumericTypeName ("DOUBLE");
        setDoubleTypeName ("DOUBLE");
        setRealTypeName ("REAL");
        setBlobTypeName ("LONGBINARY");
        setLongVarbinaryTypeName ("LONGBINARY");
        setVarbinaryTypeName ("LONGBINARY");
        setClobTypeName ("LONGTEXT");
        setLongVarcharTypeName ("LONGTEXT");
        setVarcharTypeName ("VARCHAR{0}");
        setDateTypeName ("DATETIME");
        setTimeTypeName ("DATETIME");
        setTimestampTypeName ("DATETIME");
        setUseSetBytesForBlobs (true);
        setUseGetBytesForBlobs (true);
        setUseStringsForClobs (true);
    }

    /**
     * Access's own tables begin with MSYS.
     */
    public boolean isSystemTable (String name, String owner,
        boolean targetSchema)
    {
        // The name is upper-cased before the test, so MSysObjects becomes MSYSOBJECTS and matches;
        // the name must not be null. Other names still go through the base check.
        return name.toUpperCase ().startsWith ("MSYS")
            || super.isSystemTable (name, owner, targetSchema);
    }

    public String[] getDropIndexSQL (Index index)
    {
        // Access names the table after ON; an index IX_A on a table whose full name is T gives
        // DROP INDEX IX_A ON T.
        return new String[]{ "DROP INDEX " + index.getName () + " ON "
            + getFullName (index.getTable ()) };
    }

    protected boolean supportsSizeInColumnDefinition (Column col, String type)
    {
        // matches must fit the whole upper-cased type, so VARCHAR{0} and CHAR(10) match while
        // LONGTEXT and DOUBLE do not.
        return type.toUpperCase ().matches ("(VAR)?CHAR.*");
    }
}
