// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.dialogs), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.dialogs;

/**
 * Button ids of dialogs.
 */
public interface IDialogConstants
{
    public static final int OK_ID = 0;
    public static final int CANCEL_ID = 1;
}
