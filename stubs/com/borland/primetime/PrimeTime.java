// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime;

/**
 * The running host.
 */
public class PrimeTime
{
    /**
     * Whether the host was started verbose.
     */
    public static boolean isVerbose ()
    {
        return Boolean.getBoolean ("primetime.verbose");
    }
}
