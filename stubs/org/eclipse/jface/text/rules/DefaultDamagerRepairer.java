// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text.rules), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text.rules;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationDamager;
import org.eclipse.jface.text.presentation.IPresentationRepairer;

/**
 * Colours a document by the text attributes of its scanner's tokens.
 */
public class DefaultDamagerRepairer
    implements IPresentationDamager, IPresentationRepairer
{
    private final ITokenScanner _scanner;

    public DefaultDamagerRepairer (ITokenScanner scanner)
    {
        _scanner = scanner;
    }

    public void createPresentation (ITextViewer viewer)
    {
        IDocument doc = viewer.getDocument ();
        _scanner.setRange (doc, 0, doc.getLength ());
        // Only the foreground is applied; Eclipse also applies background and font style.
        for (IToken t = _scanner.nextToken (); !t.isEOF ();
            t = _scanner.nextToken ())
            if (t.getData () instanceof TextAttribute)
                viewer.setTextColor (((TextAttribute) t.getData ()).
                    getForeground (), _scanner.getTokenOffset (),
                    _scanner.getTokenLength (), false);
    }
}
