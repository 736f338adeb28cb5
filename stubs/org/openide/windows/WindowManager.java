// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.windows;

/**
 * The window system.
 */
public class WindowManager
{
    /**
     * One fixed workspace here; NetBeans has several.
     */
    private final Workspace _current = new Workspace ();

    public Workspace getCurrentWorkspace ()
    {
        return _current;
    }
}
