package kodo.jdbc.ide.meta;

import java.util.Collection;
import java.util.LinkedList;

import kodo.jdbc.meta.MappingInfo;

/**
 * Bean for maintaining information about a mapping property.
 */
public class MappingValue
    implements Cloneable
{
    private String _key;
    private String _value;

    /**
     * Shared empty result; toMappingInfo tests it by identity, so only this exact instance means
     * "no mapping", not any zero-length array.
     */
    public static final MappingValue[] NULL = new MappingValue[]{};

    public MappingValue (String key, String value)
    {
        _key = key;
        _value = value;
    }

    public String getKey ()
    {
        return _key;
    }

    public void setKey (String key)
    {
        _key = key;
    }

    public String getValue ()
    {
        return _value;
    }

    public void setValue (String value)
    {
        _value = value;
    }

    /**
     * Builds a new instance instead of calling super.clone, so no CloneNotSupportedException
     * handling is needed; the strings are shared.
     */
    public Object clone ()
    {
        return new MappingValue (_key, _value);
    }

    /**
     * Convert the given mapping into a list of values, one for each
     * key.
     */
    public static MappingValue[] fromMappingInfo (MappingInfo info)
    {
        if (info == null)
            return NULL;
		String[] names = info.getAttributeNames ();
        Collection values = new LinkedList ();
        for (int i = 0; i < names.length; i++)
            values.add (new MappingValue (names[i], info.getAttribute (names[i])));
        return (MappingValue[]) values.toArray (new MappingValue[values.size ()]);
    }

    /**
     * Add the keys and values in the given value array to the given
     * mapping info and return it, or null if the array is {@link #NULL}.
     */
    public static MappingInfo toMappingInfo (MappingInfo info, MappingValue[] vals)
    {
        // Identity check: a fresh zero-length array still returns the info unchanged, while NULL
        // returns null.
        if (vals == NULL)
            return null;
        // A null array adds nothing and returns the info as given.
        for (int i = 0; vals != null && i < vals.length; i++)
            info.addAttribute (vals[i].getKey (), vals[i].getValue ());
        return info;
    }
}
