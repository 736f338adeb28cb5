package kodo.jdbc.ide.meta.editor;

/**
 * Factory for creating {@link Editor}s. Implementers should take care
 * to read in whatever data they need in order to set the initial state
 * of the returned editor. They should also implement {@link Editor#save}
 * as appropriate to their data.
 *
 */
public interface EditorFactory
{
    public String getId ();
    /**
     * Returns null when the ID is not one this factory handles or the editor cannot be built.
     */
    public Editor getEditor (EditingPane pane, String id);
}
