// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.preference), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.preference;

/**
 * Named preferences with defaults.
 */
public interface IPreferenceStore
{
    /**
     * Whether a value or a default is known for the name.
     */
    public boolean contains (String name);

    public String getString (String name);

    public int getInt (String name);

    public boolean getBoolean (String name);

    public void setDefault (String name, String value);

    public void setDefault (String name, int value);

    public void setDefault (String name, boolean value);

    public void setValue (String name, String value);
}
