// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.nodes;

import java.beans.FeatureDescriptor;

import org.openide.util.actions.SystemAction;

/**
 * A node of the explorer, giving cookies and actions.
 */
public abstract class Node
    extends FeatureDescriptor
{
    public abstract Node.Cookie getCookie (Class type);

    public abstract SystemAction[] getActions ();

    /**
     * Marker of the things a node offers.
     */
    public static interface Cookie
    {
    }
}
