// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.resources), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.IPath;

/**
 * A resource holding others.
 */
public interface IContainer
    extends IResource
{
    /**
     * The member at the given path relative to this container, or null.
     */
    public IResource findMember (IPath path);
}
