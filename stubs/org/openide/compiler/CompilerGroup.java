// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.compiler;

/**
 * Runs the compilers of one group class.
 */
public abstract class CompilerGroup
{
    public abstract void add (Compiler c);

    public abstract boolean start ();
}
