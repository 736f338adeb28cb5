package com.belridex.conf;

import java.io.Serializable;

/**
 * Base of the values: holds the property key, the aliases and the default.
 * Subclasses give the raw string form through {@link #getInternalString}
 * and {@link #setInternalString}; this class applies aliases and defaults.
 */
public abstract class AbstractValue
    implements Value, Serializable
{
    private static final String[] EMPTY = new String[0];

    private final String _prop;
    private String[] _aliases = EMPTY;
    private String _default = null;

    public AbstractValue (String prop)
    {
        _prop = prop;
    }

    public String getProperty ()
    {
        return _prop;
    }

    public String[] getAliases ()
    {
        return _aliases;
    }

    /**
     * Flat pairs of alias and value, e.g. <code>{"none", "0"}</code>;
     * a value may be null.
     */
    public void setAliases (String[] aliases)
    {
        // Null becomes the empty array, so callers can loop over the aliases without a null check.
        _aliases = (aliases == null) ? EMPTY : aliases;
    }

    /**
     * The string that a blank {@link #setString} stands for.
     */
    public void setDefault (String def)
    {
        _default = def;
    }

    public String getDefault ()
    {
        return _default;
    }

    public String getString ()
    {
        // With aliases {"none", "0"}, an internal "0" reads back as "none".
        return Configurations.alias (getInternalString (), this);
    }

    public void setString (String str)
    {
        // Blank or null input takes the default. The default is then unaliased like any other
        // string, so a default may name an alias.
        str = (str == null || str.trim ().length () == 0) ? _default
            : str.trim ();
        setInternalString (Configurations.unalias (str, this));
    }

    /**
     * The unaliased string form; null when unset.
     */
    protected abstract String getInternalString ();

    /**
     * Set from an unaliased string, which may be null.
     */
    protected abstract void setInternalString (String str);
}
