package kodo.jdbc.meta;

import com.belridex.conf.Configurations;
import com.belridex.meta.ClassArgParser;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.DynamicSchemaFactory;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGenerator;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SchemaTool;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.SQLExceptions;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOEntityResolver;
import kodo.meta.JDOMetaDataParser;
import kodo.meta.JDOMetaDataRepository;

import org.apache.commons.logging.Log;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Forward-mapping tool: maps persistent classes to the schema, stores
 * their mapping info through the configured mapping factory (or writes it
 * as XML) and brings the schema in line with the chosen schema action.
 */
public class MappingTool
{
    /**
     * Messages for the log, the usage text and errors are looked up in this package's localized
     * resources.
     */
    private static final Localizer _loc = Localizer.forPackage
        (MappingTool.class);

    /**
     * run accepts only these actions; any action it lets through that the loop does not name is
     * treated as validate.
     */
    private static final String[] ACTIONS = { "refresh", "buildSchema",
        "drop", "validate", "import", "export" };
    /**
     * run checks a non-null schema action against this list, but setSchemaAction does not, so
     * recordMappings throws on an unknown one.
     */
    private static final String[] SCHEMA_ACTIONS = { "add", "refresh",
        "retain", "drop", "build", "none" };

    private final JDBCConfiguration _conf;
    private final Log _log;
    private MappingRepository _repos = null;
    private SchemaGroup _db = null;
    private String _schemaAction = "refresh";
    private boolean _readSchema = false;
    private boolean _pks = true;
    private boolean _fks = true;
    private boolean _indexes = true;
    private boolean _ignoreErrors = false;
    private boolean _dropTables = false;
    private boolean _dropUnused = true;
    private Writer _schemaWriter = null;
    private Writer _mappingWriter = null;

    // work since the last record
    private boolean _store = false;
    private boolean _schema = false;
    /**
     * Metadata of the classes to drop, and the mappings that could still be loaded for them; the
     * second list may be shorter.
     */
    private final List _drop = new ArrayList ();
    private final List _dropMappings = new ArrayList ();
    /**
     * Mappings whose schema components were already referenced, so that across several records
     * each mapping adds its references only once.
     */
    private final Set _refd = new HashSet ();

    public MappingTool (JDBCConfiguration conf)
    {
        _conf = conf;
        _log = conf.getLog ("kodo.Tool");
    }

    /**
     * The repository the tool maps into; its provider follows the
     * action last run.
     */
    public MappingRepository getRepository ()
    {
        // Created on first use with a dynamic provider; the actions swap the provider before
        // mapping.
        if (_repos == null)
        {
            _repos = new MappingRepository (_conf);
            _repos.setMappingProvider (new DynamicMappingProvider ());
        }
        return _repos;
    }

    /**
     * The repository's schema group, read in full from the database
     * first when readSchema is set.
     */
    public SchemaGroup getSchemaGroup ()
    {
        MappingRepository repos = getRepository ();
        // The database is read only once. _db keeps the full copy for the schema tool to compare
        // against. The repository gets a clone with the read flags applied, so stripping it never
        // changes _db.
        if (_readSchema && _db == null)
        {
            try
            {
                _db = readDB ();
            }
            catch (SQLException se)
            {
                // A SQLException is rethrown as an unchecked fatal data store exception.
                throw SQLExceptions.getFatalDataStore (se);
            }
            repos.setSchemaGroup ((SchemaGroup) _db.clone ());
            strip (repos.getSchemaGroup ());
        }
        return repos.getSchemaGroup ();
    }

    /**
     * The database's schema, read in full.
     */
    private SchemaGroup readDB ()
        throws SQLException
    {
        SchemaGenerator gen = new SchemaGenerator (_conf);
        gen.generateSchemas ();
        return gen.getSchemaGroup ();
    }

    /**
     * Drop the components that the read flags leave out.
     */
    private void strip (SchemaGroup group)
    {
        Schema[] schemas = group.getSchemas ();
        for (int s = 0; s < schemas.length; s++)
        {
            Table[] tables = schemas[s].getTables ();
            for (int i = 0; i < tables.length; i++)
                strip (tables[i]);
        }
    }

