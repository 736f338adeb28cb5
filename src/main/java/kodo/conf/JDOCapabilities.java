/*
 * Registers the Kodo JDO capabilities with the SimpleCapabilities base, pairing each one with a
 * display label and keying it by a single-bit int flag, so one int can carry any combination of
 * them.
 */
package kodo.conf;

import com.belridex.license.SimpleCapabilities;

/**
 * Listing of Kodo JDO capabilities.
 */
public class JDOCapabilities
    extends SimpleCapabilities
{
    /**
     * Each constant is a distinct power of two, so flags can be OR-ed together and tested with a
     * mask without overlapping; some bit positions, such as 0 and 7, are left unassigned.
     */
    public static final int ENTERPRISE          = (1 << 1);
    public static final int STANDARD            = (1 << 2);
    public static final int LITE                = (1 << 3);
    public static final int EVALUATION          = (1 << 4);
    public static final int QUERY_EXT           = (1 << 5);
    public static final int PERFORMANCE_PACK    = (1 << 6);
    public static final int MANAGED_ENV         = (1 << 8);
    public static final int DEVELOPER           = (1 << 9);
    public static final int CUSTOM_ROP          = (1 << 13);
    public static final int DATACACHE           = (1 << 14);
    public static final int CUSTOM_FETCH_GROUP  = (1 << 15);
    public static final int REMOTE_COMMIT_LISTEN= (1 << 16);
    public static final int IDE                 = (1 << 23);
    public static final int EAGER_FETCH         = (1 << 24);

    /**
     * Pairs every flag declared above with its label; a newly added flag gets no label unless a
     * matching addCapability call is added here.
     */
    public JDOCapabilities ()
    {
        addCapability (ENTERPRISE, "Kodo Enterprise Edition");
        addCapability (STANDARD, "Kodo Standard Edition");
        addCapability (LITE, "Kodo Lite Edition");
        addCapability (EVALUATION, "Kodo Evaluation Edition");
        addCapability (QUERY_EXT, "Query Extensions");
        addCapability (PERFORMANCE_PACK, "Performance Pack");
        addCapability (MANAGED_ENV, "Managed Environment");
        addCapability (DEVELOPER, "Developer Tools");
        addCapability (CUSTOM_ROP, "Custom Result Object Providers");
        addCapability (DATACACHE, "Datacache Plug-in");
        addCapability (CUSTOM_FETCH_GROUP, "Custom Fetch Groups");
        addCapability (REMOTE_COMMIT_LISTEN, "Remote Commit Listeners");
        addCapability (IDE, "Kodo IDE");
        addCapability (EAGER_FETCH, "Eager Fetching");
    }
}
