// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.node;

import com.borland.primetime.vfs.Url;

import java.util.HashMap;
import java.util.Map;

/**
 * A project: the root of its node tree, in its own directory.
 */
public class Project
    extends Node
{
    private final Map _nodes = new HashMap ();
    private final Url _path;

    public Project (Url path)
    {
        super (null, null);
        _path = path;
    }

    public Url getProjectPath ()
    {
        return _path;
    }

    /**
     * The node of the location, made of the class registered for its
     * extension on first request.
     */
    public synchronized Node getNode (Url url)
    {
        Node node = (Node) _nodes.get (url);
        if (node == null)
        {
            String name = url.getFileObject ().getName ();
            Class cls = FileNode.getFileNodeClass
                (name.substring (name.lastIndexOf ('.') + 1));
            try
            {
                node = (Node) cls.getConstructor (new Class[]{ Project.class,
                    Node.class, Url.class }).newInstance (new Object[]{ this,
                    null, url });
            }
            catch (Exception e)
            {
                throw new IllegalStateException (e.toString ());
            }
            _nodes.put (url, node);
        }
        return node;
    }

    /**
     * The fire methods notify nothing here; in JBuilder they tell the project's listeners of the
     * change.
     */
    public void fireNodeChanged (Node node)
    {
    }

    public void fireChildrenChanged (Node node)
    {
    }

    public void check ()
    {
    }

    public void refresh ()
    {
    }
}
