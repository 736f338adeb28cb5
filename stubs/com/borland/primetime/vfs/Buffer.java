// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.vfs;

/**
 * The in-memory contents of a file.
 */
public class Buffer
{
    private boolean _modified;

    public boolean isModified ()
    {
        return _modified;
    }

    public void setModified (boolean modified)
    {
        _modified = modified;
    }
}
