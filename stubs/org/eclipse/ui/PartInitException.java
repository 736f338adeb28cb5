// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui;

/**
 * A part could not be made.
 */
public class PartInitException
    extends Exception
{
    public PartInitException (String msg)
    {
        super (msg);
    }
}
