// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.ide;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action run against the active browser.
 */
public abstract class BrowserAction
    extends AbstractAction
{
    public BrowserAction (String shortText, char mnemonic, String longText,
        Icon smallIcon, String altShortText)
    {
        super (shortText, smallIcon);
        putValue (SHORT_DESCRIPTION, longText);
        putValue (MNEMONIC_KEY, new Integer (mnemonic));
    }

    public String getShortText ()
    {
        return (String) getValue (NAME);
    }

    public abstract void actionPerformed (Browser browser);

    public void actionPerformed (ActionEvent e)
    {
        actionPerformed (Browser.getActiveBrowser ());
    }
}
