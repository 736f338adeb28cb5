// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.build;

import java.util.ArrayList;
import java.util.List;

/**
 * The registered builders.
 */
public class BuilderManager
{
    private static final List _builders = new ArrayList ();

    public static void registerBuilder (Builder builder)
    {
        _builders.add (builder);
    }

    public static Builder[] getBuilders ()
    {
        return (Builder[]) _builders.toArray (new Builder[_builders.size ()]);
    }
}
