/*
 * Holds a string setting as is: the typed accessors and the internal string hooks all share one
 * field, so null stays null.
 */
package com.belridex.conf;

/**
 * A string setting.
 */
public class StringValue
    extends AbstractValue
{
    private String _value = null;

    public StringValue (String prop)
    {
        super (prop);
    }

    public String get ()
    {
        return _value;
    }

    public void set (String value)
    {
        _value = value;
    }

    protected String getInternalString ()
    {
        return _value;
    }

    /**
     * Stores the text untouched, with no trimming or parsing, unlike IntValue.
     */
    protected void setInternalString (String str)
    {
        _value = str;
    }
}