    private void strip (Table table)
    {
        // Each flag that is off removes that kind of component from every table of the group.
        if (!_fks)
        {
            ForeignKey[] fks = table.getForeignKeys ();
            for (int i = 0; i < fks.length; i++)
                table.removeForeignKey (fks[i]);
        }
        if (!_indexes)
        {
            Index[] idxs = table.getIndexes ();
            for (int i = 0; i < idxs.length; i++)
                table.removeIndex (idxs[i]);
        }
        if (!_pks)
            table.removePrimaryKey ();
    }

    /**
     * add, refresh, retain, drop, build (a new schema of only the mapped
     * tables) or none.
     */
    public void setSchemaAction (String action)
    {
        _schemaAction = action;
    }

    /**
     * Write the schema changes as SQL here instead of running them.
     */
    public void setSchemaWriter (Writer writer)
    {
        _schemaWriter = writer;
    }

    /**
     * Write the mapping info as XML here instead of storing it.
     */
    public void setMappingWriter (Writer writer)
    {
        _mappingWriter = writer;
    }

    /**
     * Whether to read the whole schema from the database first.
     */
    public void setReadSchema (boolean read)
    {
        _readSchema = read;
    }

    /**
     * Whether primary keys are read with the schema.
     */
    public void setPrimaryKeys (boolean pks)
    {
        _pks = pks;
    }

    /**
     * Whether foreign keys are read with the schema.
     */
    public void setForeignKeys (boolean fks)
    {
        _fks = fks;
    }

    /**
     * Whether indexes are read with the schema.
     */
    public void setIndexes (boolean indexes)
    {
        _indexes = indexes;
    }

    public void setIgnoreErrors (boolean ignore)
    {
        _ignoreErrors = ignore;
    }

    public void setDropTables (boolean drop)
    {
        _dropTables = drop;
    }

    /**
     * Whether the columns and foreign keys of mapped tables that no
     * mapping uses are dropped; at schema action none, whether a drop
     * takes the tables only it used out of the schema group.
     */
    public void setDropUnusedComponents (boolean drop)
    {
        _dropUnused = drop;
    }

    /**
     * Map the class, keeping its mapping info where it still fits.
     */
    public void refresh (Class cls)
    {
        map (cls, new DynamicMappingProvider ());
        _store = true;
    }

    /**
     * Build the schema components that the class's mapping info names, in
     * a new group of only those.
     */
    public void buildSchema (Class cls)
    {
        // The build group is put in only once, so every class built in one run gathers into the
        // same group; this replaces any schema read before.
        if (!(getSchemaGroup () instanceof BuildGroup))
        {
            BuildGroup group = new BuildGroup ();
            group.setConfiguration (_conf);
            getRepository ().setSchemaGroup (group);
        }
        map (cls, new RuntimeMappingProvider (true, false));
        // The mapping is fetched again after map so its tables can get the indexes a new mapping
        // would get.
        index (getRepository ().getMapping (cls, null, true));
    }

    /**
     * Check that the class's mapping info fits the schema; throws if not.
     */
    public void validate (Class cls)
    {
        // Called for its side effect: the schema is read first when readSchema is set.
        getSchemaGroup ();
        getRepository ().setMappingProvider (new RuntimeMappingProvider ());
        getRepository ().getMapping (cls, null, true);
    }

    /**
     * Drop the class's mapping info and the tables only it uses: by the
     * schema action, or at action none from the schema group when unused
     * components are dropped.
     */
    public void drop (Class cls)
    {
        MappingRepository repos = getRepository ();
        getSchemaGroup ();
        // The metadata is queued before the mapping is tried, so the factory drops the stored
        // mapping info even when the mapping no longer loads.
        ClassMetaData meta = repos.getDelegate ().getMetaData (cls, null,
            true);
        _drop.add (meta);
        repos.setMappingProvider (new RuntimeMappingProvider (false, false));
        try
        {
            _dropMappings.add (repos.getMapping (meta, true));
        }
        catch (RuntimeException re)
        {
            _log.warn (_loc.get ("maptool-no-drop", cls, re.getMessage ()));
        }
    }

    private void map (Class cls, MappingProvider provider)
    {
        getSchemaGroup ();
        getRepository ().setMappingProvider (provider);
        _log.info (_loc.get ("maptool-map", cls));
        getRepository ().getMapping (cls, null, true);
        _schema = true;
    }

