package kodo.jdbc.schema;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Simple bean to hold a <code>DatabaseMetaData.getImportedKeys</code> row:
 * one column of a foreign key.
 */
public class ForeignKeyInfo
{
    private String _name;
    private String _tableName;
    private String _columnName;
    private String _pkSchemaName;
    private String _pkTableName;
    private String _pkColumnName;
    private int _keySeq;
    private int _deleteRule;

    /**
     * Read the current row of a <code>getImportedKeys</code> result.
     */
    public ForeignKeyInfo (ResultSet meta)
        throws SQLException
    {
        // The labels are the JDBC getImportedKeys columns. The caller must position the result set
        // on a row before constructing.
        _name = meta.getString ("FK_NAME");
        _tableName = meta.getString ("FKTABLE_NAME");
        _columnName = meta.getString ("FKCOLUMN_NAME");
        // PKTABLE_SCHEM may be null when the driver has no schemas. The referenced table is then
        // looked up by its bare name.
        _pkSchemaName = meta.getString ("PKTABLE_SCHEM");
        _pkTableName = meta.getString ("PKTABLE_NAME");
        _pkColumnName = meta.getString ("PKCOLUMN_NAME");
        // getInt gives 0 for a SQL NULL. A missing KEY_SEQ therefore reads as 0, which the
        // generator treats as the first column of a key.
        _keySeq = meta.getInt ("KEY_SEQ");
        _deleteRule = meta.getInt ("DELETE_RULE");
    }

    /**
     * The name of the foreign key, or null.
     */
    public String getName ()
    {
        return _name;
    }

    /**
     * The table holding the foreign key.
     */
    public String getTableName ()
    {
        return _tableName;
    }

    /**
     * The local column of this row.
     */
    public String getColumnName ()
    {
        return _columnName;
    }

    /**
     * The schema of the referenced table.
     */
    public String getPrimaryKeySchemaName ()
    {
        return _pkSchemaName;
    }

    /**
     * The referenced table.
     */
    public String getPrimaryKeyTableName ()
    {
        return _pkTableName;
    }

    /**
     * The referenced column of this row.
     */
    public String getPrimaryKeyColumnName ()
    {
        return _pkColumnName;
    }

    /**
     * The 1-based position of this column within the key.
     */
    public int getKeySequence ()
    {
        return _keySeq;
    }

    /**
     * The <code>DatabaseMetaData.importedKey*</code> delete rule.
     */
    public int getDeleteRule ()
    {
        return _deleteRule;
    }
}
