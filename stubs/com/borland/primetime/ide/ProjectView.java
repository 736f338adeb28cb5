// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.ide;

import com.borland.primetime.node.Node;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * The project tree and its context menu.
 */
public class ProjectView
{
    private static final List _providers = new ArrayList ();

    public static void registerContextActionProvider (ContextActionProvider p)
    {
        _providers.add (p);
    }

    /**
     * The context menu for the given selection: the action of each provider
     * that offers one.
     */
    public static Action[] getContextActions (Browser browser, Node[] nodes)
    {
        List actions = new ArrayList ();
        for (int i = 0; i < _providers.size (); i++)
        {
            Action a = ((ContextActionProvider) _providers.get (i))
                .getContextAction (browser, nodes);
            if (a != null)
                actions.add (a);
        }
        return (Action[]) actions.toArray (new Action[actions.size ()]);
    }

    public void showNode (Node node)
    {
    }

    public void refreshTree ()
    {
    }
}
