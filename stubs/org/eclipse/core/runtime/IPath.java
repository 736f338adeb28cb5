// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.runtime), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.runtime;

import java.io.File;

/**
 * A path of '/'-separated segments.
 */
public interface IPath
{
    public IPath makeAbsolute ();

    public File toFile ();
}
