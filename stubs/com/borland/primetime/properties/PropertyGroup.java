// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.properties;

/**
 * A contributor of property pages for topics.
 */
public interface PropertyGroup
{
    public void initializeProperties ();

    /**
     * The factory of a page for the topic, or null.
     */
    public PropertyPageFactory getPageFactory (Object topic);
}
