/*
 * Sets up the base dictionary for Informix through setters in the constructor, and overrides two
 * hooks: where a constraint's name goes and which type names take a size.
 */
package kodo.jdbc.sql;

import kodo.jdbc.schema.Column;

/**
 * Dictionary for Informix: SERIAL8 columns, BYTE and TEXT for large values,
 * constraint names after the declaration, 18-character names, and locking
 * selects of one table without DISTINCT or ORDER BY.
 */
public class InformixDictionary
    extends DBDictionary
{
    public InformixDictionary ()
    {
        setPlatform ("Informix");
        setSupportsSelectForUpdate (Boolean.TRUE);
        setAutoIncrementTypeName ("SERIAL8");
        // DBINFO('serial8') gives the last SERIAL8 value inserted in the session; FIRST 1 over
        // informix.systables makes the query return exactly one row.
        setLastGeneratedKeyQuery ("SELECT FIRST 1 DBINFO('serial8') "
            + "FROM informix.systables");
        setSupportsDeferredConstraints (false);
        setMaxKeyNameLength (new Integer (18));
        setSystemSchemas ("INFORMIX");
        // This uses the same one-row approach as the key query: CURRENT is read from the first
        // systables row.
        setValidationSQL ("SELECT FIRST 1 CURRENT FROM informix.systables");
        setBitTypeName ("BOOLEAN");
        setTinyintTypeName ("SMALLINT");
        setBigintTypeName ("INT8");
        setDoubleTypeName ("FLOAT");
        setRealTypeName ("SMALLFLOAT");
        setNumericTypeName ("DECIMAL{0}");
        setBlobTypeName ("BYTE");
        setLongVarbinaryTypeName ("BYTE");
        setClobTypeName ("TEXT");
        setLongVarcharTypeName ("TEXT");
        setVarcharTypeName ("VARCHAR{0}");
        setDateTypeName ("DATE");
        setTimeTypeName ("DATETIME HOUR TO SECOND");
        // FRACTION(3) keeps milliseconds in timestamps.
        setTimestampTypeName ("DATETIME YEAR TO FRACTION(3)");
        setUseGetBytesForBlobs (true);
        setUseStringsForClobs (true);
        setSupportsLockingWithDistinctClause (false);
        setSupportsLockingWithMultipleTables (false);
        setSupportsLockingWithOrderClause (false);
    }

    /**
     * Informix writes <code>PRIMARY KEY (...) CONSTRAINT name</code>.
     */
    protected boolean getConstraintNameBeforeDeclaration ()
    {
        return false;
    }

    protected boolean supportsSizeInColumnDefinition (Column col, String type)
    {
        // This is a whole-string match: NVARCHAR(20), CHAR(1) and DECIMAL{0} take a size, while
        // TEXT, BYTE and INT8 do not.
        return type.toUpperCase ().matches ("(N)?(VAR)?CHAR.*|DECIMAL.*");
    }
}
