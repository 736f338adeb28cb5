// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.paths;

import com.borland.primetime.vfs.Url;

/**
 * Source and class paths.
 */
public class PathSet
{
    private final Url[] _source;
    private final Url[] _classes;

    public PathSet (Url[] source, Url[] classes)
    {
        _source = source;
        _classes = classes;
    }

    public Url[] getSourcePath ()
    {
        return _source;
    }

    public Url[] getFullClassPath ()
    {
        return _classes;
    }
}
