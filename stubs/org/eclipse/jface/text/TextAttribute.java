// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text;

import org.eclipse.swt.graphics.Color;

/**
 * How a token is shown: its colour.
 */
public class TextAttribute
{
    private final Color _foreground;

    public TextAttribute (Color foreground)
    {
        _foreground = foreground;
    }

    public Color getForeground ()
    {
        return _foreground;
    }
}
