// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.compiler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of compilers to run; start runs what they depend on first.
 */
public class CompilerJob
    implements Compilable
{
    private final Compiler.Depth _depth;
    private final List _compilers = new ArrayList ();

    public CompilerJob (Compiler.Depth depth)
    {
        _depth = depth;
    }

    public void add (Compiler c)
    {
        _compilers.add (c);
    }

    public Collection compilers ()
    {
        return new ArrayList (_compilers);
    }

    public Collection dependsOn ()
    {
        List deps = new ArrayList ();
        for (Iterator itr = _compilers.iterator (); itr.hasNext ();)
            deps.addAll (((Compiler) itr.next ()).dependsOn ());
        return deps;
    }

    /**
     * Run the dependencies, then the compilers not up to date, one group
     * per group class; false at the first failure.
     */
    public boolean start ()
    {
        // Compiles synchronously and returns a boolean here; in NetBeans, CompilerJob.start
        // returns a task that compiles in the background.
        for (Iterator itr = dependsOn ().iterator (); itr.hasNext ();)
        {
            Compilable dep = (Compilable) itr.next ();
            CompilerJob job;
            if (dep instanceof CompilerJob)
                job = (CompilerJob) dep;
            else
            {
                job = new CompilerJob (_depth);
                for (Iterator c = dep.compilers ().iterator (); c.hasNext ();)
                    job.add ((Compiler) c.next ());
            }
            if (!job.start ())
                return false;
        }

        Map groups = new LinkedHashMap ();
        try
        {
            for (Iterator itr = _compilers.iterator (); itr.hasNext ();)
            {
                Compiler c = (Compiler) itr.next ();
                if (c.isUpToDate ())
                    continue;
                CompilerGroup group = (CompilerGroup) groups.get
                    (c.compilerGroupClass ());
                if (group == null)
                {
                    group = (CompilerGroup) c.compilerGroupClass ().
                        getDeclaredConstructor ().newInstance ();
                    groups.put (c.compilerGroupClass (), group);
                }
                group.add (c);
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException (e.toString ());
        }
        for (Iterator itr = groups.values ().iterator (); itr.hasNext ();)
            if (!((CompilerGroup) itr.next ()).start ())
                return false;
        return true;
    }
}
