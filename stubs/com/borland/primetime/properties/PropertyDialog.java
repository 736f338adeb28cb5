// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.properties;

/**
 * The property dialog. It is not drawn: it stays open until {@link #ok}
 * or {@link #cancel} is called on it.
 */
public class PropertyDialog
{
    private static PropertyDialog _open;

    private final String _title;
    private final PropertyPage[] _pages;

    private PropertyDialog (String title, PropertyPage[] pages)
    {
        _title = title;
        _pages = pages;
    }

    static void open (String title, PropertyPage[] pages)
    {
        _open = new PropertyDialog (title, pages);
    }

    /**
     * The open dialog, or null.
     */
    public static PropertyDialog getOpenDialog ()
    {
        return _open;
    }

    public static Object getLastSelectedPage ()
    {
        return null;
    }

    public String getTitle ()
    {
        return _title;
    }

    public PropertyPage[] getPages ()
    {
        return _pages;
    }

    /**
     * Writes the pages and closes, if every page is valid.
     */
    public boolean ok ()
    {
        for (int i = 0; i < _pages.length; i++)
            if (!_pages[i].isPageValid ())
                return false;
        for (int i = 0; i < _pages.length; i++)
            _pages[i].writeProperties ();
        _open = null;
        return true;
    }

    public void cancel ()
    {
        _open = null;
    }
}
