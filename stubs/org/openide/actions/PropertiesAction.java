// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.actions;

import org.openide.util.actions.SystemAction;

/**
 * The IDE's Properties action.
 */
public class PropertiesAction
    extends SystemAction
{
}
