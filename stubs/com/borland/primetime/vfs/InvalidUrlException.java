// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.vfs;

/**
 * A location that cannot be used.
 */
public class InvalidUrlException
    extends VFSException
{
    public InvalidUrlException (String msg)
    {
        super (msg);
    }
}
