// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jdt.core), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jdt.core;

import org.eclipse.core.runtime.IPath;

/**
 * An entry of a project's class path.
 */
public interface IClasspathEntry
{
    public static final int CPE_LIBRARY = 1;
    public static final int CPE_PROJECT = 2;
    public static final int CPE_SOURCE = 3;

    public int getEntryKind ();

    public IPath getPath ();
}
