package com.belridex.license;

import java.util.Arrays;

import serp.util.Localizer;

/**
 * The licence that a configuration runs under. No key is valid, so every
 * check refuses; messages name what is missing from the capabilities given.
 */
public class License
{
    private static final Localizer _loc = Localizer.forPackage (License.class);

    private final SimpleCapabilities _caps;

    /**
     * @param licenseKey the configured key; none is accepted
     * @param capabilities the names of capabilities and bundles
     */
    public License (String licenseKey, SimpleCapabilities capabilities)
    {
        _caps = capabilities;
    }

    /**
     * Whether the licence grants any of the capabilities of <code>mask</code>:
     * never.
     */
    public boolean hasCapabilities (int mask)
    {
        return false;
    }

    /**
     * Throw a {@link LicenseException} naming the capabilities of
     * <code>mask</code> and the bundles that carry them.
     */
    public void assertCapabilities (int mask)
    {
        // With no capability or bundle matching the mask, both lists in the message are empty.
        throw new LicenseException (_loc.get ("missing-caps",
            names (_caps.getCapabilityNames (mask)),
            names (_caps.getBundleNames (mask))));
    }

    /**
     * Throw a {@link LicenseException}: no bundle is licensed.
     */
    public void assertNotExpired ()
    {
        // A mask of -1 has every bit set, so each bundle with any bit is named.
        throw new LicenseException (_loc.get ("no-bundle",
            names (_caps.getBundleNames (-1))));
    }

    public String toString ()
    {
        return _loc.get ("invalid");
    }

    /**
     * Strips the brackets of List.toString: {"a", "b"} gives "a, b", and an empty array gives an
     * empty string.
     */
    private static String names (String[] names)
    {
        String s = Arrays.asList (names).toString ();
        return s.substring (1, s.length () - 1);
    }
}
