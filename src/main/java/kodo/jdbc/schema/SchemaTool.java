package kodo.jdbc.schema;

import com.belridex.conf.Configurations;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.sql.DBDictionary;

import org.apache.commons.logging.Log;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Brings the database schema in line with a wanted schema group, or writes
 * the DDL to a script instead. The wanted group is the schema group set,
 * else the DB schema group set, else the mapping repository's; the
 * database's is the DB schema group when a schema group is set too, else
 * read through {@link SchemaGenerator}. Tables are made first, then primary
 * keys and indexes, then foreign keys; drops run in the reverse order.
 */
public class SchemaTool
{
    private static final Localizer _loc = Localizer.forPackage
        (SchemaTool.class);

    private final JDBCConfiguration _conf;
    private final Log _log;
    private SchemaGroup _group = null;
    private SchemaGroup _db = null;
    private boolean _ignoreErrors = false;
    /**
     * Default true: retain and drop may drop whole tables.
     */
    private boolean _dropTables = true;
    private Writer _writer = null;

    public SchemaTool (JDBCConfiguration conf)
    {
        _conf = conf;
        _log = conf.getLog ("kodo.jdbc.Schema");
    }

    /**
     * The wanted schema; null for the mapping repository's.
     */
    public void setSchemaGroup (SchemaGroup group)
    {
        _group = group;
    }

    /**
     * The schema taken as the database's when a schema group is set, else
     * the schema the database is to have; null to read it.
     */
    public void setDBSchemaGroup (SchemaGroup group)
    {
        _db = group;
    }

    /**
     * Whether to log failed statements and go on.
     */
    public void setIgnoreErrors (boolean ignore)
    {
        _ignoreErrors = ignore;
    }

    /**
     * Whether retain and drop may drop whole tables. Defaults to true.
     */
    public void setDropTables (boolean drop)
    {
        _dropTables = drop;
    }

    /**
     * Write the DDL here, one statement a line, instead of running it.
     */
    public void setScriptWriter (Writer writer)
    {
        _writer = writer;
    }

    /**
     * Create the tables, columns, keys and indexes that the wanted schema
     * has and the database lacks.
     */
    public void add ()
        throws SQLException
    {
        // The wanted group is read before the database group. With only a DB group set, that group
        // is the wanted one and the database is read.
        add (getWanted (), getDB ());
    }

    /**
     * Drop the columns, indexes and foreign keys of the wanted tables that
     * the wanted schema lacks, then {@link #add}.
     */
    public void refresh ()
        throws SQLException
    {
        SchemaGroup want = getWanted ();
        SchemaGroup db = getDB ();
        // Passing false limits the drops to parts of wanted tables; no whole table is dropped
        // here.
        dropUnwanted (want, db, false);
        add (want, db);
    }

    /**
     * Write the full DDL of the database schema set, else of the wanted one,
     * reading nothing from the database.
     */
    public void createDB ()
        throws SQLException
    {
        // An empty group stands for the database, so every table counts as new. Each one gets
        // CREATE TABLE, then its indexes and foreign keys.
        add ((_db != null) ? _db : getWanted (), new SchemaGroup ());
    }

    /**
     * Drop what the database has and the wanted schema lacks; whole tables
     * only when dropping tables.
     */
    public void retain ()
        throws SQLException
    {
        dropUnwanted (getWanted (), getDB (), true);
    }

