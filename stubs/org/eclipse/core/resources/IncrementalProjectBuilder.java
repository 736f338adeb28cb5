// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.resources), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.resources;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A builder that a project's build command names.
 */
public abstract class IncrementalProjectBuilder
{
    public static final int FULL_BUILD = 6;

    private IProject _project;

    public final IProject getProject ()
    {
        return _project;
    }

    protected abstract IProject[] build (int kind, Map args,
        IProgressMonitor monitor)
        throws CoreException;

    /**
     * The host's call: run this builder on a project.
     */
    public final IProject[] build (IProject project, int kind,
        IProgressMonitor monitor)
        throws CoreException
    {
        _project = project;
        // Args is always empty here; Eclipse passes the build command's arguments.
        return build (kind, new HashMap (), monitor);
    }
}
