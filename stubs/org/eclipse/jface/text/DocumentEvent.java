// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text;

/**
 * A replacement of a range of a document.
 */
public class DocumentEvent
{
    private final IDocument _doc;
    private final int _offset;
    private final int _length;
    private final String _text;

    public DocumentEvent (IDocument doc, int offset, int length, String text)
    {
        _doc = doc;
        _offset = offset;
        _length = length;
        _text = text;
    }

    public IDocument getDocument ()
    {
        return _doc;
    }

    public int getOffset ()
    {
        return _offset;
    }

    public int getLength ()
    {
        return _length;
    }

    public String getText ()
    {
        return _text;
    }
}
