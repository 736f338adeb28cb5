// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.jot;

/**
 * A type named in source.
 */
public class JotType
{
    private final String _name;

    public JotType (String name)
    {
        _name = name;
    }

    public String getFullName ()
    {
        return _name;
    }
}
