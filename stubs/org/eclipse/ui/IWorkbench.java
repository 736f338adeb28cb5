// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui;

/**
 * The workbench.
 */
public interface IWorkbench
{
    /**
     * The active window, or null.
     */
    public IWorkbenchWindow getActiveWorkbenchWindow ();
}
