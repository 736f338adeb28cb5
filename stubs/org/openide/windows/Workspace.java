// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.windows;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A workspace of modes.
 */
public class Workspace
{
    private final List _modes = new ArrayList ();

    public synchronized Mode findMode (TopComponent tc)
    {
        for (Iterator itr = _modes.iterator (); itr.hasNext ();)
        {
            Mode mode = (Mode) itr.next ();
            if (mode.getTopComponents ().contains (tc))
                return mode;
        }
        return null;
    }

    /**
     * The mode of the name, made if missing; the icon may be null.
     */
    public synchronized Mode createMode (String name, String displayName,
        URL icon)
    {
        for (Iterator itr = _modes.iterator (); itr.hasNext ();)
        {
            Mode mode = (Mode) itr.next ();
            if (mode.getName ().equals (name))
                return mode;
        }
        Mode mode = new Mode (name);
        _modes.add (mode);
        return mode;
    }
}
