// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.build;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One build of a project: tasks by target, the order of targets, and the
 * problems and messages reported.
 */
public class BuildProcess
{
    private final Project _project;
    private final Map _tasks = new LinkedHashMap ();
    private final List _order = new ArrayList ();
    private final List _problems = new ArrayList ();
    private final List _messages = new ArrayList ();

    public BuildProcess (Project project)
    {
        _project = project;
    }

    /**
     * Has every registered builder update the build for the nodes, then runs
     * the tasks; a target runs after those it is ordered after.
     */
    public static BuildProcess build (Project project, Node[] nodes)
    {
        BuildProcess process = new BuildProcess (project);
        Builder[] builders = BuilderManager.getBuilders ();
        for (int i = 0; i < builders.length; i++)
        {
            for (int j = 0; j < nodes.length; j++)
                builders[i].updateBuildProcess (process, nodes[j]);
            builders[i].endUpdateBuildProcess (process);
        }
        List done = new ArrayList ();
        for (int n = -1; n < done.size ();)
        {
            n = done.size ();
            for (Iterator i = process._tasks.keySet ().iterator (); i.hasNext ();)
            {
                String target = (String) i.next ();
                if (done.contains (target) || !process.ready (target, done))
                    continue;
                List tasks = (List) process._tasks.get (target);
                for (int j = 0; j < tasks.size (); j++)
                    if (!((BuildTask) tasks.get (j)).build (process))
                        return process;
                done.add (target);
            }
        }
        return process;
    }

    private boolean ready (String target, List done)
    {
        for (int i = 0; i < _order.size (); i++)
        {
            String[] dep = (String[]) _order.get (i);
            if (dep[1].equals (target) && _tasks.containsKey (dep[0])
                && !done.contains (dep[0]))
                return false;
        }
        return true;
    }

    public Project getProject ()
    {
        return _project;
    }

    public BuildTask getFirstBuildTask (String target, Class cls)
    {
        List tasks = (List) _tasks.get (target);
        for (int i = 0; tasks != null && i < tasks.size (); i++)
            if (cls.isInstance (tasks.get (i)))
                return (BuildTask) tasks.get (i);
        return null;
    }

    public BuildTask createTask (Class cls, String target)
    {
        BuildTask task;
        try
        {
            task = (BuildTask) cls.newInstance ();
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException (e.toString ());
        }
        List tasks = (List) _tasks.get (target);
        if (tasks == null)
            _tasks.put (target, tasks = new ArrayList ());
        tasks.add (task);
        return task;
    }

    /**
     * Orders the target <code>then</code> after the target <code>first</code>.
     */
    public void addDependency (String first, String then)
    {
        _order.add (new String[]{ first, then });
    }

    public void fireBuildProblem (Url url, boolean error, String msg, int line,
        int column, HelpTopic help)
    {
        _problems.add (url + ": " + msg);
    }

    public void fireBuildMessage (String file, String msg)
    {
        _messages.add (file + ": " + msg);
    }

    public List getProblems ()
    {
        return _problems;
    }
}