    /**
     * Drop the components of the wanted schema found in the database.
     */
    public void drop ()
        throws SQLException
    {
        SchemaGroup want = getWanted ();
        SchemaGroup db = getDB ();
        Table[] tables = tables (want);
        Collection dropped = new HashSet ();
        // Whole tables are collected first so that foreign keys into them, from any database
        // table, go before anything else.
        for (int i = 0; _dropTables && i < tables.length; i++)
            if (findTable (db, tables[i]) != null)
                dropped.add (findTable (db, tables[i]));

        dropForeignKeys (db, dropped);
        Table dt;
        ForeignKey fk;
        Index idx;
        Column col;
        for (int i = 0; i < tables.length; i++)
        {
            dt = findTable (db, tables[i]);
            ForeignKey[] fks = tables[i].getForeignKeys ();
            // Tables about to be dropped whole skip the per-component drops.
            for (int j = 0; dt != null && !dropped.contains (dt)
                && j < fks.length; j++)
                if ((fk = findForeignKey (dt, fks[j])) != null)
                    executeSQL (dict ().getDropForeignKeySQL (fk));
        }
        for (int i = 0; i < tables.length; i++)
        {
            dt = findTable (db, tables[i]);
            Index[] idxs = tables[i].getIndexes ();
            for (int j = 0; dt != null && !dropped.contains (dt)
                && j < idxs.length; j++)
                if ((idx = findIndex (dt, idxs[j])) != null)
                    executeSQL (dict ().getDropIndexSQL (idx));
        }
        for (int i = 0; i < tables.length; i++)
        {
            // a table keeps at least one column
            dt = findTable (db, tables[i]);
            Column[] cols = tables[i].getColumns ();
            // left is decremented only when a drop succeeds. Example: a database table of 3
            // columns whose 3 columns are all wanted gone loses 2 and keeps 1.
            int left = (dt == null) ? 0 : dt.getColumns ().length;
            for (int j = 0; dt != null && !dropped.contains (dt) && left > 1
                && j < cols.length; j++)
                if ((col = dt.getColumn (cols[j].getName ())) != null
                    && executeSQL (dict ().getDropColumnSQL (col)))
                    left--;
        }
        // Tables go last, after every foreign key into them.
        dropTables (dropped);
    }

    /**
     * Create the given table and its indexes.
     *
     * @return whether the table was made
     */
    public boolean createTable (Table table)
        throws SQLException
    {
        // Indexes are made only if the table was; logical indexes are never created.
        if (!executeSQL (dict ().getCreateTableSQL (table)))
            return false;
        Index[] idxs = table.getIndexes ();
        for (int i = 0; i < idxs.length; i++)
            if (!idxs[i].isLogical ())
                executeSQL (dict ().getCreateIndexSQL (idxs[i]));
        return true;
    }

    /**
     * Drop the given table.
     */
    public void dropTable (Table table)
        throws SQLException
    {
        executeSQL (dict ().getDropTableSQL (table));
    }

    private DBDictionary dict ()
    {
        return _conf.getDBDictionaryInstance ();
    }

    private SchemaGroup getWanted ()
    {
        if (_group != null)
            return _group;
        if (_db != null)
            return _db;
        return _conf.getMappingRepository ().getSchemaGroup ();
    }

    private SchemaGroup getDB ()
        throws SQLException
    {
        // Only when both groups are set is _db taken as the database; otherwise the database is
        // read afresh on each call.
        if (_db != null && _group != null)
            return _db;
        SchemaGenerator gen = new SchemaGenerator (_conf);
        gen.generateSchemas ();
        return gen.getSchemaGroup ();
    }

    /**
     * Create what <code>want</code> has and <code>db</code> lacks.
     */
    private void add (SchemaGroup want, SchemaGroup db)
        throws SQLException
    {
        Table[] tables = tables (want);
        // dts holds the matching database table for each wanted table; null marks a table created
        // in the first pass, whose indexes and keys all count as missing.
        Table[] dts = new Table[tables.length];
        for (int i = 0; i < tables.length; i++)
        {
            dts[i] = findTable (db, tables[i]);
            if (dts[i] == null)
            {
                executeSQL (dict ().getCreateTableSQL (tables[i]));
                continue;
            }
            Column[] cols = tables[i].getColumns ();
            for (int j = 0; j < cols.length; j++)
                if (dts[i].getColumn (cols[j].getName ()) == null)
                    executeSQL (dict ().getAddColumnSQL (cols[j]));
            PrimaryKey pk = tables[i].getPrimaryKey ();
            // A primary key is added only when the database table has none; an existing key over
            // other columns stays.
            if (pk != null && !pk.isLogical () && pk.getColumns ().length > 0
                && dts[i].getPrimaryKey () == null)
                executeSQL (dict ().getAddPrimaryKeySQL (pk));
        }
        // Indexes come after all tables and columns exist, and foreign keys after all indexes, so
        // keys can join across tables made in this run.
        for (int i = 0; i < tables.length; i++)
        {
            Index[] idxs = tables[i].getIndexes ();
            for (int j = 0; j < idxs.length; j++)
                if (!idxs[j].isLogical () && (dts[i] == null
                    || findIndex (dts[i], idxs[j]) == null))
                    executeSQL (dict ().getCreateIndexSQL (idxs[j]));
        }
        for (int i = 0; i < tables.length; i++)
        {
            ForeignKey[] fks = tables[i].getForeignKeys ();
            for (int j = 0; j < fks.length; j++)
                if (!fks[j].isLogical () && dict ().supportsForeignKey (fks[j])
                    && (dts[i] == null || findForeignKey (dts[i], fks[j])
                    == null))
                    executeSQL (dict ().getAddForeignKeySQL (fks[j]));
        }
    }

