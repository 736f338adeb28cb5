// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.resources), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.resources;

/**
 * The workspace.
 */
public interface IWorkspace
{
    public IWorkspaceRoot getRoot ();
}
