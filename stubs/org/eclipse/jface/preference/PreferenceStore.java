// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.preference), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.preference;

import java.util.Properties;

/**
 * A preference store in memory.
 */
public class PreferenceStore
    implements IPreferenceStore
{
    private final Properties _defaults = new Properties ();
    private final Properties _values = new Properties (_defaults);

    public boolean contains (String name)
    {
        return _values.getProperty (name) != null;
    }

    public String getString (String name)
    {
        return _values.getProperty (name, "");
    }

    public int getInt (String name)
    {
        try
        {
            return Integer.parseInt (getString (name));
        }
        catch (NumberFormatException nfe)
        {
            return 0;
        }
    }

    public boolean getBoolean (String name)
    {
        return "true".equals (getString (name));
    }

    public void setDefault (String name, String value)
    {
        _defaults.setProperty (name, value);
    }

    public void setDefault (String name, int value)
    {
        setDefault (name, String.valueOf (value));
    }

    public void setDefault (String name, boolean value)
    {
        setDefault (name, String.valueOf (value));
    }

    /**
     * Setting the current value (an unknown one is empty) changes nothing.
     */
    public void setValue (String name, String value)
    {
        // No property change listeners are told, unlike Eclipse's store.
        if (!getString (name).equals (value))
            _values.setProperty (name, value);
    }
}
