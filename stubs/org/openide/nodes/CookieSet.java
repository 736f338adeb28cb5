// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.nodes;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The cookies of a data object.
 */
public final class CookieSet
{
    private final List _cookies = new ArrayList ();

    /**
     * This stub fires no change event on add or remove, unlike NetBeans.
     */
    public synchronized void add (Node.Cookie cookie)
    {
        if (!_cookies.contains (cookie))
            _cookies.add (cookie);
    }

    public synchronized void remove (Node.Cookie cookie)
    {
        _cookies.remove (cookie);
    }

    /**
     * The first cookie of the given type, or null.
     */
    public synchronized Node.Cookie getCookie (Class type)
    {
        for (Iterator itr = _cookies.iterator (); itr.hasNext ();)
        {
            Object cookie = itr.next ();
            if (type.isInstance (cookie))
                return (Node.Cookie) cookie;
        }
        return null;
    }
}
