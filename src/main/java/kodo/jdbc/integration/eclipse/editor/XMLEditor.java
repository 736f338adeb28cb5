/*
 * Sets up an editor that uses the XML viewer configuration and document provider only when the
 * jface.text rule-scanner class can be loaded, and otherwise behaves as a plain text editor. The
 * check runs once, when the class is initialized. The color manager created in the constructor is
 * released in dispose.
 */
package kodo.jdbc.integration.eclipse.editor;

import org.eclipse.ui.editors.text.TextEditor;

/**
 * File and source viewer configuration for XML.
 */
public class XMLEditor
    extends TextEditor
{
    private ColorManager colorManager;

    /**
     * Computed once at class initialization, so the constructor and dispose always see the same
     * value, and colorManager is non-null in dispose exactly when the constructor created it.
     */
    private static final boolean ENABLED = checkEnabled();

    /**
     * Constructor.
     */
    public XMLEditor()
    {
        super();
        if (ENABLED)
        {
            colorManager = new ColorManager();
            setSourceViewerConfiguration(new XMLConfiguration(colorManager));
            setDocumentProvider(new XMLDocumentProvider());
        }
    }

    /**
     * @see org.eclipse.ui.texteditor.AbstractTextEditor#dispose()
     */
    public void dispose()
    {
        if (ENABLED)
            colorManager.dispose();
        super.dispose();
    }

    /**
     * Check whether jface.text is present.
     */
    private static boolean checkEnabled()
    {
        try
        {
            // Looking the class up by name lets this editor load without jface.text; a failed
            // lookup just leaves the XML setup off.
            Class.forName("org.eclipse.jface.text.rules.ITokenScanner");
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