    /**
     * Store the mapping info and apply the schema action for the work
     * done since the last record.
     */
    public void record () throws IOException
    {
        try
        {
            // Drops are recorded before stores, and the finally block clears all pending work so a
            // later record never repeats it.
            if (!_drop.isEmpty ())
                recordDrop ();
            if (_store || _schema)
                recordMappings ();
        }
        catch (SQLException se)
        {
            throw SQLExceptions.getFatalDataStore (se);
        }
        finally
        {
            _drop.clear ();
            _dropMappings.clear ();
            _store = false;
            _schema = false;
        }
    }

    private void recordDrop () throws SQLException
    {
        ClassMetaData[] metas = (ClassMetaData[]) _drop.toArray
            (new ClassMetaData[_drop.size ()]);
        _conf.getMappingFactoryInstance ().dropMappings (metas);
        boolean none = "none".equals (_schemaAction);
        // Nothing more to do at action none without dropping unused components, or when no dropped
        // class had a loadable mapping.
        if ((none && !_dropUnused) || _dropMappings.isEmpty ())
            return;

        // drop the tables that no other loaded mapping uses, by name: the
        // mappings of two schema builds hold tables of two groups
        Set dropped = new HashSet ();
        for (Iterator itr = _dropMappings.iterator (); itr.hasNext ();)
            tables ((ClassMapping) itr.next (), dropped);
        // Tables of the mappings that stay loaded; a dropped table whose full name is among these
        // is kept.
        Set kept = new HashSet ();
        ClassMapping[] mappings = getRepository ().getMappings ();
        for (int i = 0; i < mappings.length; i++)
            if (!_dropMappings.contains (mappings[i]))
                tables (mappings[i], kept);
        Set names = new HashSet ();
        for (Iterator itr = kept.iterator (); itr.hasNext ();)
            names.add (((Table) itr.next ()).getFullName ());
        for (Iterator itr = dropped.iterator (); itr.hasNext ();)
            if (names.contains (((Table) itr.next ()).getFullName ()))
                itr.remove ();
        if (dropped.isEmpty ())
            return;
        if (none)
        {
            // only the schema group loses them, found by name: a mapping
            // may hold the tables a schema build made
            for (Iterator itr = dropped.iterator (); itr.hasNext ();)
            {
                Table table = getSchemaGroup ().findTable (((Table) itr.
                    next ()).getFullName ());
                if (table != null)
                    table.getSchema ().removeTable (table);
            }
            return;
        }

        // Drop tables is forced on here, whatever setDropTables chose.
        SchemaTool tool = newSchemaTool ();
        tool.setSchemaGroup (buildGroup (dropped));
        tool.setDropTables (true);
        tool.drop ();
    }

    private void recordMappings () throws SQLException, IOException
    {
        MappingRepository repos = getRepository ();
        ClassMapping[] mappings = repos.getMappings ();
        Set tables = new HashSet ();
        for (int i = 0; i < mappings.length; i++)
        {
            // Set.add is true only the first time, so ref runs once for each mapping.
            if (_refd.add (mappings[i]))
                ref (mappings[i]);
            tables (mappings[i], tables);
        }

        if (_store)
        {
            // Starts from the repository's existing mapping infos, then adds the info of every
            // loaded mapping.
            MappingInfoRepository infos = new MappingInfoRepository (_conf);
            infos.addMappingInfos (repos.getMappingInfoRepository ());
            for (int i = 0; i < mappings.length; i++)
                infos.addMappingInfo (mappings[i]);
            if (_mappingWriter != null)
            {
                XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer
                    (_conf);
                ser.setRepository (infos);
                ser.serialize (_mappingWriter, true);
            }
            else
                _conf.getMappingFactoryInstance ().storeMappings (infos,
                    repos.getDelegate ());
        }

        // At action none, or with no mapped tables, mappings are stored but the schema is left
        // alone.
        if ("none".equals (_schemaAction) || tables.isEmpty ())
            return;
        // Pruning uses the reference counts that ref set up, so it must follow the loop above.
        if (_dropUnused)
            for (Iterator itr = tables.iterator (); itr.hasNext ();)
                prune ((Table) itr.next ());
        SchemaGroup db = _db;
        // The drop action neither reads the database nor adds sequence tables.
        if (!"drop".equals (_schemaAction))
        {
            // The build action never reads the database; every other action reads it now unless
            // readSchema already did.
            if (db == null && !"build".equals (_schemaAction))
                db = readDB ();
            sequenceTables (mappings, tables, db);
        }

        SchemaTool tool = newSchemaTool ();
        tool.setSchemaGroup (buildGroup (tables));
        if ("build".equals (_schemaAction))
        {
            // Building compares against no database schema, so createDB creates every table of the
            // group.
            tool.setDBSchemaGroup (null);
            tool.createDB ();
            return;
        }
        tool.setDBSchemaGroup (db);
        if ("add".equals (_schemaAction))
            tool.add ();
        else if ("refresh".equals (_schemaAction))
            tool.refresh ();
        else if ("retain".equals (_schemaAction))
            tool.retain ();
        else if ("drop".equals (_schemaAction))
            tool.drop ();
        else
            throw new IllegalArgumentException (_loc.get
                ("maptool-bad-schema-action", _schemaAction));
    }

