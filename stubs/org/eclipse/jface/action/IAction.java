// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.action), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.action;

/**
 * The action proxy a delegate runs for; the plug-in only passes it on.
 */
public interface IAction
{
}
