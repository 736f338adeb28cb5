// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.ide;

import com.borland.primetime.node.Node;

import javax.swing.Action;

/**
 * Offers an action for the nodes selected in the project view, or null.
 */
public interface ContextActionProvider
{
    public Action getContextAction (Browser browser, Node[] nodes);

    public int getPriority ();
}
