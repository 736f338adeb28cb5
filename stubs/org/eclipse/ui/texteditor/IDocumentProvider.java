// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui.texteditor), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui.texteditor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.IDocument;

/**
 * Makes the documents of editor inputs.
 */
public interface IDocumentProvider
{
    public void connect (Object element)
        throws CoreException;

    public IDocument getDocument (Object element);
}
