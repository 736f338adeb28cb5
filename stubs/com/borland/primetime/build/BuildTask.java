// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.build;

/**
 * A unit of work of a build target.
 */
public abstract class BuildTask
{
    /**
     * False stops the build.
     */
    public abstract boolean build (BuildProcess process);
}
