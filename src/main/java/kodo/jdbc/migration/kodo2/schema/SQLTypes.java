package kodo.jdbc.migration.kodo2.schema;

import kodo.jdbc.migration.kodo2.meta.FieldMetaData;

/**
 * The column type codes of the old mapping, and the code for each field
 * type code of the old metadata.
 */
public class SQLTypes
{
    /**
     * Codes of this mapping, not java.sql.Types values.
     */
    public static final int BIT = 0;
    public static final int TINYINT = 1;
    public static final int CHAR = 2;
    public static final int DOUBLE = 3;
    public static final int FLOAT = 4;
    public static final int INTEGER = 5;
    public static final int BIGINT = 6;
    public static final int SMALLINT = 7;
    public static final int BLOB = 8;
    public static final int CLOB = 9;
    public static final int DATE = 10;
    public static final int VARCHAR = 11;
    public static final int NUMERIC = 12;

    /**
     * Column type by field type code (FieldMetaData.TYPE_*), boolean (0)
     * to interface (26).
     */
    private static final int[] TYPES = new int[]{ BIT, TINYINT, CHAR,
        DOUBLE, FLOAT, INTEGER, BIGINT, SMALLINT, VARCHAR, BLOB, BLOB, BLOB,
        BLOB, DATE, BIGINT, BIT, TINYINT, CHAR, DOUBLE, FLOAT, INTEGER,
        BIGINT, SMALLINT, NUMERIC, NUMERIC, VARCHAR, VARCHAR };

    /**
     * The column type for a field type code; strings of length -1 are
     * CLOBs, unknown codes BLOBs.
     */
    public static int getTypeConstant (int typeCode, int length)
    {
        // Codes outside the table, negative ones included, fall back to BLOB before indexing.
        if (typeCode < 0 || typeCode >= TYPES.length)
            return BLOB;
        // Only a string of length -1 becomes CLOB; other lengths use the table.
        if (typeCode == FieldMetaData.TYPE_STRING && length == -1)
            return CLOB;
        return TYPES[typeCode];
    }
}
