// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.ide;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * The host's shared icons.
 */
public class BrowserIcons
{
    /**
     * Holds no image, so its width and height are -1; the host's icon draws an error symbol.
     */
    public static final Icon ICON_CONSOLEERR = new ImageIcon ();
}