    /**
     * Passes on the tool's flags and script writer, and the database schema when one was read.
     */
    private SchemaTool newSchemaTool ()
    {
        SchemaTool tool = new SchemaTool (_conf);
        tool.setIgnoreErrors (_ignoreErrors);
        tool.setDropTables (_dropTables);
        tool.setScriptWriter (_schemaWriter);
        if (_db != null)
            tool.setDBSchemaGroup (_db);
        return tool;
    }

    /**
     * A new group holding copies of the given tables, with the foreign
     * keys among them.
     */
    private static SchemaGroup buildGroup (Collection tables)
    {
        // Tables are copied into schemas of the same name in a new group; copying must finish
        // before foreign keys are rebuilt, since they point at the copies.
        SchemaGroup group = new SchemaGroup ();
        Map copies = new HashMap ();
        for (Iterator itr = tables.iterator (); itr.hasNext ();)
        {
            Table table = (Table) itr.next ();
            String name = table.getSchema ().getName ();
            Schema schema = group.getSchema (name);
            if (schema == null)
                schema = group.addSchema (name);
            copies.put (table, schema.importTable (table));
        }
        for (Iterator itr = copies.entrySet ().iterator (); itr.hasNext ();)
        {
            Map.Entry entry = (Map.Entry) itr.next ();
            Table orig = (Table) entry.getKey ();
            Table copy = (Table) entry.getValue ();
            // The copied foreign keys are dropped and rebuilt against the copies. A key whose
            // target table is not in the set is left out.
            ForeignKey[] fks = copy.getForeignKeys ();
            for (int i = 0; i < fks.length; i++)
                copy.removeForeignKey (fks[i]);
            fks = orig.getForeignKeys ();
            for (int i = 0; i < fks.length; i++)
            {
                Table to = (Table) copies.get (fks[i].getPrimaryKeyTable ());
                if (to == null)
                    continue;
                ForeignKey fk = copy.addForeignKey (fks[i].getName ());
                fk.setDeleteAction (fks[i].getDeleteAction ());
                fk.setDeferred (fks[i].isDeferred ());
                Column[] cols = fks[i].getColumns ();
                Column[] pks = fks[i].getPrimaryKeyColumns ();
                // Local and primary key columns are matched by position and found in the copies by
                // name.
                for (int j = 0; j < cols.length; j++)
                    fk.join (copy.getColumn (cols[j].getName ()),
                        to.getColumn (pks[j].getName ()));
                Column[] consts = fks[i].getConstantPrimaryKeyColumns ();
                for (int j = 0; j < consts.length; j++)
                    fk.joinConstant (fks[i].getConstant (consts[j]),
                        to.getColumn (consts[j].getName ()));
            }
        }
        return group;
    }

