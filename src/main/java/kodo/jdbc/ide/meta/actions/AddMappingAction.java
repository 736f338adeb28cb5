/*
 * Refreshes mapping information for the selected classes through a MappingTool. Before each class
 * is refreshed, the visualization editor and that class's mapping editor are closed. The action is
 * enabled for any selection.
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
 * Adds mapping information for a set of classes.
 */
public class AddMappingAction
    extends MappingToolAction
    implements MetaDataAction {

    private static final Localizer _loc = Localizer.forPackage
        (AddMappingAction.class);
	
    private EditingPane _editor;

    public AddMappingAction(MetaDataIde ide, EditingPane e) {
        super(ide);
        _editor = e;
    }

    public String getLabel() {
        return _loc.get("addmapping-label");
    }

    public boolean isEnabled(ClassMetaData[] metas,
        IdeMappingRepository repos) {
        return true;
    }

    public boolean handleTool(MappingTool tool, ClassMetaData[] metas,
        IdeMappingRepository r) {

        // The visualization editor is closed once, before the loop, however many classes are
        // selected.
        _editor.closeEditor(VisualizationEditor.ID);
        for (int i = 0; i < metas.length; i++) {
            // The editor id comes from the class's fully qualified name, so the same class always
            // resolves to the same mapping editor.
            _editor.closeEditor(
                MappingEditorFactory.getEditorId(
                    metas[i].getDescribedType().getName()));
            tool.refresh(metas[i].getDescribedType());
        }

        // Returns true for every input; an empty metas array only closes the visualization editor.
        return true;
    }
}
