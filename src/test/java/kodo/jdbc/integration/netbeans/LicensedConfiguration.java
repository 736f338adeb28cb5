package kodo.jdbc.integration.netbeans;

import kodo.conf.TestLicense;
import kodo.jdbc.conf.JDBCConfigurationImpl;

/**
 * A configuration with the licence double, for KodoSettings.confClass.
 */
public class LicensedConfiguration
    extends JDBCConfigurationImpl
{
    {
        // An instance initializer runs after the JDBCConfigurationImpl constructor, so every
        // instance carries the licence, however it is built.
        TestLicense.grant (this);
    }
}
