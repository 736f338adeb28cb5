package kodo.jdbc.schema;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Simple bean to hold <code>TABLE_INDEX</code> metadata about an index.
 *
 */
public class IndexInfo {

    private String _schemaName;
    private String _tableName;
    private String _indexName;
    private String _columnName;
    private boolean _unique;

    /**
     * Constructor.
     */
    public IndexInfo() {
    }

    /**
     * Construct from <code>TABLE_INDEX</code> result row.
     */
    public IndexInfo(ResultSet meta)
        throws SQLException {
        // Reads the current row only, so the caller positions the cursor. Each row covers one
        // column of an index, so a multi-column index yields one instance per column. Missing
        // values such as TABLE_SCHEM come back as null.
        setSchemaName(meta.getString("TABLE_SCHEM"));
        setTableName(meta.getString("TABLE_NAME"));
        setIndexName(meta.getString("INDEX_NAME"));
        setColumnName(meta.getString("COLUMN_NAME"));
        // getBoolean returns false for SQL NULL, so a row with a null NON_UNIQUE is recorded as
        // unique.
        setUnique(!meta.getBoolean("NON_UNIQUE"));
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
     * The name of the index.
     */
    public void setIndexName(String indexName) {
        _indexName = indexName;
    }

    /**
     * The name of the index.
     */
    public String getIndexName() {
        return _indexName;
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
     * True if the index is unique, false if not.
     */
    public void setUnique(boolean unique) {
        _unique = unique;
    }

    /**
     * True if the index is unique, false if not.
     */
    public boolean getUnique() {
        return _unique;
    }
}
