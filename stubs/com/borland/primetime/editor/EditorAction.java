// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.editor;

import javax.swing.AbstractAction;

/**
 * An action of the editor's context menu.
 */
public abstract class EditorAction
    extends AbstractAction
{
    public EditorAction (String name)
    {
        super (name);
    }
}
