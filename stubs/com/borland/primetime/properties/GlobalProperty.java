// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.properties;

/**
 * A setting kept by the host across projects.
 */
public class GlobalProperty
{
    private String _value;

    /**
     * Category and name are ignored, so the value is never stored with the host's settings.
     */
    public GlobalProperty (String category, String name, String value)
    {
        _value = value;
    }

    public String getValue ()
    {
        return _value;
    }

    public void setValue (String value)
    {
        _value = value;
    }
}
