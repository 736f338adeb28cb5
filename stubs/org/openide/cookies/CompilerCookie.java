// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.cookies;

import org.openide.compiler.Compiler;
import org.openide.compiler.CompilerJob;
import org.openide.nodes.Node;

/**
 * Adds the object's compilers to a job.
 */
public interface CompilerCookie
    extends Node.Cookie
{
    public void addToJob (CompilerJob job, Compiler.Depth depth);

    public boolean isDepthSupported (Compiler.Depth depth);

    /**
     * Build: compile everything again.
     */
    public static interface Build
        extends CompilerCookie
    {
    }

    /**
     * Compile what changed.
     */
    public static interface Compile
        extends CompilerCookie
    {
    }
}