    /**
     * Drop the components of <code>db</code> that <code>want</code> lacks,
     * in the wanted tables only, or in all tables of <code>db</code>,
     * dropping whole tables when dropping tables.
     */
    private void dropUnwanted (SchemaGroup want, SchemaGroup db, boolean all)
        throws SQLException
    {
        List pairs = new ArrayList ();
        Collection dropped = new HashSet ();
        // With all, database tables are walked and looked up in the wanted group; without it, the
        // reverse. Either way pair[0] is the wanted table and pair[1] the database table.
        Table[] tables = tables (all ? db : want);
        Table t;
        for (int i = 0; i < tables.length; i++)
        {
            t = findTable (all ? want : db, tables[i]);
            if (all && t == null && _dropTables)
                dropped.add (tables[i]);
            else if (t != null)
                pairs.add (all ? new Table[]{ t, tables[i] }
                    : new Table[]{ tables[i], t });
        }

        dropForeignKeys (db, dropped);
        Table[] pair;
        for (int i = 0; i < pairs.size (); i++)
        {
            pair = (Table[]) pairs.get (i);
            ForeignKey[] fks = pair[1].getForeignKeys ();
            for (int j = 0; j < fks.length; j++)
                if (!dropped.contains (fks[j].getPrimaryKeyTable ())
                    && findForeignKey (pair[0], fks[j]) == null)
                    executeSQL (dict ().getDropForeignKeySQL (fks[j]));
        }
        for (int i = 0; i < pairs.size (); i++)
        {
            pair = (Table[]) pairs.get (i);
            Index[] idxs = pair[1].getIndexes ();
            for (int j = 0; j < idxs.length; j++)
                if (findIndex (pair[0], idxs[j]) == null
                    && !isBacking (pair[1], idxs[j]))
                    executeSQL (dict ().getDropIndexSQL (idxs[j]));
        }
        for (int i = 0; i < pairs.size (); i++)
        {
            pair = (Table[]) pairs.get (i);
            Column[] cols = pair[1].getColumns ();
            for (int j = 0; j < cols.length; j++)
                if (pair[0].getColumn (cols[j].getName ()) == null)
                    executeSQL (dict ().getDropColumnSQL (cols[j]));
        }
        dropTables (dropped);
    }

    /**
     * Drop the foreign keys of <code>db</code> into the given tables.
     */
    private void dropForeignKeys (SchemaGroup db, Collection dropped)
        throws SQLException
    {
        // With nothing to drop, the database tables are not scanned.
        if (dropped.isEmpty ())
            return;
        Table[] tables = tables (db);
        for (int i = 0; i < tables.length; i++)
        {
            ForeignKey[] fks = tables[i].getForeignKeys ();
            for (int j = 0; j < fks.length; j++)
                if (dropped.contains (fks[j].getPrimaryKeyTable ()))
                    executeSQL (dict ().getDropForeignKeySQL (fks[j]));
        }
    }

    private void dropTables (Collection dropped)
        throws SQLException
    {
        // HashSet order, so tables drop in no set order. Keys between them were dropped
        // beforehand.
        Table[] tables = (Table[]) dropped.toArray (new Table[0]);
        for (int i = 0; i < tables.length; i++)
            dropTable (tables[i]);
    }

