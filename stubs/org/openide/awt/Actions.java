// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.awt;

import javax.swing.AbstractButton;

/**
 * Action presentation helpers.
 */
public class Actions
{
    /**
     * Set the text; an ampersand marks the mnemonic if used.
     */
    public static void setMenuText (AbstractButton item, String text,
        boolean useMnemonic)
    {
        int amp = text.indexOf ('&');
        if (amp >= 0 && amp < text.length () - 1)
        {
            if (useMnemonic)
                item.setMnemonic (text.charAt (amp + 1));
            text = text.substring (0, amp) + text.substring (amp + 1);
        }
        item.setText (text);
    }
}
