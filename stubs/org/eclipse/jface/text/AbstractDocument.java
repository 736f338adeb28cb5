// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text;

import java.util.ArrayList;
import java.util.List;

/**
 * A document held in a buffer.
 */
public abstract class AbstractDocument
    implements IDocument
{
    private final StringBuffer _text = new StringBuffer ();
    private final List _listeners = new ArrayList ();

    public String get ()
    {
        return _text.toString ();
    }

    public void set (String text)
    {
        try
        {
            replace (0, getLength (), text);
        }
        catch (BadLocationException ble)
        {
            throw new IllegalStateException (ble.toString ());
        }
    }

    public int getLength ()
    {
        return _text.length ();
    }

    public void replace (int offset, int length, String text)
        throws BadLocationException
    {
        if (offset < 0 || length < 0 || offset + length > getLength ())
            throw new BadLocationException (offset + "+" + length);
        _text.replace (offset, offset + length, text);
        DocumentEvent event = new DocumentEvent (this, offset, length, text);
        // Listeners hear only documentChanged, after the edit; JFace documents also call
        // documentAboutToBeChanged before it.
        for (int i = 0; i < _listeners.size (); i++)
            ((IDocumentListener) _listeners.get (i)).documentChanged (event);
    }

    public void addDocumentListener (IDocumentListener listener)
    {
        _listeners.add (listener);
    }
}
