// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text;

import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows a document in a styled text widget that follows its changes.
 */
public class TextViewer
    implements ITextViewer
{
    private final StyledText _text;
    private IDocument _doc;

    public TextViewer (Composite parent, int style)
    {
        _text = new StyledText (parent, style);
    }

    public void setDocument (IDocument doc)
    {
        _doc = doc;
        doc.addDocumentListener (new IDocumentListener ()
        {
            public void documentChanged (DocumentEvent e)
            {
                if (_doc == e.getDocument () && !_text.isDisposed ())
                    _text.replaceTextRange (e.getOffset (), e.getLength (),
                        e.getText ());
            }
        });
        refresh ();
    }

    public IDocument getDocument ()
    {
        return _doc;
    }

    public void refresh ()
    {
        _text.setText (_doc.get ());
    }

    public Control getControl ()
    {
        return _text;
    }

    public void setTextColor (Color color, int offset, int length,
        boolean controlRedraw)
    {
        // controlRedraw is ignored; in Eclipse it turns redraw off around the change.
        _text.setStyleRange (new StyleRange (offset, length, color, null));
    }
}
