// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.loaders;

import java.io.IOException;

import org.openide.filesystems.FileObject;

/**
 * The data object of a folder.
 */
public class DataFolder
    extends DataObject
{
    DataFolder (FileObject fo)
        throws DataObjectExistsException
    {
        super (fo, null);
    }

    public static DataFolder findFolder (FileObject fo)
        throws IOException
    {
        return (DataFolder) find (fo);
    }
}
