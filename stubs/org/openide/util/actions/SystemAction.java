// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.util.actions;

import javax.swing.Icon;

import org.openide.util.HelpCtx;
import org.openide.util.SharedClassObject;

/**
 * A shared action of the IDE.
 */
public abstract class SystemAction
    extends SharedClassObject
{
    private Icon _icon;

    public static SystemAction get (Class cls)
    {
        return (SystemAction) findObject (cls, true);
    }

    /**
     * Abstract in NetBeans; here the simple class name.
     */
    public String getName ()
    {
        String name = getClass ().getName ();
        return name.substring (name.lastIndexOf ('.') + 1);
    }

    public HelpCtx getHelpCtx ()
    {
        return HelpCtx.DEFAULT_HELP;
    }

    public void setIcon (Icon icon)
    {
        _icon = icon;
    }

    public Icon getIcon ()
    {
        return _icon;
    }

    protected String iconResource ()
    {
        return null;
    }
}
