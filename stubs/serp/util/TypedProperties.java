// Stand-in for serp.util.TypedProperties (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.util.Properties;

/**
 * Properties with typed getters. Setting a key to null removes it.
 */
public class TypedProperties
    extends Properties
{
    public TypedProperties ()
    {
    }

    public TypedProperties (Properties defaults)
    {
        super (defaults);
    }

    public Object setProperty (String key, String value)
    {
        if (value == null)
            return remove (key);
        return super.setProperty (key, value);
    }

    public Object setProperty (String key, boolean value)
    {
        return setProperty (key, String.valueOf (value));
    }

    /**
     * Remove the given key, returning its value.
     */
    public String removeProperty (String key)
    {
        Object val = remove (key);
        return (val instanceof String) ? (String) val : null;
    }

    /**
     * True if the value of the key is "true", ignoring case.
     */
    public boolean getBooleanProperty (String key)
    {
        String val = getProperty (key);
        return (val != null) && "true".equalsIgnoreCase (val.trim ());
    }

    /**
     * The value of the key as an int, 0 if unset.
     */
    public int getIntProperty (String key)
    {
        return getIntProperty (key, 0);
    }

    public int getIntProperty (String key, int def)
    {
        String val = getProperty (key);
        return (val == null) ? def : Integer.parseInt (val.trim ());
    }

    public double getDoubleProperty (String key, double def)
    {
        String val = getProperty (key);
        return (val == null) ? def : Double.parseDouble (val.trim ());
    }
}
