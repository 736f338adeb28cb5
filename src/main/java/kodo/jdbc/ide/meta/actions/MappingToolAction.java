package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.IdeException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.meta.explorer.MetaDataAction;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.ide.schema.DynamicDelegateSchemaGroup;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Base of the actions that run the {@link MappingTool} over the workbench
 * repository. The tool only changes the workbench schema; the schema tool
 * action brings the database in line.
 */
public abstract class MappingToolAction
    implements MetaDataAction
{
    private static final Localizer _loc = Localizer.forPackage
        (MappingToolAction.class);

    private MetaDataIde _ide;

    public MappingToolAction (MetaDataIde ide)
    {
        _ide = ide;
    }

    protected MetaDataIde getIde ()
    {
        return _ide;
    }

    /**
     * Whether the tool drops unused schema components; false by default.
     */
    protected boolean getDropUnusedComponents ()
    {
        return false;
    }

    /**
     * Runs the tool on the classes; returns true if its results are to be
     * recorded.
     */
    protected abstract boolean handleTool (MappingTool tool,
        ClassMetaData[] metas, IdeMappingRepository repos);

    public void doAction (ClassMetaData[] metas, IdeMappingRepository repos)
    {
        // A null or empty selection does nothing.
        if (metas == null || metas.length == 0)
            return;
        MappingTool tool = new RepositoryTool (_ide, repos);
        // With schema action "none" the tool leaves the database alone. Only record below changes
        // the workbench schema.
        tool.setSchemaAction ("none");
        tool.setDropUnusedComponents (getDropUnusedComponents ());
        try
        {
            // The tool records, and the schema is saved, only when the subclass reports results.
            // Saving right after recording keeps the stored schema in step with the recorded
            // mappings.
            if (handleTool (tool, metas, repos))
            {
                tool.record ();
                repos.saveSchema ();
            }
        }
        catch (IOException ioe)
        {
            // The cause is kept on the IdeException.
            throw new IdeException (_loc.get ("maptool-io", ioe), ioe);
        }
    }

    /**
     * Tool working in the workbench repository; the tables a schema build
     * makes go into the workbench schema.
     */
    private static class RepositoryTool
        extends MappingTool
    {
        private final IdeMappingRepository _repos;
        /**
         * The group that this tool's schema builds go into. It stays null until a build replaces
         * the repository's group, and it is never the workbench group itself.
         */
        private SchemaGroup _built = null;

        public RepositoryTool (MetaDataIde ide, IdeMappingRepository repos)
        {
            super (ide.getJDBCConfiguration ());
            _repos = repos;
        }

        public MappingRepository getRepository ()
        {
            return _repos;
        }

        /**
         * The classes of one action are built into one group, as the
         * command line does; its tables go to the workbench schema when the
         * tool records.
         */
        public void buildSchema (Class cls)
        {
            SchemaGroup group = _repos.getSchemaGroup ();
            // The workbench group is swapped out during the build and restored afterwards. For
            // example, the first build may leave the group G1, so _built becomes G1 and the
            // workbench group returns; a later build then starts from G1.
            if (_built != null)
                _repos.setSchemaGroup (_built);
            super.buildSchema (cls);
            _built = _repos.getSchemaGroup ();
            _repos.setSchemaGroup (group);
            // The build left the group unchanged, so there is nothing of its own to record.
            if (_built == group)
                _built = null;
        }

        /**
         * The built tables that the workbench schema lacks, or holds empty,
         * go in through a dynamic group, as the build action gives it; so
         * do the components that a build adds to a table it holds.
         */
        public void record ()
            throws IOException
        {
            // Without a built group, only the base record runs.
            if (_built != null)
            {
                SchemaGroup group = _repos.getSchemaGroup ();
                List add = new ArrayList ();
                List held = new ArrayList ();
                Table[] tables = _built.getTables ();
                for (int i = 0; i < tables.length; i++)
                {
                    Table table = group.findTable (tables[i].getFullName ());
                    // A table the workbench lacks, or holds with no columns, is imported whole. A
                    // table it holds with columns is merged component by component.
                    if (table == null || table.getColumns ().length == 0)
                        add.add (tables[i]);
                    else
                        held.add (tables[i]);
                }
                SchemaGroup dyn = new DynamicDelegateSchemaGroup (group,
                    MetaDataIde.getIde ().getJDBCConfiguration ().
                    getDBDictionaryInstance ());
                for (Iterator itr = add.iterator (); itr.hasNext ();)
                {
                    // the dynamic group indexes the columns of each foreign
                    // key it joins
                    Table table = (Table) itr.next ();
                    ForeignKey[] fks = table.getForeignKeys ();
                    Index[] idxs = table.getIndexes ();
                    // A built index on the same columns as a foreign key is dropped first, so the
                    // import does not yield two indexes on those columns.
                    for (int i = 0; i < fks.length; i++)
                        for (int j = 0; j < idxs.length; j++)
                            if (idxs[j].columnsMatch (fks[i].getColumns ()))
                                table.removeIndex (idxs[j]);
                    dyn.getSchema (table.getSchema ().getName ()).importTable
                        (table);
                }
                // Held tables are merged only after all new tables are in the dynamic group,
                // because their foreign keys look up target tables there.
                for (Iterator itr = held.iterator (); itr.hasNext ();)
                    merge ((Table) itr.next (), group, dyn);
            }
            // Always runs, whether or not anything was imported.
            super.record ();
        }

        /**
         * Add to the workbench's table the columns, foreign keys and
         * indexes of the built one that it lacks; the keys join through the
         * dynamic group, which indexes their columns.
         */
        private static void merge (Table built, SchemaGroup group,
            SchemaGroup dyn)
        {
            Table table = group.findTable (built.getFullName ());
            Table to = dyn.findTable (built.getFullName ());
            Column[] cols = built.getColumns ();
            // Columns are matched by name only. An existing column of the same name is left as it
            // is.
            for (int i = 0; i < cols.length; i++)
                if (table.getColumn (cols[i].getName ()) == null)
                    to.importColumn (cols[i]);

            ForeignKey[] fks = built.getForeignKeys ();
            for (int i = 0; i < fks.length; i++)
            {
                boolean has = false;
                ForeignKey[] mine = table.getForeignKeys ();
                // A key counts as present when an existing key matches its columns, primary key
                // columns and constant primary key columns. Keys with no primary key table are
                // skipped.
                for (int j = 0; !has && j < mine.length; j++)
                    has = mine[j].columnsMatch (fks[i].getColumns (),
                        fks[i].getPrimaryKeyColumns (),
                        fks[i].getConstantPrimaryKeyColumns ());
                if (has || fks[i].getPrimaryKeyTable () == null)
                    continue;
                ForeignKey fk = to.addForeignKey (fks[i].getName ());
                fk.setDeleteAction (fks[i].getDeleteAction ());
                // Both sides are resolved through the dynamic group, so columns and tables
                // imported just before can be joined.
                fk.setJoins (to.getColumns (fks[i].getColumns ()), dyn.
                    findTable (fks[i].getPrimaryKeyTable ().getFullName ()).
                    getColumns (fks[i].getPrimaryKeyColumns ()));
            }

            Index[] idxs = built.getIndexes ();
            for (int i = 0; i < idxs.length; i++)
            {
                boolean has = false;
                Index[] mine = table.getIndexes ();
                // Indexes are matched by columns alone. The index list is read again for each
                // built index, so built indexes with the same columns are added only once.
                for (int j = 0; !has && j < mine.length; j++)
                    has = mine[j].columnsMatch (idxs[i].getColumns ());
                if (has)
                    continue;
                Index idx = table.addIndex (idxs[i].getName ());
                idx.setUnique (idxs[i].isUnique ());
                idx.setColumns (table.getColumns (idxs[i].getColumns ()));
            }
        }
    }
}
