// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.dialogs), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.dialogs;

import org.eclipse.swt.widgets.Shell;

/**
 * Message dialogs; here the host writes them to the error stream.
 */
public class MessageDialog
{
    public static void openError (Shell parent, String title, String message)
    {
        // Prints to the error stream; Eclipse opens a modal dialog.
        System.err.println (title + ": " + message);
    }
}
