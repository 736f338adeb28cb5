// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.build;

import java.util.HashMap;
import java.util.Map;

/**
 * The build targets and the phase each runs in.
 */
public class DependencyBuilder
{
    private static final Map _phases = new HashMap ();

    public static void registerTarget (String target, String phase)
    {
        _phases.put (target, phase);
    }

    public static String getPhase (String target)
    {
        return (String) _phases.get (target);
    }
}
