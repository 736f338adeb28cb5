// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.resources), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file, folder, project or the root of the workspace.
 */
public interface IResource
{
    public static final int DEPTH_ONE = 1;

    public String getName ();

    /**
     * The extension without its dot, or null.
     */
    public String getFileExtension ();

    /**
     * The absolute path in the local file system.
     */
    public IPath getLocation ();

    public IProject getProject ();

    public IContainer getParent ();

    public void refreshLocal (int depth, IProgressMonitor monitor)
        throws CoreException;

    /**
     * Visit this resource and, while the visitor returns true, its members.
     */
    public void accept (IResourceVisitor visitor)
        throws CoreException;
}
