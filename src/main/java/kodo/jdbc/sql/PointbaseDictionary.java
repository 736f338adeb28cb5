package kodo.jdbc.sql;

import kodo.jdbc.schema.Column;

/**
 * Dictionary for PointBase: BOOLEAN, BLOB and CLOB types, no identity
 * columns (ids come from sequence tables), no SELECT FOR UPDATE and no
 * deferred constraints.
 */
public class PointbaseDictionary
    extends DBDictionary
{
    public PointbaseDictionary ()
    {
        // PointBase has no identity columns, so ids come from sequence tables.
        setPlatform ("PointBase");
        setSupportsSelectForUpdate (Boolean.FALSE);
        // SELECT FOR UPDATE is off, so locking is simulated here rather than done in SQL.
        setSimulateLocking (true);
        setSupportsDeferredConstraints (false);
        setSystemSchemas ("POINTBASE");
        setBitTypeName ("BOOLEAN");
        setTinyintTypeName ("SMALLINT");
        setDoubleTypeName ("DOUBLE");
        setRealTypeName ("REAL");
        setBlobTypeName ("BLOB");
        setLongVarbinaryTypeName ("BLOB");
        setClobTypeName ("CLOB");
        setLongVarcharTypeName ("CLOB");
        setVarcharTypeName ("VARCHAR{0}");
    }

    protected boolean supportsSizeInColumnDefinition (Column col, String type)
    {
        // Only character and numeric types take a size. The match is on the upper-cased name, so
        // "varchar(40)" and "DECIMAL" take one and "BLOB" does not.
        return type.toUpperCase ().matches ("(VAR)?CHAR.*|NUMERIC.*"
            + "|DECIMAL.*");
    }
}
