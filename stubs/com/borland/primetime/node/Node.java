// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a project tree.
 */
public class Node
{
    private final Project _project;
    private final List _children = new ArrayList ();
    private final Map _props = new HashMap ();
    private Node _parent;
    private boolean _persistent;

    public Node (Project project, Node parent)
    {
        _project = project;
        setParent (parent);
    }

    public Project getProject ()
    {
        return (_project == null && this instanceof Project)
            ? (Project) this : _project;
    }

    public Node getParent ()
    {
        return _parent;
    }

    public void setParent (Node parent)
    {
        if (_parent != null)
            _parent._children.remove (this);
        _parent = parent;
        if (parent != null)
            parent._children.add (this);
    }

    public Node[] getDisplayChildren ()
    {
        return (Node[]) _children.toArray (new Node[_children.size ()]);
    }

    /**
     * Makes the node part of the saved project.
     */
    public void makePersistent ()
    {
        _persistent = true;
    }

    public boolean isPersistent ()
    {
        return _persistent;
    }

    public String getProperty (String name)
    {
        return (String) _props.get (name);
    }

    public void setProperty (String name, String value)
    {
        _props.put (name, value);
    }
}
