// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.paths;

import com.borland.primetime.vfs.Url;

/**
 * The paths of a project.
 */
public class ProjectPathSet
    extends PathSet
{
    public ProjectPathSet (Url[] source, Url[] classes)
    {
        super (source, classes);
    }

    public Url getDefaultSourcePath ()
    {
        return getSourcePath ()[0];
    }
}
