package com.belridex.conf;

import serp.util.Localizer;

/**
 * A boolean setting; aliases map names to "true" or "false".
 */
public class BooleanValue
    extends AbstractValue
{
    private static final Localizer _loc = Localizer.forPackage
        (BooleanValue.class);

    private boolean _value = false;

    public BooleanValue (String prop)
    {
        super (prop);
    }

    public boolean get ()
    {
        return _value;
    }

    public void set (boolean value)
    {
        _value = value;
    }

    protected String getInternalString ()
    {
        return String.valueOf (_value);
    }

    /**
     * A null string sets false; anything but true or false is refused.
     */
    protected void setInternalString (String str)
    {
        // Case and surrounding spaces are ignored, so " TRUE " sets true. Any other word, such as
        // "yes", is refused unless an alias first maps it to true or false.
        if (str == null || "false".equalsIgnoreCase (str.trim ()))
            _value = false;
        else if ("true".equalsIgnoreCase (str.trim ()))
            _value = true;
        else
            throw new IllegalArgumentException (_loc.get ("bad-boolean",
                getProperty (), str));
    }
}
