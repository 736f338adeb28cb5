// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui;

/**
 * Access to the workbench, which the host sets.
 */
public class PlatformUI
{
    private static IWorkbench _workbench;

    public static IWorkbench getWorkbench ()
    {
        // Null until set; Eclipse throws IllegalStateException.
        return _workbench;
    }

    /**
     * The host's call: the running workbench.
     */
    public static void setWorkbench (IWorkbench workbench)
    {
        _workbench = workbench;
    }
}
