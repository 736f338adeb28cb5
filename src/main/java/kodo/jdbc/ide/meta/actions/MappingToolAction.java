package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.IdeException;

import java.io.IOException;

import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.meta.explorer.MetaDataAction;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.schema.Schema;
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
        if (metas == null || metas.length == 0)
            return;
        MappingTool tool = new RepositoryTool (_ide, repos);
        tool.setSchemaAction ("none");
        tool.setDropUnusedComponents (getDropUnusedComponents ());
        try
        {
            if (handleTool (tool, metas, repos))
            {
                tool.record ();
                repos.saveSchema ();
            }
        }
        catch (IOException ioe)
        {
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

        public RepositoryTool (MetaDataIde ide, IdeMappingRepository repos)
        {
            super (ide.getJDBCConfiguration ());
            _repos = repos;
        }

        public MappingRepository getRepository ()
        {
            return _repos;
        }

        public void buildSchema (Class cls)
        {
            SchemaGroup group = _repos.getSchemaGroup ();
            super.buildSchema (cls);
            SchemaGroup built = _repos.getSchemaGroup ();
            _repos.setSchemaGroup (group);
            if (built == group)
                return;

            Schema[] schemas = built.getSchemas ();
            for (int i = 0; i < schemas.length; i++)
            {
                Schema schema = group.getSchema (schemas[i].getName ());
                if (schema == null)
                    schema = group.addSchema (schemas[i].getName ());
                Table[] tables = schemas[i].getTables ();
                for (int j = 0; j < tables.length; j++)
                {
                    // the workbench's dynamic group adds a missing table
                    Table table = schema.getTable (tables[j].getName ());
                    if (table == null || table.getColumns ().length == 0)
                        schema.importTable (tables[j]);
                }
            }
        }
    }
}
