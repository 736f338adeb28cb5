// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.resources), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.resources;

/**
 * A project's description: here only its build commands.
 */
public interface IProjectDescription
{
    public ICommand[] getBuildSpec ();

    public void setBuildSpec (ICommand[] commands);
}
