// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Reports problems; this one prints them to System.err.
 */
public class ErrorManager
{
    public static final int WARNING = 16;
    public static final int ERROR = 65536;

    private static final ErrorManager _default = new ErrorManager ();
    private final Map _notes = new WeakHashMap ();

    public static ErrorManager getDefault ()
    {
        return _default;
    }

    public void notify (Throwable t)
    {
        notify (ERROR, t);
    }

    public void notify (int severity, Throwable t)
    {
        String note = getAnnotation (t);
        System.err.println (severity + ": " + ((note == null) ? "" : note));
        t.printStackTrace ();
    }

    public void log (int severity, String msg)
    {
        System.err.println (severity + ": " + msg);
    }

    /**
     * Attach a user message to the throwable.
     */
    public synchronized Throwable annotate (Throwable t, String msg)
    {
        _notes.put (t, msg);
        return t;
    }

    public synchronized String getAnnotation (Throwable t)
    {
        return (String) _notes.get (t);
    }
}
