package kodo.jdbc.integration.eclipse;

import java.io.IOException;
import java.io.OutputStream;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.graphics.Color;

/**
 * Capture all output into the IDocument and TextViewer.
 * The document is appended to and the viewer redrawn for
 * each flush, so try to make sure this isn't called for every print.
 */
public class DocumentOutput
    extends OutputStream {

    private StringBuffer _buff = new StringBuffer();
    private final IDocument _doc;
    private final TextViewer _viewer;
    private Color _color;

    public DocumentOutput(TextViewer viewer, IDocument doc, Color color) {
        _viewer = viewer;
        _doc = doc;
        _color = color;
    }

    public Color getColor () {
       return _color; 
    }

    public void clear() {
        _doc.set("");
        if (_viewer != null) {
            _viewer.refresh();
        }
    }

    /**
     * Each byte becomes one char with no charset decoding.
     */
    public void write(int b) {
        _buff.append((char) b);
    }

    public void flush()
        throws IOException {
        // The buffer is swapped out first, so each flush appends exactly the bytes written since
        // the last one. If the replace fails, that text is dropped.
        StringBuffer buff = _buff;
        _buff = new StringBuffer();

        try {
            // The old length is where the colored range starts. A 100-char document plus 20 new
            // chars colors offsets 100 to 119.
            int length = _doc.getLength();
            _doc.replace(_doc.getLength(), 0, buff.toString());
            if (_viewer != null && _color != null) {
                _viewer.setTextColor(_color, length, buff.length(), false);
                _viewer.getControl().redraw();
            }
        } catch (BadLocationException ble) {
            // Wrapped because flush may only throw IOException.
            throw new IOException(ble.toString());
        }
    }
}
