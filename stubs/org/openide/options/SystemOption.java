// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.options;

import org.openide.util.HelpCtx;
import org.openide.util.SharedClassObject;

/**
 * A page of the IDE options: a bean whose properties are the settings.
 */
public abstract class SystemOption
    extends SharedClassObject
{
    public SystemOption ()
    {
    }

    public abstract String displayName ();

    public HelpCtx getHelpCtx ()
    {
        return HelpCtx.DEFAULT_HELP;
    }
}
