package kodo.conf;

import com.belridex.license.License;

/**
 * Test fixture: a licence that grants every capability, set into a
 * configuration for tests only.
 */
public class TestLicense
    extends License
{
    public TestLicense ()
    {
        // The key is null; the overrides below make every check pass whatever the capabilities
        // hold.
        super (null, new JDOCapabilities ());
    }

    public boolean hasCapabilities (int mask)
    {
        return true;
    }

    public void assertCapabilities (int mask)
    {
    }

    public void assertNotExpired ()
    {
    }

    /**
     * Set a granting licence into <code>conf</code>.
     */
    public static void grant (JDOConfigurationImpl conf)
    {
        // Writes the field directly, replacing whatever licence conf held.
        conf.license = new TestLicense ();
    }
}
