// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text;

import org.eclipse.swt.graphics.Color;

/**
 * A view of a document.
 */
public interface ITextViewer
{
    public IDocument getDocument ();

    public void setTextColor (Color color, int offset, int length,
        boolean controlRedraw);
}
