// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jdt.core), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jdt.core;

import org.eclipse.core.resources.IWorkspaceRoot;

/**
 * Access to the Java model of the workspace, which the host sets.
 */
public class JavaCore
{
    private static IJavaModel _model;

    public static IJavaModel create (IWorkspaceRoot root)
    {
        // Root is ignored, so a null root still gives the model; Eclipse gives null.
        return _model;
    }

    /**
     * The host's call: the Java model of its workspace.
     */
    public static void setJavaModel (IJavaModel model)
    {
        _model = model;
    }
}
