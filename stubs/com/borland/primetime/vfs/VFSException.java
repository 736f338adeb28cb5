// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.vfs;

/**
 * A file system failure.
 */
public class VFSException
    extends Exception
{
    public VFSException (String msg)
    {
        super (msg);
    }
}
