package com.belridex.license;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Registry of named capability bits and of the named bundles, bit masks over
 * those capabilities, that a licence may grant.
 */
public class SimpleCapabilities
{
    /**
     * Sorted by bit value, so names come out in ascending bit order; a negative bit such as the
     * sign bit sorts first.
     */
    private final Map _caps = new TreeMap ();
    /**
     * Keeps insertion order, so bundles are named in the order they were added.
     */
    private final Map _bundles = new LinkedHashMap ();

    /**
     * Name the capability of the given bit.
     */
    public void addCapability (int bit, String name)
    {
        // Registering a bit again replaces its name.
        _caps.put (new Integer (bit), name);
    }

    /**
     * Name a bundle of capabilities.
     */
    public void addBundle (String name, int mask)
    {
        _bundles.put (name, new Integer (mask));
    }

    /**
     * Names of the registered capabilities among the bits of <code>mask</code>.
     */
    public String[] getCapabilityNames (int mask)
    {
        List names = new ArrayList ();
        for (Iterator i = _caps.entrySet ().iterator (); i.hasNext ();)
        {
            Map.Entry e = (Map.Entry) i.next ();
            // A key with several bits matches if any of them overlaps: key 6 and mask 4 give 4, a
            // match.
            if ((((Integer) e.getKey ()).intValue () & mask) != 0)
                names.add (e.getValue ());
        }
        return (String[]) names.toArray (new String[names.size ()]);
    }

    /**
     * Names of the bundles that hold any of the bits of <code>mask</code>.
     */
    public String[] getBundleNames (int mask)
    {
        List names = new ArrayList ();
        for (Iterator i = _bundles.entrySet ().iterator (); i.hasNext ();)
        {
            Map.Entry e = (Map.Entry) i.next ();
            // A bundle of mask 0 never matches.
            if ((((Integer) e.getValue ()).intValue () & mask) != 0)
                names.add (e.getKey ());
        }
        return (String[]) names.toArray (new String[names.size ()]);
    }
}
