// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui;

/**
 * A preference page of the workbench's preference dialog.
 */
public interface IWorkbenchPreferencePage
{
    public void init (IWorkbench workbench);
}
