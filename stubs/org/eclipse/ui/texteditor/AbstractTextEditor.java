// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui.texteditor), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui.texteditor;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PartInitException;

/**
 * A text editor: its document provider gives the input's document, which a
 * viewer shows coloured as its configuration says.
 */
public abstract class AbstractTextEditor
    implements IWorkbenchPart
{
    private SourceViewerConfiguration _config;
    private IDocumentProvider _provider;
    private IEditorInput _input;

    protected void setSourceViewerConfiguration
        (SourceViewerConfiguration config)
    {
        _config = config;
    }

    protected void setDocumentProvider (IDocumentProvider provider)
    {
        _provider = provider;
    }

    public void init (IEditorSite site, IEditorInput input)
        throws PartInitException
    {
        try
        {
            _provider.connect (input);
        }
        catch (CoreException ce)
        {
            throw new PartInitException (ce.getMessage ());
        }
        _input = input;
    }

    public void createPartControl (Composite parent)
    {
        Viewer viewer = new Viewer (parent);
        viewer.setDocument (_provider.getDocument (_input));
        IPresentationReconciler r = _config.getPresentationReconciler
            (viewer);
        if (r != null)
            r.install (viewer);
    }

    /**
     * Empty in this stub, while Eclipse's text editor moves focus to its text widget.
     */
    public void setFocus ()
    {
    }

    /**
     * Empty in this stub, while Eclipse's editor disconnects its document provider from the input
     * here.
     */
    public void dispose ()
    {
    }

    private static class Viewer
        extends TextViewer
        implements ISourceViewer
    {
        Viewer (Composite parent)
        {
            super (parent, SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        }
    }
}
