package com.belridex.conf;

/**
 * A named setting of a {@link Configuration}, read and written as a string.
 */
public interface Value
{
    /**
     * The property key, e.g. <code>kodo.DataCache</code>.
     */
    public String getProperty ();

    /**
     * The value as a string, aliased where an alias matches.
     */
    public String getString ();

    /**
     * Set the value from a string; aliases are resolved and a blank
     * string means the default.
     */
    public void setString (String str);

    /**
     * Flat pairs of alias and value; never null.
     */
    public String[] getAliases ();
}
