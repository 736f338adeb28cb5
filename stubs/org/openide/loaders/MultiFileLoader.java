// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.loaders;

import java.io.IOException;

import org.openide.filesystems.FileObject;

/**
 * A loader of data objects made from a primary file.
 */
public abstract class MultiFileLoader
    extends DataLoader
{
    protected MultiFileLoader (Class representation)
    {
        super (representation);
    }

    protected abstract FileObject findPrimaryFile (FileObject fo);

    protected abstract MultiDataObject createMultiObject (FileObject pf)
        throws DataObjectExistsException, IOException;

    protected DataObject handleFindDataObject (FileObject fo)
        throws IOException
    {
        FileObject pf = findPrimaryFile (fo);
        return (pf == null) ? null : createMultiObject (pf);
    }
}
