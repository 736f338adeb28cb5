package kodo.jdbc.sql;

import kodo.jdbc.schema.Column;

/**
 * Dictionary for Visual FoxPro (through ODBC): LOGICAL, CHARACTER, MEMO and
 * BLOB types, fields of at most 254 characters, no foreign keys, no locking
 * selects, joins in the WHERE clause.
 */
public class FoxProDictionary
    extends DBDictionary
{
    public FoxProDictionary ()
    {
        setPlatform ("Visual FoxPro");
        setJoinSyntaxConstant (Join.SYNTAX_TRADITIONAL);
        // FoxPro keeps no foreign key constraints, so none are created or dropped.
        setSupportsForeignKeys (false);
        setSupportsDeferredConstraints (false);
        setSupportsSelectForUpdate (Boolean.FALSE);
        setSimulateLocking (true);
        setBatchLimit (0);
        setBitTypeName ("LOGICAL");
        // Every integer width maps to INTEGER, so TINYINT and SMALLINT take no less space.
        setTinyintTypeName ("INTEGER");
        setSmallintTypeName ("INTEGER");
        setIntegerTypeName ("INTEGER");
        setBigintTypeName ("NUMERIC(19)");
        setNumericTypeName ("NUMERIC{0}");
        setDoubleTypeName ("DOUBLE");
        setRealTypeName ("DOUBLE");
        setCharTypeName ("CHARACTER{0}");
        setVarcharTypeName ("CHARACTER{0}");
        setClobTypeName ("MEMO");
        setLongVarcharTypeName ("MEMO");
        setBlobTypeName ("BLOB");
        setLongVarbinaryTypeName ("BLOB");
        setDateTypeName ("DATE");
        setTimeTypeName ("DATETIME");
        setTimestampTypeName ("DATETIME");
        setUseSetBytesForBlobs (true);
        setUseGetBytesForBlobs (true);
        setUseStringsForClobs (true);
    }

    /**
     * Character fields hold at most 254 characters.
     */
    public int getMaxCharacterFieldLength ()
    {
        // Longer strings need MEMO.
        return 254;
    }

    protected boolean supportsSizeInColumnDefinition (Column col, String type)
    {
        // Only CHARACTER and NUMERIC get a size. INTEGER, DOUBLE, MEMO and BLOB are written bare.
        return type.toUpperCase ().matches ("CHARACTER.*|NUMERIC.*");
    }
}
