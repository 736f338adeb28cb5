package com.belridex.conf;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of strings, written comma-separated.
 */
public class StringListValue
    extends AbstractValue
{
    /**
     * One shared empty array, so get never returns null and no new empty array is made on each
     * reset.
     */
    private static final String[] EMPTY = new String[0];

    private String[] _values = EMPTY;

    public StringListValue (String prop)
    {
        super (prop);
    }

    /**
     * The strings; never null.
     */
    public String[] get ()
    {
        return _values;
    }

    public void set (String[] values)
    {
        // null is stored as the empty list, keeping get non-null.
        _values = (values == null) ? EMPTY : values;
    }

    /**
     * The strings joined by commas, or null for an empty list.
     */
    protected String getInternalString ()
    {
        // An empty list is written as null, not as an empty string.
        if (_values.length == 0)
            return null;
        StringBuffer buf = new StringBuffer ();
        for (int i = 0; i < _values.length; i++)
        {
            if (i > 0)
                buf.append (',');
            buf.append (_values[i]);
        }
        return buf.toString ();
    }

    /**
     * Splits on commas, trims, and drops empty entries.
     */
    protected void setInternalString (String str)
    {
        List list = new ArrayList ();
        if (str != null)
        {
            // " a, ,b," gives {"a", "b"}: blank and trailing entries are dropped. An entry cannot
            // hold a comma, because entries are joined with bare commas.
            String[] parts = str.split (",");
            for (int i = 0; i < parts.length; i++)
                if (parts[i].trim ().length () > 0)
                    list.add (parts[i].trim ());
        }
        _values = (String[]) list.toArray (new String[list.size ()]);
    }
}
