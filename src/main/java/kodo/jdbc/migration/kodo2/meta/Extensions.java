package kodo.jdbc.migration.kodo2.meta;

import java.util.HashMap;
import java.util.Map;

/**
 * Vendor extensions of a metadata element. Keys of this product's vendors
 * are stored bare; those of other vendors as <code>vendor:key</code>.
 */
public class Extensions
{
    private final Map _exts = new HashMap ();

    public void addExtension (String key, Object value)
    {
        // A later value for the same key replaces the earlier.
        _exts.put (key, value);
    }

    public void addExtension (String vendor, String key, Object value)
    {
        // Stored under the joined key, so it is looked up as vendor:key.
        _exts.put (vendor + ":" + key, value);
    }

    public Object removeExtension (String key)
    {
        return _exts.remove (key);
    }

    public Object getObjectExtension (String key)
    {
        return _exts.get (key);
    }

    /**
     * The extension as a string, or null when absent.
     */
    public String getStringExtension (String key)
    {
        Object val = _exts.get (key);
        return (val == null) ? null : val.toString ();
    }

    /**
     * Whether the extension is "true"; false when absent.
     */
    public boolean getBooleanExtension (String key)
    {
        // Case is ignored but surrounding spaces are not: " true" gives false.
        return "true".equalsIgnoreCase (getStringExtension (key));
    }

    /**
     * The extension as an int; 0 when absent or not a number.
     */
    public int getIntExtension (String key)
    {
        String val = getStringExtension (key);
        if (val == null)
            return 0;
        try
        {
            // Spaces are trimmed first, so " 12 " gives 12; "1.5" gives 0.
            return Integer.parseInt (val.trim ());
        }
        catch (NumberFormatException nfe)
        {
            return 0;
        }
    }
}
