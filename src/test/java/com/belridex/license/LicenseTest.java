/*
 * Tests that a license built from a key and a capability table refuses every check, and that its
 * refusal messages name the missing capabilities and the bundles that supply them.
 */
package com.belridex.license;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

public class LicenseTest
{
    private final License _license = new License ("any-key", caps ());

    private static SimpleCapabilities caps ()
    {
        SimpleCapabilities caps = new SimpleCapabilities ();
        caps.addCapability (1 << 5, "Query Extensions");
        caps.addCapability (1 << 6, "Performance Pack");
        caps.addCapability (1 << 9, "Developer Tools");
        // Enterprise covers bit 6 plus bit 1. Lite covers only bit 3, which matches no capability
        // registered here.
        caps.addBundle ("Enterprise", (1 << 6) | 2);
        caps.addBundle ("Lite", 8);
        return caps;
    }

    @Test
    public void everyCheckRefuses ()
    {
        assertFalse (_license.hasCapabilities (1 << 5));
        // Even an empty mask is refused, so the refusal does not depend on which bits are asked
        // for.
        assertFalse (_license.hasCapabilities (0));
        assertTrue (_license.toString ().indexOf ("not valid") != -1);
        try
        {
            _license.assertNotExpired ();
            fail ();
        }
        catch (LicenseException le)
        {
            // The expiry refusal lists all bundles, comma separated, in the order they were added.
            assertTrue (le.getMessage (), le.getMessage ().indexOf
                ("Enterprise, Lite") != -1);
        }
    }

    @Test
    public void refusalNamesTheMissingCapabilitiesAndTheirBundles ()
    {
        try
        {
            _license.assertCapabilities ((1 << 5) | (1 << 6));
            fail ();
        }
        catch (LicenseException le)
        {
            String msg = le.getMessage ();
            assertTrue (msg, msg.indexOf ("[Query Extensions, Performance Pack]")
                != -1);
            // Only Enterprise holds a requested bit (Performance Pack), so it alone is named.
            // Developer Tools was not asked for and must not appear.
            assertTrue (msg, msg.indexOf ("[Enterprise]") != -1);
            assertFalse (msg, msg.indexOf ("Developer") != -1);
        }
    }
}
