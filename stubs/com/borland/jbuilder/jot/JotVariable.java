// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.jot;

/**
 * A declared variable.
 */
public interface JotVariable
{
    public String getName ();

    public JotType getType ();
}
