// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.compiler;

import java.util.Collection;

/**
 * Something that compiles, after what it depends on.
 */
public interface Compilable
{
    public Collection compilers ();

    public Collection dependsOn ();
}
