/*
 * A configuration value backed by a primitive boolean that starts at the given default.
 * setFromProperties leaves it unchanged when the property is missing, so the default or an earlier
 * setting stays in effect.
 */
package kodo.jdbc.migration.kodo2.conf;

import serp.util.TypedProperties;

/**
 * Configuration value holding a primitive boolean.
 */
public class BooleanValue
    extends Value
{
    private boolean _value;

    public BooleanValue (String prop, boolean def, Class configClass,
        boolean expert, String type)
    {
        super (prop, configClass, expert, type);
        _value = def;
    }

    public void set (boolean value)
    {
        _value = value;
    }

    public boolean get ()
    {
        return _value;
    }

    public String getString ()
    {
        return String.valueOf (_value);
    }

    /**
     * "true" in any case sets true; anything else false.
     */
    public void setString (String str)
    {
        _value = str != null && "true".equalsIgnoreCase (str.trim ());
    }

    public void setFromProperties (TypedProperties props)
    {
        String str = props.getProperty (getProperty ());
        if (str != null)
            setString (str);
    }
}
