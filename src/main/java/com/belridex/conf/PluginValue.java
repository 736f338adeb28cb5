package com.belridex.conf;

/**
 * A plugin setting: a class name (or its alias) with optional bean
 * properties, written <code>alias(Key=Value,...)</code>.
 */
public class PluginValue
    extends AbstractValue
{
    /**
     * Held unaliased; null means no plugin class is set.
     */
    private String _name = null;
    private String _props = null;

    public PluginValue (String prop)
    {
        super (prop);
    }

    /**
     * The plugin class name, unaliased; null for none.
     */
    public String getClassName ()
    {
        return _name;
    }

    public void setClassName (String name)
    {
        _name = name;
    }

    /**
     * The bean properties of the plugin, or null.
     */
    public String getProperties ()
    {
        return _props;
    }

    protected String getInternalString ()
    {
        return Configurations.getPlugin (Configurations.alias (_name, this),
            _props);
    }

    protected void setInternalString (String str)
    {
        // Properties are read from the input before str may be swapped for the default below, so
        // K=V input keeps its own properties.
        _props = Configurations.getProperties (str);
        // properties alone (K=V) keep the default class
        if (_props != null && Configurations.getClassName (str) == null)
            str = getDefault ();
        _name = Configurations.unalias (Configurations.getClassName (str),
            this);
    }
}
