package kodo.jdbc.integration.eclipse;

import kodo.conf.TestLicense;
import kodo.jdbc.conf.JDBCConfigurationImpl;

/**
 * Test fixture: the configurations the plug-in makes, licensed.
 */
class LicensedConfiguration
    extends JDBCConfigurationImpl
{
    {
        // An instance initializer, so every configuration made through confClass is granted on
        // construction.
        TestLicense.grant (this);
    }
}
