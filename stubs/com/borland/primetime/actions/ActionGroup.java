// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.actions;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * A menu or toolbar group of actions.
 */
public class ActionGroup
{
    private final List _actions = new ArrayList ();

    public void add (Action action)
    {
        _actions.add (action);
    }

    public Action[] getActions ()
    {
        return (Action[]) _actions.toArray (new Action[_actions.size ()]);
    }
}
