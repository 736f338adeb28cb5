/*
 * Stores vendor-scoped extension values in two lazily created sorted maps, one for plain values
 * and one for nested ExtensionsImpl instances, each keyed by vendor and then by key. Each overload
 * without a vendor delegates to its vendor form with KODO. Writes reach the inner map through
 * vendorMap with create set, while reads pass create false and treat a missing level as absent.
 * Removing a vendor's last key drops its inner map. The int, double and boolean getters read
 * values through their string form.
 */
package kodo.meta;

import java.util.Map;
import java.util.TreeMap;

/**
 * Keeps extensions in a map of vendor to a map of key to value; nested extensions of a
 * key live in a second map of the same shape.
 */
public class ExtensionsImpl
    implements Extensions
{
    /**
     * Null until the first addExtension, so every reader tolerates a missing map.
     */
    private Map _exts = null;
    /**
     * Created only by getEmbeddedExtensions with create set.
     */
    private Map _embed = null;

    public boolean isEmpty ()
    {
        return (_exts == null || _exts.isEmpty ())
            && (_embed == null || _embed.isEmpty ());
    }

    public String[] getExtensionVendors ()
    {
        // Merging the vendors of both maps into one TreeMap sorts them and lists a vendor that
        // holds both kinds of entry only once.
        TreeMap vendors = new TreeMap ();
        if (_exts != null)
            vendors.putAll (_exts);
        if (_embed != null)
            vendors.putAll (_embed);
        return (String[]) vendors.keySet ().toArray (new String[0]);
    }

    public String[] getExtensionKeys ()
    {
        return getExtensionKeys (KODO);
    }

    public String[] getExtensionKeys (String vendor)
    {
        TreeMap keys = new TreeMap ();
        Map map = vendorMap (_exts, vendor, false);
        if (map != null)
            keys.putAll (map);
        map = vendorMap (_embed, vendor, false);
        if (map != null)
            keys.putAll (map);
        return (String[]) keys.keySet ().toArray (new String[0]);
    }

    public boolean hasExtension (String key)
    {
        return hasExtension (KODO, key);
    }

    public boolean hasExtension (String vendor, String key)
    {
        // Only plain values count; a key that holds only embedded extensions gives false.
        Map map = vendorMap (_exts, vendor, false);
        return map != null && map.containsKey (key);
    }

    public void addExtension (String key, Object value)
    {
        addExtension (KODO, key, value);
    }

    public void addExtension (String vendor, String key, Object value)
    {
        // vendorMap cannot create under a null outer map, so the outer map is made here; adding an
        // existing key replaces its value.
        if (_exts == null)
            _exts = new TreeMap ();
        vendorMap (_exts, vendor, true).put (key, value);
    }

    public boolean removeExtension (String key)
    {
        return removeExtension (KODO, key);
    }

    public boolean removeExtension (String vendor, String key)
    {
        Map map = vendorMap (_exts, vendor, false);
        if (map == null || !map.containsKey (key))
            return false;
        map.remove (key);
        // Dropping the empty vendor map keeps that vendor out of getExtensionVendors and isEmpty.
        if (map.isEmpty ())
            _exts.remove (vendor);
        return true;
    }

    public Object getObjectExtension (String key)
    {
        return getObjectExtension (KODO, key);
    }

    public Object getObjectExtension (String vendor, String key)
    {
        Map map = vendorMap (_exts, vendor, false);
        return (map == null) ? null : map.get (key);
    }

    public String getStringExtension (String key)
    {
        return getStringExtension (KODO, key);
    }

    public String getStringExtension (String vendor, String key)
    {
        Object val = getObjectExtension (vendor, key);
        // Any object is rendered with toString, so a stored Integer 5 reads as 5 here and through
        // the int getter.
        return (val == null) ? null : val.toString ();
    }

    public int getIntExtension (String key)
    {
        return getIntExtension (KODO, key);
    }

    /**
     * Parses the stored value; a missing value gives 0.
     */
    public int getIntExtension (String vendor, String key)
    {
        String val = getStringExtension (vendor, key);
        // Whitespace is trimmed, so " 42 " gives 42; text that is not an integer throws
        // NumberFormatException.
        return (val == null) ? 0 : Integer.parseInt (val.trim ());
    }

    public double getDoubleExtension (String key)
    {
        return getDoubleExtension (KODO, key);
    }

    public double getDoubleExtension (String vendor, String key)
    {
        String val = getStringExtension (vendor, key);
        return (val == null) ? 0 : Double.parseDouble (val.trim ());
    }

    public boolean getBooleanExtension (String key)
    {
        return getBooleanExtension (KODO, key);
    }

    public boolean getBooleanExtension (String vendor, String key)
    {
        String val = getStringExtension (vendor, key);
        // Only true, in any letter case, counts; yes or 1 give false.
        return val != null && "true".equalsIgnoreCase (val.trim ());
    }

    public Extensions getEmbeddedExtensions (String key, boolean create)
    {
        return getEmbeddedExtensions (KODO, key, create);
    }

    public Extensions getEmbeddedExtensions (String vendor, String key,
        boolean create)
    {
        if (_embed == null && create)
            _embed = new TreeMap ();
        Map map = vendorMap (_embed, vendor, create);
        if (map == null)
            return null;
        Extensions exts = (Extensions) map.get (key);
        // The new instance is kept, so later calls for the same vendor and key return it.
        if (exts == null && create)
        {
            exts = new ExtensionsImpl ();
            map.put (key, exts);
        }
        return exts;
    }

    public boolean removeEmbeddedExtensions (String key)
    {
        return removeEmbeddedExtensions (KODO, key);
    }

    public boolean removeEmbeddedExtensions (String vendor, String key)
    {
        Map map = vendorMap (_embed, vendor, false);
        // A null from remove serves as the not-found test, since only non-null Extensions are
        // stored in this map.
        if (map == null || map.remove (key) == null)
            return false;
        if (map.isEmpty ())
            _embed.remove (vendor);
        return true;
    }

    /**
     * A null outer map gives null even with create set; a null vendor throws, since a TreeMap with
     * natural ordering rejects null keys.
     */
    private static Map vendorMap (Map map, String vendor, boolean create)
    {
        if (map == null)
            return null;
        Map vmap = (Map) map.get (vendor);
        if (vmap == null && create)
        {
            vmap = new TreeMap ();
            map.put (vendor, vmap);
        }
        return vmap;
    }
}
