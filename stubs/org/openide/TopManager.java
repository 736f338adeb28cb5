// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide;

import java.util.HashMap;
import java.util.Map;

import org.openide.windows.InputOutput;
import org.openide.windows.WindowManager;

/**
 * The IDE's services; the host installs its own with setDefault.
 */
public class TopManager
{
    private static TopManager _default;

    private final Map _ios = new HashMap ();
    private final WindowManager _windows = new WindowManager ();

    public static synchronized TopManager getDefault ()
    {
        if (_default == null)
            _default = new TopManager ();
        return _default;
    }

    public static synchronized void setDefault (TopManager tm)
    {
        _default = tm;
    }

    public WindowManager getWindowManager ()
    {
        return _windows;
    }

    /**
     * The output tab of the name; a new one if asked or missing.
     */
    public synchronized InputOutput getIO (String name, boolean newIO)
    {
        InputOutput io = (InputOutput) _ios.get (name);
        if (io == null || newIO)
        {
            io = new InputOutput (name);
            _ios.put (name, io);
        }
        return io;
    }

    /**
     * Show the message to the user and return the chosen option; this
     * plain IDE shows nothing and answers CLOSED_OPTION.
     */
    public Object notify (NotifyDescriptor nd)
    {
        return NotifyDescriptor.CLOSED_OPTION;
    }

    public ErrorManager getErrorManager ()
    {
        return ErrorManager.getDefault ();
    }
}