    /**
     * Add the tables the sequence factory needs for the mappings to the
     * set, as the given database schema has them, if any.
     */
    private void sequenceTables (ClassMapping[] mappings, Set tables,
        SchemaGroup db)
    {
        SchemaGroup group = new SchemaGroup ();
        for (int i = 0; i < mappings.length; i++)
            _conf.getSequenceFactoryInstance ().addSchema (mappings[i], group);
        Table[] seqs = group.getTables ();
        for (int i = 0; i < seqs.length; i++)
        {
            // A sequence table that already exists in the database is used as it is there, rather
            // than as the factory defines it.
            Table table = (db == null) ? null
                : db.findTable (seqs[i].getFullName ());
            add (tables, (table == null) ? seqs[i] : table);
        }
    }

    /**
     * Index the class indicator's column and the foreign key columns of
     * the mapping's tables, as a new mapping does.
     */
    private static void index (ClassMapping mapping)
    {
        // The column of a column class indicator gets an index named jdoClass.
        if (mapping.getClassIndicator () instanceof ColumnClassIndicator)
            Mappings.checkIndex (mapping, "jdoClass", Mappings.TRUE,
                new Column[]{ ((ColumnClassIndicator) mapping
                .getClassIndicator ()).getColumn () }, Mappings.TRUE);
        Set tables = new HashSet ();
        tables (mapping, tables);
        for (Iterator itr = tables.iterator (); itr.hasNext ();)
        {
            Table table = (Table) itr.next ();
            ForeignKey[] fks = table.getForeignKeys ();
            // Foreign keys with no columns, or whose columns match the primary key, are skipped.
            // Every other one gets an index named after its first column.
            for (int i = 0; i < fks.length; i++)
                if (fks[i].getColumns ().length > 0 && (table.getPrimaryKey ()
                    == null || !table.getPrimaryKey ().columnsMatch
                    (fks[i].getColumns ())))
                    Mappings.checkIndex (mapping, fks[i].getColumns ()[0]
                        .getName (), Mappings.DEFAULT, fks[i].getColumns (),
                        Mappings.TRUE);
        }
    }

    /**
     * Drop the columns and foreign keys of the table that no mapping
     * references.
     */
    private static void prune (Table table)
    {
        Column[] cols = table.getColumns ();
        for (int i = 0; i < cols.length; i++)
            if (cols[i].getRefCount () == 0 && !cols[i].isPrimaryKey ())
                table.removeColumn (cols[i]);
        ForeignKey[] fks = table.getForeignKeys ();
        for (int i = 0; i < fks.length; i++)
            if (fks[i].getRefCount () == 0)
                table.removeForeignKey (fks[i]);
    }

    /**
     * Reference the schema components of the mapping, its indicators and
     * its declared fields.
     */
    private static void ref (ClassMapping mapping)
    {
        mapping.refSchemaComponents ();
        // Version and class indicators are referenced only by a class with no persistent
        // superclass.
        if (mapping.getPCSuperclass () == null)
        {
            if (mapping.getVersionIndicator () != null)
                mapping.getVersionIndicator ().refSchemaComponents ();
            if (mapping.getClassIndicator () != null)
                mapping.getClassIndicator ().refSchemaComponents ();
        }
        FieldMapping[] fields = mapping.getDeclaredFieldMappings ();
        for (int i = 0; i < fields.length; i++)
            fields[i].refSchemaComponents ();
    }

    /**
     * Add the tables the mapping uses to the set.
     */
    private static void tables (ClassMapping mapping, Set tables)
    {
        add (tables, mapping.getTable ());
        if (mapping.getVersionIndicator () != null)
            add (tables, mapping.getVersionIndicator ().getTable ());
        if (mapping.getClassIndicator () != null)
            add (tables, mapping.getClassIndicator ().getTable ());
        // Only declared fields are used, so inherited fields add their tables through their own
        // class's mapping. Fields may return null columns.
        FieldMapping[] fields = mapping.getDeclaredFieldMappings ();
        for (int i = 0; i < fields.length; i++)
        {
            add (tables, fields[i].getTable ());
            Column[] cols = fields[i].getColumns ();
            for (int j = 0; cols != null && j < cols.length; j++)
                add (tables, cols[j].getTable ());
        }
    }

    private static void add (Set tables, Table table)
    {
        if (table != null)
            tables.add (table);
    }

