// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui.part), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui.part;

import org.eclipse.ui.IViewPart;

/**
 * Base of views.
 */
public abstract class ViewPart
    implements IViewPart
{
    public void dispose ()
    {
    }
}
