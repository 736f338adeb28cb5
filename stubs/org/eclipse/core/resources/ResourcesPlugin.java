// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.resources), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.resources;

/**
 * Access to the workspace, which the host sets.
 */
public class ResourcesPlugin
{
    private static IWorkspace _workspace;

    public static IWorkspace getWorkspace ()
    {
        return _workspace;
    }

    /**
     * The host's call: the workspace it opened.
     */
    public static void setWorkspace (IWorkspace workspace)
    {
        _workspace = workspace;
    }
}
