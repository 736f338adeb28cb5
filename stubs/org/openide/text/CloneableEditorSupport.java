// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.text;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.awt.GridLayout;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

import org.openide.windows.CloneableOpenSupport;
import org.openide.windows.CloneableTopComponent;

/**
 * The text document of an object, shown in an editor component.
 */
public abstract class CloneableEditorSupport
    extends CloneableOpenSupport
{
    private String _mime = "text/plain";
    private Document _doc;
    private boolean _modified;

    public CloneableEditorSupport (Env env)
    {
        super (env);
    }

    public void setMIMEType (String mime)
    {
        _mime = mime;
    }

    public void edit ()
    {
        open ();
    }

    /**
     * In this stub print has an empty body and nothing is printed, unlike the NetBeans class,
     * which prints the document.
     */
    public void print ()
    {
    }

    /**
     * Load the document once; its first change calls notifyModified.
     */
    public synchronized Document openDocument ()
        throws IOException
    {
        if (_doc != null)
            return _doc;
        Document doc = new PlainDocument ();
        Reader in = new InputStreamReader (((Env) env).inputStream (),
            "UTF-8");
        try
        {
            StringBuffer buf = new StringBuffer ();
            char[] chars = new char[4096];
            for (int n; (n = in.read (chars)) != -1;)
                buf.append (chars, 0, n);
            doc.insertString (0, buf.toString (), null);
        }
        catch (BadLocationException ble)
        {
            throw new IOException (ble.toString ());
        }
        finally
        {
            in.close ();
        }
        doc.addDocumentListener (new DocumentListener ()
        {
            public void insertUpdate (DocumentEvent e)
            {
                changed ();
            }

            public void removeUpdate (DocumentEvent e)
            {
                changed ();
            }

            public void changedUpdate (DocumentEvent e)
            {
            }
        });
        _doc = doc;
        return _doc;
    }

    private void changed ()
    {
        if (!_modified)
            _modified = notifyModified ();
    }

    /**
     * Write the document to the object and mark it unmodified.
     */
    public synchronized void saveDocument ()
        throws IOException
    {
        if (_doc == null)
            return;
        Writer out = new OutputStreamWriter (((Env) env).outputStream (),
            "UTF-8");
        try
        {
            out.write (_doc.getText (0, _doc.getLength ()));
        }
        catch (BadLocationException ble)
        {
            throw new IOException (ble.toString ());
        }
        finally
        {
            out.close ();
        }
        _modified = false;
        notifyUnmodified ();
    }

    /**
     * This stub returns true without calling the environment's markModified, so a read-only file
     * never blocks a change; the NetBeans class asks its environment first and refuses the change
     * when that throws.
     */
    protected boolean notifyModified ()
    {
        return true;
    }

    protected void notifyUnmodified ()
    {
    }

    protected CloneableTopComponent createCloneableTopComponent ()
    {
        CloneableTopComponent tc = new CloneableTopComponent ();
        tc.setLayout (new GridLayout (1, 1));
        JEditorPane pane = new JEditorPane ();
        pane.setContentType (_mime);
        try
        {
            pane.setDocument (openDocument ());
        }
        catch (IOException ioe)
        {
            throw new IllegalStateException (ioe.toString ());
        }
        tc.add (new JScrollPane (pane));
        return tc;
    }

    /**
     * The streams of the object's text.
     */
    public static interface Env
        extends CloneableOpenSupport.Env
    {
        public InputStream inputStream ()
            throws IOException;

        public OutputStream outputStream ()
            throws IOException;
    }
}
