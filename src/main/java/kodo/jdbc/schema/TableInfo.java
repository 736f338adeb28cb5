package kodo.jdbc.schema;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Simple bean to hold a <code>DatabaseMetaData.getTables</code> row.
 */
public class TableInfo
{
    private String _schemaName;
    private String _tableName;
    private String _type;

    /**
     * Read the current row of a <code>getTables</code> result.
     */
    public TableInfo (ResultSet meta)
        throws SQLException
    {
        // Reads the row the cursor is on without moving it, so the caller must already have called
        // next. The labels are the column names that getTables defines.
        _schemaName = meta.getString ("TABLE_SCHEM");
        _tableName = meta.getString ("TABLE_NAME");
        _type = meta.getString ("TABLE_TYPE");
    }

    /**
     * The name of the containing schema.
     */
    public String getSchemaName ()
    {
        return _schemaName;
    }

    /**
     * The name of the table.
     */
    public String getTableName ()
    {
        return _tableName;
    }

    /**
     * The table type, such as <code>TABLE</code>.
     */
    public String getType ()
    {
        return _type;
    }
}
