// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui.editors.text), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui.editors.text;

import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.ui.texteditor.AbstractTextEditor;

/**
 * The default text editor: plain files, no colouring.
 */
public class TextEditor
    extends AbstractTextEditor
{
    public TextEditor ()
    {
        setSourceViewerConfiguration (new SourceViewerConfiguration ());
        setDocumentProvider (new FileDocumentProvider ());
    }
}
