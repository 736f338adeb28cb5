// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeListener;

import org.openide.util.HelpCtx;

/**
 * A wizard: its panels share properties.
 */
public class WizardDescriptor
{
    private final Map _props = new HashMap ();

    public synchronized Object getProperty (String name)
    {
        return _props.get (name);
    }

    public synchronized void putProperty (String name, Object value)
    {
        _props.put (name, value);
    }

    /**
     * A step of a wizard.
     */
    public static interface Panel
    {
        public Component getComponent ();

        public HelpCtx getHelp ();

        public void readSettings (Object settings);

        public void storeSettings (Object settings);

        public boolean isValid ();

        public void addChangeListener (ChangeListener l);

        public void removeChangeListener (ChangeListener l);
    }

    /**
     * The order of a wizard's panels.
     */
    public static interface Iterator
    {
        public Panel current ();

        public String name ();

        public boolean hasNext ();

        public boolean hasPrevious ();

        public void nextPanel ();

        public void previousPanel ();

        public void addChangeListener (ChangeListener l);

        public void removeChangeListener (ChangeListener l);
    }
}
