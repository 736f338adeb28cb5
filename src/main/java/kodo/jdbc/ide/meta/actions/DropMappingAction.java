/*
 * Drops mapping information for the selected classes through a MappingTool. For each class, its
 * mapping editor is closed before the drop, and the visualization editor is closed first. The
 * action is enabled only when every selected class already has mapping info in the repository.
 */
package kodo.jdbc.ide.meta.actions;

import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.editor.MappingEditorFactory;
import kodo.jdbc.ide.meta.editor.VisualizationEditor;
import kodo.jdbc.ide.meta.explorer.MetaDataAction;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MappingTool;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Drops a set of classes mapping information.
 */
public class DropMappingAction
    extends MappingToolAction
    implements MetaDataAction {

    private static final Localizer _loc = Localizer.forPackage
        (DropMappingAction.class);

    private EditingPane _editor;

    public DropMappingAction(MetaDataIde ide, EditingPane e) {
        super(ide);
        _editor = e;
    }

    public String getLabel() {
        return _loc.get("dropmapping-label");
    }

    /**
     * Always drop unused schema components.
     */
    protected boolean getDropUnusedComponents() {
        return true;
    }

    public boolean isEnabled(ClassMetaData[] metas,
        IdeMappingRepository repos) {
        // Any class without mapping info disables the action; an empty selection leaves it enabled
        // because the loop never runs.
        for (int i = 0; i < metas.length; i++)
            if (repos.retrieveMappingInfo(metas[i]) == null)
                return false;
        return true;
    }

    public boolean handleTool(MappingTool tool, ClassMetaData[] metas,
        IdeMappingRepository r) {

        _editor.closeEditor(VisualizationEditor.ID);
        for (int i = 0; i < metas.length; i++) {
            _editor.closeEditor(
                MappingEditorFactory.getEditorId(
                    metas[i].getDescribedType().getName()));
            // Each class is dropped right after its own editor is closed, one class at a time.
            tool.drop(metas[i].getDescribedType());
        }

        return true;
    }
}
