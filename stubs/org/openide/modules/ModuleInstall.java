// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.modules;

import org.openide.util.SharedClassObject;

/**
 * Set-up of a module, called by the IDE.
 */
public class ModuleInstall
    extends SharedClassObject
{
    /**
     * The module was installed for the first time.
     */
    public void installed ()
    {
        restored ();
    }

    /**
     * The IDE started with the module installed.
     */
    public void restored ()
    {
    }
}
