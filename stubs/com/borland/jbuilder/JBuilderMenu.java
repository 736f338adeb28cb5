// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder;

import com.borland.primetime.actions.ActionGroup;

/**
 * The main menu groups.
 */
public class JBuilderMenu
{
    public static final ActionGroup GROUP_Tools = new ActionGroup ();
}
