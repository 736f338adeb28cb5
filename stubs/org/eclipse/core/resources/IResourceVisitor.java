// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.resources), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

/**
 * Visits resources; returns whether to visit the members too.
 */
public interface IResourceVisitor
{
    public boolean visit (IResource resource)
        throws CoreException;
}
