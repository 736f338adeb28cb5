// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.compiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * One compilation; compilers of the same group class run together.
 */
public abstract class Compiler
    implements Compilable
{
    public static final Depth DEPTH_ONE = new Depth ();
    public static final Depth DEPTH_INFINITE = new Depth ();

    private final List _deps = new ArrayList ();

    public abstract Class compilerGroupClass ();

    protected abstract boolean isUpToDate ();

    /**
     * Have the compilable compiled before this one.
     */
    public final void dependsOn (Compilable c)
    {
        _deps.add (c);
    }

    public final Collection compilers ()
    {
        return Collections.singleton (this);
    }

    public final Collection dependsOn ()
    {
        return Collections.unmodifiableList (_deps);
    }

    /**
     * How deep into folders a compilation goes.
     */
    public static final class Depth
    {
        Depth ()
        {
        }
    }
}
