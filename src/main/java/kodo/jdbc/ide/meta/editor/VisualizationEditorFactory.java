/*
 * Creates the visualization editor and exposes it through static state, so any code can add
 * classes to it. requestEditor first asks the editing pane to add the editor by this factory's id
 * and the editor id. It then adds the classes to whichever editor the static field holds.
 * getEditor replaces that field for each matching id, and closeEditor clears it.
 */
package kodo.jdbc.ide.meta.editor;

import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

public class VisualizationEditorFactory
    implements EditorFactory
{
    public static final String FACTORY_ID = "VISUAL$";

    private static VisualizationEditor _editor;
    private IdeMappingRepository _repos;
    /**
     * The lock is static, so requestEditor calls are serialized across all factory instances.
     */
    private static Object _lock = new Object();

    public VisualizationEditorFactory(IdeMappingRepository repos)
    {
        _repos = repos;
    }

    public String getId()
    {
        return FACTORY_ID;
    }

    public Editor getEditor(EditingPane editor, String editorId)
    {
        if (!VisualizationEditor.ID.equals(editorId))
            return null;

        _editor = new VisualizationEditor(editor, this);
        return _editor;
    }

    /**
     * Called by anyone to draw metadata objects on the single visual graph
     * editor.
     */
    public static void requestEditor(EditingPane editor, ClassMetaData[] metas)
    {
        synchronized (_lock)
        {
            editor.addEditorById(FACTORY_ID, VisualizationEditor.ID);
            _editor.addToGraph(metas);
        }
    }

    // package-private
    static void closeEditor()
    {
        _editor = null;
    }

    IdeMappingRepository getRepository()
    {
        return _repos;
    }
}