    /**
     * Whether the index backs the primary key or a foreign key, so that the
     * database keeps it itself.
     */
    private static boolean isBacking (Table table, Index idx)
    {
        PrimaryKey pk = table.getPrimaryKey ();
        if (pk != null && namesMatch (pk.getColumns (), idx.getColumns ()))
            return true;
        ForeignKey[] fks = table.getForeignKeys ();
        for (int i = 0; i < fks.length; i++)
            if (namesMatch (fks[i].getColumns (), idx.getColumns ()))
                return true;
        return false;
    }

    /**
     * Run the given statements, or write them to the script.
     *
     * @return false if there was nothing to run or a statement failed
     */
    private boolean executeSQL (String[] sql)
        throws SQLException
    {
        // Null or empty SQL counts as failure, so createTable then reports the table as not made.
        if (sql == null || sql.length == 0)
            return false;
        // In script mode nothing runs and every call reports success. Each call is flushed so that
        // earlier lines are kept if a later call throws.
        if (_writer != null)
        {
            try
            {
                for (int i = 0; i < sql.length; i++)
                    _writer.write (sql[i] + ";" + System.getProperty
                        ("line.separator"));
                _writer.flush ();
            }
            catch (IOException ioe)
            {
                throw new SQLException (ioe.toString ());
            }
            return true;
        }

        boolean ok = true;
        // Each call takes its own connection with auto-commit, so statements already run stay
        // applied if a later one throws; the connection is closed in any case.
        Connection conn = _conf.getDataSource2 (null).getConnection ();
        try
        {
            conn.setAutoCommit (true);
            for (int i = 0; i < sql.length; i++)
            {
                if (_log.isTraceEnabled ())
                    _log.trace (sql[i]);
                Statement stmnt = conn.createStatement ();
                try
                {
                    stmnt.executeUpdate (sql[i]);
                }
                catch (SQLException se)
                {
                    // Without ignoreErrors the first failure ends the call and the statements
                    // after it do not run.
                    if (!_ignoreErrors)
                        throw se;
                    ok = false;
                    if (_log.isWarnEnabled ())
                        _log.warn (_loc.get ("sql-error", sql[i],
                            se.getMessage ()));
                }
                finally
                {
                    stmnt.close ();
                }
            }
        }
        finally
        {
            conn.close ();
        }
        return ok;
    }

    /**
     * All tables of the given group.
     */
    static Table[] tables (SchemaGroup group)
    {
        List list = new ArrayList ();
        Schema[] schemas = group.getSchemas ();
        for (int i = 0; i < schemas.length; i++)
        {
            Table[] tables = schemas[i].getTables ();
            for (int j = 0; j < tables.length; j++)
                list.add (tables[j]);
        }
        return (Table[]) list.toArray (new Table[list.size ()]);
    }

    /**
     * The table of <code>group</code> named as <code>table</code>. A table
     * in no schema, or in one the group lacks, matches by name in any schema
     * of the group.
     */
    private static Table findTable (SchemaGroup group, Table table)
    {
        // A schema name is looked up case-blind. A table of a null-named schema, or of one the
        // group lacks, is searched in every schema, and the first hit is returned.
        String name = table.getSchema ().getName ();
        Schema schema = (name == null) ? null : group.getSchema (name);
        if (schema != null)
            return schema.getTable (table.getName ());
        Schema[] schemas = group.getSchemas ();
        Table found;
        for (int i = 0; i < schemas.length; i++)
            if ((found = schemas[i].getTable (table.getName ())) != null)
                return found;
        return null;
    }

    /**
     * The index of <code>table</code> over the columns of <code>idx</code>,
     * of the same uniqueness.
     */
    private static Index findIndex (Table table, Index idx)
    {
        Index[] idxs = table.getIndexes ();
        for (int i = 0; i < idxs.length; i++)
            if (namesMatch (idxs[i].getColumns (), idx.getColumns ())
                && idxs[i].isUnique () == idx.isUnique ())
                return idxs[i];
        return null;
    }

