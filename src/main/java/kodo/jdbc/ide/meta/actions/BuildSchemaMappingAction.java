/*
 * Builds schema tables for the selected classes through a MappingTool. While building, the
 * repository's schema group is swapped for a DynamicDelegateSchemaGroup that wraps the tool's
 * current group and the configuration's database dictionary. The original group is restored in
 * finally. The swap runs under the repository's monitor, so other code that synchronizes on the
 * same repository never sees the temporary group.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.Ide;

import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.meta.explorer.MetaDataAction;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.ide.schema.DynamicDelegateSchemaGroup;
import kodo.jdbc.meta.MappingTool;
import kodo.jdbc.schema.SchemaGroup;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

public class BuildSchemaMappingAction
    extends MappingToolAction
    implements MetaDataAction {

    private static final Localizer _loc = Localizer.forPackage
        (BuildSchemaMappingAction.class);

    public String getLabel() {
        return _loc.get("buildschema-label");
    }

    public BuildSchemaMappingAction(MetaDataIde ide) {
        super(ide);
    }

    public boolean isEnabled(ClassMetaData[] metas,
        IdeMappingRepository repos) {
        return true;
    }

    public boolean handleTool(MappingTool tool, ClassMetaData[] metas,
        IdeMappingRepository repos) {
        // give the repository a delegating schema group while the tables
        // are built, then restore the tool's original group
        synchronized (repos) {
            // Captured before the swap so the finally block can put it back even if building
            // fails.
            SchemaGroup oldGroup = tool.getSchemaGroup();
            DynamicDelegateSchemaGroup group =
                new DynamicDelegateSchemaGroup(oldGroup, getIde().
                    getJDBCConfiguration().getDBDictionaryInstance());

            repos.setSchemaGroup(group);
            try {
                for (int i = 0; i < metas.length; i++) {
                    // Classes are built in array order; an exception stops the loop at the failing
                    // class, and builds for earlier classes are kept.
                    tool.buildSchema(metas[i].getDescribedType());
                }
            } catch (Exception e) {
                // The error goes to the IDE instead of being rethrown, so handleTool still returns
                // true after a failure.
                Ide.getManager().raiseError(_loc.get("buildschema-error"), e);
            } finally {
                repos.setSchemaGroup(oldGroup);
            }
        }

        return true;
    }
}
