// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.properties;

import javax.swing.Icon;

/**
 * Makes one kind of property page.
 */
public abstract class PropertyPageFactory
{
    private final String _title;

    public PropertyPageFactory (String title, String tooltip, Icon icon)
    {
        _title = title;
    }

    public String getTitle ()
    {
        return _title;
    }

    public abstract PropertyPage createPropertyPage ();

    public int getDisplaySequence ()
    {
        return 0;
    }
}
