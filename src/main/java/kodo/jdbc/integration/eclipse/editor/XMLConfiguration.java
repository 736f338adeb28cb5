/*
 * Sets up syntax colouring for an XML source viewer. The presentation reconciler has one
 * damager-repairer, driven by a Scanner, for the default content type. The Scanner walks the
 * damaged range and returns one coloured token for each comment, declaration, tag piece, quoted
 * value or run of text. Token colours come from the shared ColorManager, which creates each colour
 * once and disposes them all.
 */
package kodo.jdbc.integration.eclipse.editor;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IToken;
import org.eclipse.jface.text.rules.ITokenScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.swt.graphics.RGB;

/**
 * Colours XML: comments, declarations and processing instructions, tags,
 * attribute values and text each in their own colour.
 */
public class XMLConfiguration
    extends SourceViewerConfiguration
{
    /**
     * Keys into the ColorManager, so each colour is created once however many scanners ask for it.
     */
    static final RGB COMMENT = new RGB (128, 0, 0);
    static final RGB DECLARATION = new RGB (128, 128, 128);
    static final RGB TAG = new RGB (0, 0, 128);
    static final RGB STRING = new RGB (0, 128, 0);
    static final RGB TEXT = new RGB (0, 0, 0);

    private final ColorManager _colors;

    public XMLConfiguration (ColorManager colors)
    {
        _colors = colors;
    }

    public IPresentationReconciler getPresentationReconciler
        (ISourceViewer viewer)
    {
        PresentationReconciler reconciler = new PresentationReconciler ();
        // A new Scanner for each reconciler; the same object both finds the damaged regions and
        // repaints them.
        DefaultDamagerRepairer dr = new DefaultDamagerRepairer (new Scanner ());
        reconciler.setDamager (dr, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer (dr, IDocument.DEFAULT_CONTENT_TYPE);
        return reconciler;
    }

    private IToken token (RGB rgb)
    {
        return new Token (new TextAttribute (_colors.getColor (rgb)));
    }

    /**
     * Splits XML into tokens; a tag is split at its quoted values.
     */
    private class Scanner
        implements ITokenScanner
    {
        /**
         * One token instance for each kind, built when the Scanner is created and handed back on
         * every match.
         */
        private final IToken _comment = token (COMMENT);
        private final IToken _decl = token (DECLARATION);
        private final IToken _tag = token (TAG);
        private final IToken _string = token (STRING);
        private final IToken _text = token (TEXT);
        /**
         * The whole document text; _pos and _end bound the scan, and _start marks where the
         * current token began.
         */
        private String _doc;
        private int _end;
        private int _start;
        private int _pos;
        /**
         * True between a '<' and its closing '>', so that quotes there start string tokens;
         * setRange clears it, so a range is scanned as if it starts outside a tag.
         */
        private boolean _inTag;

        public void setRange (IDocument doc, int offset, int length)
        {
            _doc = doc.get ();
            _pos = offset;
            _end = offset + length;
            _inTag = false;
        }

        public IToken nextToken ()
        {
            _start = _pos;
            if (_pos >= _end)
                return Token.EOF;
            char c = _doc.charAt (_pos);
            // A quoted value runs through the next quote of the same kind, or to the range end if
            // there is none: for a="x" the string token covers "x" with both quotes.
            if (_inTag && (c == '"' || c == '\''))
                return next (until (String.valueOf (c), _pos + 1), _string);
            // The closing '-->' is searched from after '<!--', so '<!-->' does not close itself.
            if (!_inTag && _doc.startsWith ("<!--", _pos))
                return next (until ("-->", _pos + 4), _comment);
            // Tested after the comment case, because '<!--' also starts with '<!'.
            if (!_inTag && (_doc.startsWith ("<?", _pos)
                || _doc.startsWith ("<!", _pos)))
                return next (until (">", _pos + 2), _decl);
            // A tag piece runs from '<', or from where a quoted value ended, up to the next quote
            // or '>'; '>' is included and ends the tag. For <a href="x"> this gives the tag '<a
            // href=', the string '"x"', then the tag '>'.
            if (_inTag || c == '<')
            {
                _inTag = true;
                int i = (c == '<') ? _pos + 1 : _pos;
                while (i < _end && "\"'>".indexOf (_doc.charAt (i)) < 0)
                    i++;
                if (i < _end && _doc.charAt (i) == '>')
                {
                    i++;
                    _inTag = false;
                }
                return next (i, _tag);
            }
            // Text runs to the next '<', capped at the range end when that '<' lies beyond it.
            int i = _doc.indexOf ('<', _pos);
            return next ((i < 0 || i > _end) ? _end : i, _text);
        }

        /**
         * The end of the first match of s from the index, or the range end.
         */
        private int until (String s, int from)
        {
            // A match that would end past the range counts as no match, so a token never crosses
            // _end.
            int i = _doc.indexOf (s, from);
            return (i < 0 || i + s.length () > _end) ? _end : i + s.length ();
        }

        private IToken next (int pos, IToken token)
        {
            _pos = pos;
            return token;
        }

        public int getTokenOffset ()
        {
            return _start;
        }

        public int getTokenLength ()
        {
            // Valid only after nextToken, which has moved _pos past the token.
            return _pos - _start;
        }
    }
}
