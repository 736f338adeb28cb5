// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;

/**
 * The work of an action of an action set, bound to a window.
 */
public interface IWorkbenchWindowActionDelegate
{
    public void init (IWorkbenchWindow window);

    public void dispose ();

    public void run (IAction action);

    public void selectionChanged (IAction action, ISelection selection);
}