    /**
     * <p>Usage: java kodo.jdbc.meta.MappingTool [-properties &lt;file&gt;]
     * [-&lt;property&gt; &lt;value&gt;]* [-action/-a refresh|buildSchema|
     * drop|validate|import|export] [-file/-f &lt;mapping output&gt;]
     * [-schemaAction/-sa add|refresh|retain|drop|build|none]
     * [-schemaFile/-sf &lt;SQL script&gt;] [-readSchema/-rs]
     * [-primaryKeys/-pk] [-foreignKeys/-fk] [-indexes/-ix]
     * [-dropTables/-dt] [-ignoreErrors/-i]
     * &lt;.jdo file, .mapping file or class&gt;*</p>
     */
    public static void main (String[] args) throws IOException, SQLException
    {
        Options opts = new Options ();
        // args now holds only the arguments that are not options.
        args = opts.setFromCmdLine (args);
        if (opts.containsKey ("help") || opts.containsKey ("-help"))
        {
            System.out.println (_loc.get ("maptool-usage"));
            return;
        }
        String action = opts.removeProperty ("action", "a", "refresh");
        String file = opts.removeProperty ("file", "f", null);
        String schemaAction = opts.removeProperty ("schemaAction", "sa",
            "refresh");
        String schemaFile = opts.removeProperty ("schemaFile", "sf", null);
        boolean read = opts.removeBooleanProperty ("readSchema", "rs", false);
        // Primary keys, foreign keys and indexes default to the readSchema setting.
        boolean pks = opts.removeBooleanProperty ("primaryKeys", "pk", read);
        boolean fks = opts.removeBooleanProperty ("foreignKeys", "fk", read);
        boolean idx = opts.removeBooleanProperty ("indexes", "ix", read);
        boolean dropTables = opts.removeBooleanProperty ("dropTables", "dt",
            false);
        boolean ignore = opts.removeBooleanProperty ("ignoreErrors", "i",
            false);

        JDBCConfiguration conf = new JDBCConfigurationImpl ();
        Writer mapWriter = null;
        Writer schemaWriter = null;
        try
        {
            Configurations.populateConfiguration (conf, opts);
            ClassLoader loader = conf.getClassResolverInstance ()
                .getClassLoader (MappingTool.class, null);
            mapWriter = writer (file, loader);
            schemaWriter = writer (schemaFile, loader);
            if (!run (conf, action, args, mapWriter, schemaAction,
                dropTables, ignore, read, pks, fks, idx, schemaWriter, loader))
                System.err.println (_loc.get ("maptool-usage"));
        }
        finally
        {
            if (mapWriter != null)
                mapWriter.close ();
            if (schemaWriter != null)
                schemaWriter.close ();
            conf.close ();
        }
    }

    private static Writer writer (String file, ClassLoader loader)
        throws IOException
    {
        if (file == null)
            return null;
        // The name stdout writes to standard output instead of a file.
        if ("stdout".equals (file))
            return new OutputStreamWriter (System.out);
        return new FileWriter (Configurations.getFile (file, loader));
    }

