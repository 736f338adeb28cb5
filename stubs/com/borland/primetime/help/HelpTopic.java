// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.help;

/**
 * A page of the help.
 */
public interface HelpTopic
{
    public String getUrlString ();
}
