// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui.editors.text), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui.editors.text;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;

/**
 * Documents of workspace files, read in the platform's encoding.
 */
public class FileDocumentProvider
    implements IDocumentProvider
{
    private final Map _docs = new HashMap ();

    public void connect (Object element)
        throws CoreException
    {
        // Each call reads the file again and replaces the document; Eclipse counts connections and
        // reuses it.
        IDocument doc = new Document ();
        InputStream in = ((FileEditorInput) element).getFile ().getContents ();
        try
        {
            setDocumentContent (doc, in, null);
        }
        finally
        {
            try
            {
                in.close ();
            }
            catch (IOException ioe)
            {
            }
        }
        _docs.put (element, doc);
    }

    public IDocument getDocument (Object element)
    {
        return (IDocument) _docs.get (element);
    }

    /**
     * Read the stream into the document, in the encoding if given.
     */
    protected void setDocumentContent (IDocument document, InputStream in,
        String encoding)
        throws CoreException
    {
        try
        {
            byte[] bytes = in.readAllBytes ();
            document.set ((encoding == null) ? new String (bytes)
                : new String (bytes, encoding));
        }
        catch (IOException ioe)
        {
            throw new CoreException (new Status (IStatus.ERROR,
                "org.eclipse.ui.editors", 0, ioe.toString (), ioe));
        }
    }
}
