package kodo.jdbc.ide.meta.editor;

/**
 * Interface that listens for events fired from an {@link EditingPane}.
 *
 */
public interface EditorListener
{
    /**
     * Notifies the listener that an editor has been saved.
     *
     * @param factoryId The ID of the factory that created the {@link Editor}.
     * @param editorId The ID of the {@link Editor}.
     */
    public void editorSaved(String factoryId, String editorId);
}
