// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.properties;

import com.borland.primetime.ide.Browser;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered property groups and the property dialog.
 */
public class PropertyManager
{
    private static final List _groups = new ArrayList ();

    public static void registerPropertyGroup (PropertyGroup group)
    {
        group.initializeProperties ();
        _groups.add (group);
    }

    public static PropertyGroup[] getPropertyGroups ()
    {
        return (PropertyGroup[]) _groups.toArray
            (new PropertyGroup[_groups.size ()]);
    }

    /**
     * Opens the dialog with a page from each group that has one for the
     * topic; the pages read their properties.
     */
    public static void showPropertyDialog (Browser browser, String title,
        Object topic, Object selectedPage)
    {
        List pages = new ArrayList ();
        for (int i = 0; i < _groups.size (); i++)
        {
            PropertyPageFactory f = ((PropertyGroup) _groups.get (i))
                .getPageFactory (topic);
            if (f != null)
            {
                PropertyPage page = f.createPropertyPage ();
                page.readProperties ();
                pages.add (page);
            }
        }
        PropertyDialog.open (title, (PropertyPage[]) pages.toArray
            (new PropertyPage[pages.size ()]));
    }
}
