// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.editor;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;

/**
 * The editors and their context menu.
 */
public class EditorManager
{
    private static final List _providers = new ArrayList ();

    public static void registerContextActionProvider
        (EditorContextActionProvider p)
    {
        _providers.add (p);
    }

    /**
     * The context menu of the given editor.
     */
    public static Action[] getContextActions (EditorPane editor)
    {
        List actions = new ArrayList ();
        for (int i = 0; i < _providers.size (); i++)
        {
            Action a = ((EditorContextActionProvider) _providers.get (i))
                .getContextAction (editor);
            if (a != null)
                actions.add (a);
        }
        return (Action[]) actions.toArray (new Action[actions.size ()]);
    }
}
