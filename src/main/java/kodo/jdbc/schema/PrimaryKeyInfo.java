package kodo.jdbc.schema;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Simple bean to hold <code>TABLE_PRIMARY_KEY</code> metadata about primary
 * keys.
 */
public class PrimaryKeyInfo {

    private String _schemaName;
    private String _tableName;
    private String _columnName;
    private String _primaryKeyName;

    /**
     * Constructor.
     */
    public PrimaryKeyInfo() 
    {
    }

    /**
     * Construct from <code>TABLE_PRIMARY_KEY</code> result row.
     */
    public PrimaryKeyInfo(ResultSet meta)
        throws SQLException {
        // Reads the current row only. A compound key gives one row, and so one instance, per
        // column, all sharing one PK_NAME.
        setSchemaName(meta.getString("TABLE_SCHEM"));
        setTableName(meta.getString("TABLE_NAME"));
        setColumnName(meta.getString("COLUMN_NAME"));
        // The driver may return null for PK_NAME, so the key name can be null.
        setPrimaryKeyName(meta.getString("PK_NAME"));
    }

    /**
     * The name of the containing schema.
     */
    public void setSchemaName(String schemaName) {
        _schemaName = schemaName;
    }

    /**
     * The name of the containing schema.
     */
    public String getSchemaName() {
        return _schemaName;
    }

    /**
     * The name of the table.
     */
    public void setTableName(String tableName) {
        _tableName = tableName;
    }

    /**
     * The name of the table.
     */
    public String getTableName() {
        return _tableName;
    }

    /**
     * The name of the column.
     */
    public void setColumnName(String columnName) {
        _columnName = columnName;
    }

    /**
     * The name of the column.
     */
    public String getColumnName() {
        return _columnName;
    }

    /**
     * The name of the primary key.
     */
    public void setPrimaryKeyName(String primaryKeyName) {
        _primaryKeyName = primaryKeyName;
    }

    /**
     * The name of the primary key.
     */
    public String getPrimaryKeyName() {
        return _primaryKeyName;
    }
}
