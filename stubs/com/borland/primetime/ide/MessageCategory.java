// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.ide;

/**
 * A titled tab of the message view.
 */
public class MessageCategory
{
    private final String _title;

    public MessageCategory (String title)
    {
        _title = title;
    }

    public String toString ()
    {
        return _title;
    }
}
