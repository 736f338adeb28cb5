// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.editor;

import javax.swing.Action;

/**
 * Offers an action for the editor's context menu, or null.
 */
public interface EditorContextActionProvider
{
    public Action getContextAction (EditorPane editor);

    public int getPriority ();
}
