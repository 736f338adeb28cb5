// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.loaders;

import org.openide.filesystems.FileObject;

/**
 * A loader of single files picked by extension.
 */
public abstract class UniFileLoader
    extends MultiFileLoader
{
    private ExtensionList _extensions = new ExtensionList ();

    protected UniFileLoader (Class representation)
    {
        super (representation);
    }

    public ExtensionList getExtensions ()
    {
        return _extensions;
    }

    public void setExtensions (ExtensionList extensions)
    {
        _extensions = extensions;
    }

    protected FileObject findPrimaryFile (FileObject fo)
    {
        return (!fo.isFolder () && _extensions.isRegistered (fo)) ? fo : null;
    }
}
