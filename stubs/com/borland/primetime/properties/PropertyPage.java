// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.properties;

import com.borland.primetime.help.HelpTopic;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A page of a property dialog.
 */
public abstract class PropertyPage
    extends JPanel
{
    private String _error;

    public PropertyPage (LayoutManager layout)
    {
        super (layout);
    }

    public abstract void readProperties ();

    public abstract void writeProperties ();

    public abstract HelpTopic getHelpTopic ();

    public boolean isPageValid ()
    {
        _error = null;
        return true;
    }

    /**
     * Shows why the page is not valid.
     */
    public void reportValidationError (Component c, String message)
    {
        // The message is only kept here for getValidationError; JBuilder shows it to the user.
        _error = message;
    }

    /**
     * The last validation error shown, or null.
     */
    public String getValidationError ()
    {
        return _error;
    }
}
