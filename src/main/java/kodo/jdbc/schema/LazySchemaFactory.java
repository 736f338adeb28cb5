package kodo.jdbc.schema;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.sql.SQLException;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.sql.SQLExceptions;

/**
 * The default schema factory: a schema group that reads each table, with
 * its primary key, indexes and foreign keys, from the database when it is
 * first looked up. A table asked for by its bare name goes into the default
 * schema.
 */
public class LazySchemaFactory
    extends SchemaGroup
    implements SchemaFactory, Configurable
{
    private JDBCConfiguration _conf = null;

    public void setConfiguration (Configuration conf)
    {
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration ()
    {
    }

    public void endConfiguration ()
    {
    }

    public SchemaGroup readSchema ()
    {
        return this;
    }

    /**
     * Nothing to store: the database is the schema.
     */
    public void storeSchema (SchemaGroup schema)
    {
    }

    public synchronized Table findTable (String name)
    {
        Table table = super.findTable (name);
        // A table already read, a null name or no configuration returns at once. Without
        // configuration nothing can be read, so null comes back.
        if (table != null || name == null || _conf == null)
            return table;

        int dot = name.indexOf ('.');
        // "s.t" reads t into schema s. With no dot, substring (dot + 1) is the whole name and t
        // goes into the default schema.
        String schemaName = (dot == -1) ? null : name.substring (0, dot);
        SchemaGenerator gen = new SchemaGenerator (_conf);
        // The generator resolves foreign keys through this group's findTable, which may in turn
        // read those tables. The lock is reentrant, so that recursion works.
        gen.setSchemaGroup (this);
        try
        {
            gen.generate (schemaName, name.substring (dot + 1),
                addSchema (schemaName));
        }
        catch (SQLException se)
        {
            throw SQLExceptions.getFatalDataStore (se);
        }
        // Looked up again after reading; still null if the database has no such table.
        return super.findTable (name);
    }
}
