// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jdt.core), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jdt.core;

/**
 * The Java projects of the workspace.
 */
public interface IJavaModel
{
    /**
     * Throws no JavaModelException here, unlike Eclipse.
     */
    public IJavaProject[] getJavaProjects ();
}