    /**
     * The foreign key of <code>table</code> joining the columns of
     * <code>fk</code> to the same table and columns, with the same delete
     * action unless either key is logical.
     */
    private static ForeignKey findForeignKey (Table table, ForeignKey fk)
    {
        ForeignKey[] fks = table.getForeignKeys ();
        Table pk;
        for (int i = 0; i < fks.length; i++)
        {
            pk = fks[i].getPrimaryKeyTable ();
            // Table names compare case-blind; the primary key table's schema is not compared.
            if (pk != null && fk.getPrimaryKeyTable () != null
                && pk.getName ().equalsIgnoreCase
                (fk.getPrimaryKeyTable ().getName ())
                && namesMatch (fks[i].getColumns (), fk.getColumns ())
                && namesMatch (fks[i].getPrimaryKeyColumns (),
                fk.getPrimaryKeyColumns ())
                && (fks[i].getDeleteAction () == fk.getDeleteAction ()
                || fks[i].isLogical () || fk.isLogical ()))
                return fks[i];
        }
        return null;
    }

    /**
     * Whether the two arrays hold columns of the same names, in order.
     */
    static boolean namesMatch (Column[] a, Column[] b)
    {
        // Empty arrays never match, so a key or index with no columns is never found or counted as
        // backing.
        if (a.length != b.length || a.length == 0)
            return false;
        for (int i = 0; i < a.length; i++)
            if (!a[i].getName ().equalsIgnoreCase (b[i].getName ()))
                return false;
        return true;
    }

    /**
     * Run the tool: <code>-action add|refresh|retain|drop|createDB</code>
     * (default refresh), <code>-file &lt;script&gt;</code> to write the DDL
     * instead, <code>-ignoreErrors</code>, <code>-dropTables</code>, then
     * schema XML files (none: the mappings' schema).
     */
    public static void main (String[] args)
        throws IOException, SQLException
    {
        Options opts = new Options ();
        args = opts.setFromCmdLine (args);
        if (opts.containsKey ("help") || opts.containsKey ("-help"))
        {
            System.out.println (_loc.get ("schema-tool-usage"));
            return;
        }
        String action = opts.removeProperty ("action", "a", "refresh");
        String file = opts.removeProperty ("file", "f", null);
        boolean ignore = opts.removeBooleanProperty ("ignoreErrors", "i",
            false);
        boolean dropTables = opts.removeBooleanProperty ("dropTables", "dt",
            true);

        JDBCConfiguration conf = new JDBCConfigurationImpl ();
        Writer out = null;
        try
        {
            Configurations.populateConfiguration (conf, opts);
            // "stdout" writes to the console. Only a FileWriter is closed later, so System.out
            // stays open.
            if ("stdout".equals (file))
                out = new PrintWriter (System.out);
            else if (file != null)
                out = new FileWriter (file);
            if (!run (conf, args, action, ignore, dropTables, out))
                System.err.println (_loc.get ("schema-tool-usage"));
        }
        finally
        {
            if (out != null)
                out.flush ();
            if (out instanceof FileWriter)
                out.close ();
            conf.close ();
        }
    }

    /**
     * Run the given action against the schema of the given XML files, or
     * of the mappings when none.
     *
     * @param script where to write the DDL, or null to run it
     * @return false for an unknown action
     */
    public static boolean run (JDBCConfiguration conf, String[] args,
        String action, boolean ignoreErrors, boolean dropTables,
        Writer script)
        throws IOException, SQLException
    {
        SchemaTool tool = new SchemaTool (conf);
        tool.setIgnoreErrors (ignoreErrors);
        tool.setDropTables (dropTables);
        tool.setScriptWriter (script);
        if (args != null && args.length > 0)
        {
            // All files are parsed into one group; with no files the tool falls back to the
            // mappings' schema.
            XMLSchemaParser parser = new XMLSchemaParser (conf);
            for (int i = 0; i < args.length; i++)
                parser.parse (Configurations.getFile (args[i], null));
            tool.setSchemaGroup (parser.getSchemaGroup ());
        }

        if ("add".equals (action))
            tool.add ();
        else if ("refresh".equals (action))
            tool.refresh ();
        else if ("createDB".equals (action))
            tool.createDB ();
        else if ("retain".equals (action))
            tool.retain ();
        else if ("drop".equals (action))
            tool.drop ();
        else
            return false;
        return true;
    }
}
