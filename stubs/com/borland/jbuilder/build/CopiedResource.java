// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.build;

/**
 * Marks a node whose file is copied to the output path on a build.
 */
public interface CopiedResource
{
}
