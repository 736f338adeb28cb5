// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.resources), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.resources;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;

/**
 * A file of the workspace.
 */
public interface IFile
    extends IResource
{
    public InputStream getContents ()
        throws CoreException;
}
