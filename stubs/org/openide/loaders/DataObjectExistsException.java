// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.loaders;

import java.io.IOException;

/**
 * Thrown when a file already has its data object.
 */
public class DataObjectExistsException
    extends IOException
{
    /**
     * NetBeans takes the existing DataObject here, not a message.
     */
    public DataObjectExistsException (String msg)
    {
        super (msg);
    }
}
