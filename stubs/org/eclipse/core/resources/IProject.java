// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.resources), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A project, described by its <code>.project</code> file.
 */
public interface IProject
    extends IContainer
{
    public IProjectDescription getDescription ()
        throws CoreException;

    public void setDescription (IProjectDescription desc,
        IProgressMonitor monitor)
        throws CoreException;
}
