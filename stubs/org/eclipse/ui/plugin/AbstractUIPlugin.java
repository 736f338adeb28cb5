// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.ui.plugin), which no served artifact carries: only what the plug-in calls.
package org.eclipse.ui.plugin;

import org.eclipse.core.runtime.ILog;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;

/**
 * Base of plug-ins with a user interface: a preference store, a log (here
 * the error stream) and the workbench.
 */
public abstract class AbstractUIPlugin
{
    private final IPreferenceStore _store = new PreferenceStore ();

    public AbstractUIPlugin (IPluginDescriptor descriptor)
    {
    }

    public IWorkbench getWorkbench ()
    {
        return PlatformUI.getWorkbench ();
    }

    public IPreferenceStore getPreferenceStore ()
    {
        return _store;
    }

    public ILog getLog ()
    {
        return new ILog ()
        {
            public void log (IStatus status)
            {
                // Prints to System.err; Eclipse writes statuses to the platform log instead.
                System.err.println (status.getSeverity () + " "
                    + status.getMessage ());
            }
        };
    }
}
