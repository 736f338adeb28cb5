// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jdt.core), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jdt.core;

import org.eclipse.core.runtime.IPath;

/**
 * A Java project: its class path and output folder, as workspace paths.
 */
public interface IJavaProject
    extends IJavaElement
{
    /**
     * Neither method throws JavaModelException here, unlike Eclipse.
     */
    public IClasspathEntry[] getResolvedClasspath (boolean ignoreUnresolved);

    public IPath getOutputLocation ();
}
