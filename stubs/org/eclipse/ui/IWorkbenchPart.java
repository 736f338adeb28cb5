// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * A view or an editor.
 */
public interface IWorkbenchPart
{
    public void createPartControl (Composite parent);

    public void setFocus ();

    public void dispose ();
}
