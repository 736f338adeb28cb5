/*
 * Registers the JDBC capability flags with their display names, then defines named bundles as bit
 * masks built by OR-ing flags, with each tier adding bits to the one below.
 */
package kodo.jdbc.conf;

import kodo.conf.JDOCapabilities;

public class JDBCCapabilities extends JDOCapabilities {

    /**
     * Each constant is a single distinct bit, so masks can combine them without collision.
     */
    public static final int BATCH           = 1 << 7;
    public static final int CUSTOM_DICT     = 1 << 10;
    public static final int ENTERPRISE_DICT = 1 << 11;
    public static final int CUSTOM_MAPPING  = 1 << 12;

    public JDBCCapabilities() {
        addCapability(BATCH,           "Statement Batching");
        addCapability(CUSTOM_DICT,     "Custom DBDictionaries");
        addCapability(ENTERPRISE_DICT, "Enterprise Databases");
        addCapability(CUSTOM_MAPPING,  "Custom Mappings");

        // bundle masks also combine capability bits declared by the superclass
        int lite = 8;
        addBundle("Lite Runtime", lite);
        // Each non-runtime bundle is its runtime mask plus bit 0x200.
        addBundle("Lite", lite | 0x200);
        // With lite as 8, this is 8 | 4 | 1024 | 2048 = 3084.
        int standard = lite | 4 | CUSTOM_DICT | ENTERPRISE_DICT;
        addBundle("Standard Runtime", standard);
        addBundle("Standard", standard | 0x200);
        int ent = standard | 2 | 0x100
            | 0x20 | 0x40;
        addBundle("Enterprise Runtime", ent);
        addBundle("Enterprise", ent | 0x200);
        addBundle("Standard Evaluation", standard | 0x10 | 0x200);
        addBundle("Enterprise Evaluation", ent | 0x10 | 0x200);
    }
}