    /**
     * Run the given action on the classes that args name (.jdo files,
     * .mapping files for import, or class names; none means the
     * configured persistent classes), with the loader as the thread's
     * context loader. The read flags apply when readSchema is set. Returns
     * false for an unknown action or no classes.
     */
    public static boolean run (JDBCConfiguration conf, String action,
        String[] args, Writer mappingWriter, String schemaAction,
        boolean dropTables, boolean ignoreErrors, boolean readSchema,
        boolean primaryKeys, boolean foreignKeys, boolean indexes,
        Writer schemaWriter, ClassLoader loader)
        throws IOException, SQLException
    {
        conf.getLicense ().assertCapabilities (512);
        if (!contains (ACTIONS, action)
            || (schemaAction != null && !contains (SCHEMA_ACTIONS,
            schemaAction)))
            return false;
        // With no arguments the configured persistent classes are used; with none of those either,
        // the usage is printed.
        if (args == null || args.length == 0)
            args = conf.getPersistentClassesList ();
        if (args == null || args.length == 0)
            return false;

        Thread thread = Thread.currentThread ();
        ClassLoader old = thread.getContextClassLoader ();
        // The context loader is changed only when a loader is given, and the old one is always
        // restored.
        if (loader != null)
            thread.setContextClassLoader (loader);
        try
        {
            MappingTool tool = new MappingTool (conf);
            if (schemaAction != null)
                tool.setSchemaAction (schemaAction);
            tool.setMappingWriter (mappingWriter);
            tool.setSchemaWriter (schemaWriter);
            tool.setDropTables (dropTables);
            tool.setIgnoreErrors (ignoreErrors);
            tool.setReadSchema (readSchema);
            tool.setPrimaryKeys (primaryKeys);
            tool.setForeignKeys (foreignKeys);
            tool.setIndexes (indexes);

            // For import the arguments are .mapping files, not classes.
            if ("import".equals (action))
            {
                tool.importMappings (args);
                return true;
            }

            Class[] classes = tool.parseClasses (args, loader);
            if ("export".equals (action))
            {
                tool.exportMappings (classes, mappingWriter);
                return true;
            }
            for (int i = 0; i < classes.length; i++)
            {
                if ("refresh".equals (action))
                    tool.refresh (classes[i]);
                else if ("buildSchema".equals (action))
                    tool.buildSchema (classes[i]);
                else if ("drop".equals (action))
                    tool.drop (classes[i]);
                else
                    tool.validate (classes[i]);
            }
            // Validation only throws when something does not fit; it has nothing to record.
            if (!"validate".equals (action))
                tool.record ();
            return true;
        }
        finally
        {
            thread.setContextClassLoader (old);
        }
    }

    private static boolean contains (String[] vals, String val)
    {
        for (int i = 0; i < vals.length; i++)
            if (vals[i].equals (val))
                return true;
        return false;
    }

    /**
     * The classes the args name; .jdo files are parsed into the
     * repository first, so their metadata knows its source file.
     */
    private Class[] parseClasses (String[] args, ClassLoader loader)
        throws IOException
    {
        JDOMetaDataParser parser = getRepository ().getParser ();
        parser.setClassLoader (loader);
        ClassArgParser cap = new ClassArgParser ();
        cap.setClassLoader (loader);
        cap.setEntityResolver (new JDOEntityResolver ());
        List classes = new ArrayList ();
        for (int i = 0; i < args.length; i++)
        {
            // A .jdo file is parsed into the repository before its classes are looked up.
            if (args[i].endsWith (".jdo"))
                parser.parse (new File (args[i]));
            Class[] found = cap.parseClasses (args[i]);
            for (int j = 0; j < found.length; j++)
                classes.add (found[j]);
        }
        return (Class[]) classes.toArray (new Class[classes.size ()]);
    }

    /**
     * Store the mapping info of the given .mapping files through the
     * mapping factory.
     */
    private void importMappings (String[] files) throws IOException
    {
        XMLMappingInfoParser parser = new XMLMappingInfoParser (_conf);
        for (int i = 0; i < files.length; i++)
        {
            _log.info (_loc.get ("maptool-import", files[i]));
            parser.parse (new File (files[i]));
        }
        _conf.getMappingFactoryInstance ().storeMappings
            (parser.getRepository (), getRepository ().getDelegate ());
    }

    /**
     * Write the stored mapping info of the classes as XML.
     */
    private void exportMappings (Class[] classes, Writer out)
        throws IOException
    {
        JDOMetaDataRepository metas = getRepository ().getDelegate ();
        MappingFactory factory = _conf.getMappingFactoryInstance ();
        MappingInfoRepository read = new MappingInfoRepository (_conf);
        MappingInfoRepository infos = new MappingInfoRepository (_conf);
        for (int i = 0; i < classes.length; i++)
        {
            // A class's stored mapping is read only when the read repository does not have it yet.
            if (read.getMappingInfo (classes[i], false) == null)
                factory.readMapping (metas.getMetaData (classes[i], null,
                    true), read);
            infos.addMappingInfo (read.getMappingInfo (classes[i], true));
        }

        XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer (_conf);
        ser.setRepository (infos);
        // With no writer the XML goes to standard output.
        ser.serialize ((out == null) ? new OutputStreamWriter (System.out)
            : out, true);
    }

    /**
     * The dynamic group that buildSchema gathers the components in.
     */
    private static class BuildGroup
        extends DynamicSchemaFactory
    {
    }
}
