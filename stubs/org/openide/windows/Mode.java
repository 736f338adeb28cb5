// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.windows;

import java.util.ArrayList;
import java.util.List;

/**
 * A place of a workspace holding top components.
 */
public class Mode
{
    private final String _name;
    private final List _tcs = new ArrayList ();

    Mode (String name)
    {
        _name = name;
    }

    public String getName ()
    {
        return _name;
    }

    public synchronized void dockInto (TopComponent tc)
    {
        if (!_tcs.contains (tc))
            _tcs.add (tc);
    }

    synchronized void remove (TopComponent tc)
    {
        _tcs.remove (tc);
    }

    public synchronized List getTopComponents ()
    {
        return new ArrayList (_tcs);
    }
}
