// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.loaders;

import java.awt.Image;
import java.beans.BeanInfo;

import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;

/**
 * The node of a data object.
 */
public class DataNode
    extends Node
{
    private final DataObject _obj;
    private String _iconBase;

    public DataNode (DataObject obj, Children ch)
    {
        _obj = obj;
        // The children argument is ignored in this stub, unlike NetBeans, which gives the node
        // those children.
        setName (obj.getPrimaryFile ().getName ());
    }

    public DataObject getDataObject ()
    {
        return _obj;
    }

    public void setIconBase (String base)
    {
        _iconBase = base;
    }

    /**
     * The image of the icon base: base.gif, or base32.gif for large icons.
     */
    public Image getIcon (int type)
    {
        if (_iconBase == null)
            return null;
        boolean small = type == BeanInfo.ICON_COLOR_16x16
            || type == BeanInfo.ICON_MONO_16x16;
        return Utilities.loadImage (_iconBase + ((small) ? "" : "32")
            + ".gif");
    }

    public Node.Cookie getCookie (Class type)
    {
        return _obj.getCookie (type);
    }

    public SystemAction[] getActions ()
    {
        return (_obj.getLoader () == null) ? new SystemAction[0]
            : _obj.getLoader ().getActions ();
    }
}
