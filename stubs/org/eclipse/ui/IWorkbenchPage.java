// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui;

/**
 * The page of a window, showing its views.
 */
public interface IWorkbenchPage
{
    /**
     * The open view of the id, or null.
     */
    public IViewPart findView (String id);

    /**
     * Open the view of the id if needed, and activate it.
     */
    public IViewPart showView (String id)
        throws PartInitException;

    public void activate (IWorkbenchPart part);

    public IWorkbenchPart getActivePart ();

    public void bringToTop (IWorkbenchPart part);
}
