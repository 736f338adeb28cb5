/*
 * Opens a visualization editor for the selected class metadata by passing the array and the
 * editing pane given at construction to VisualizationEditorFactory.requestEditor. The action is
 * always enabled.
 */
package kodo.jdbc.ide.meta.actions;

import kodo.jdbc.ide.meta.editor.EditingPane;
import kodo.jdbc.ide.meta.editor.VisualizationEditorFactory;
import kodo.jdbc.ide.meta.explorer.MetaDataAction;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * An action that can be used to visualize a set of {@link ClassMetaData}s.
 */
public class VisualizeAction
    implements MetaDataAction
{
    private static final Localizer _loc = Localizer.forPackage
        (VisualizeAction.class);

    private EditingPane _pane;

    public String getLabel() {
        return _loc.get("visualize-label");
    }

    public VisualizeAction(EditingPane pane) {
        _pane = pane;
    }

    public boolean isEnabled(ClassMetaData[] metas,
        IdeMappingRepository repos) {
        return true;
    }


    public void doAction(ClassMetaData[] metas,
        IdeMappingRepository repos) {
        // Only null is filtered here; an empty array is passed on unchanged.
        if (metas == null)
            return;

        VisualizationEditorFactory.requestEditor(_pane, metas);
    }
}
