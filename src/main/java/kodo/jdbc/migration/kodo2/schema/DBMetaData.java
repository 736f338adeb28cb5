package kodo.jdbc.migration.kodo2.schema;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

/**
 * A snapshot of the facts of a database that pick its dictionary.
 */
public class DBMetaData
{
    public final String productName;
    public final String url;

    public DBMetaData (DatabaseMetaData meta)
        throws SQLException
    {
        // Read once when made; the dictionary factory searches both.
        productName = meta.getDatabaseProductName ();
        url = meta.getURL ();
    }
}
