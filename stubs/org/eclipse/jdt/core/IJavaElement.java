// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jdt.core), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jdt.core;

import org.eclipse.core.resources.IResource;

/**
 * An element of the Java model.
 */
public interface IJavaElement
{
    /**
     * Throws no JavaModelException here, unlike Eclipse.
     */
    public IResource getUnderlyingResource ();
}
