// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.src;

import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

/**
 * An element of the source model; its cookies are its data object's.
 */
public abstract class Element
{
    private final DataObject _owner;

    Element (DataObject owner)
    {
        _owner = owner;
    }

    public Node.Cookie getCookie (Class type)
    {
        return (_owner == null) ? null : _owner.getCookie (type);
    }
}
