package com.belridex.conf;

import serp.util.Localizer;

/**
 * An int setting; aliases map names to decimal strings.
 */
public class IntValue
    extends AbstractValue
{
    private static final Localizer _loc = Localizer.forPackage
        (IntValue.class);

    private int _value = 0;

    public IntValue (String prop)
    {
        super (prop);
    }

    public int get ()
    {
        return _value;
    }

    public void set (int value)
    {
        _value = value;
    }

    protected String getInternalString ()
    {
        return String.valueOf (_value);
    }

    /**
     * A null string sets 0; text that is no integer is refused.
     */
    protected void setInternalString (String str)
    {
        if (str == null)
        {
            _value = 0;
            return;
        }
        try
        {
            // Surrounding spaces are ignored. Text outside the int range, such as "3000000000",
            // fails to parse and is refused like any other bad text.
            _value = Integer.parseInt (str.trim ());
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException (_loc.get ("bad-int",
                getProperty (), str), nfe);
        }
    }
}
