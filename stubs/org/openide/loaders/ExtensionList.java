// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.loaders;

import java.util.HashSet;
import java.util.Set;

import org.openide.filesystems.FileObject;

/**
 * The extensions and MIME types a loader accepts.
 */
public class ExtensionList
{
    private final Set _exts = new HashSet ();
    private final Set _mimes = new HashSet ();

    public void addExtension (String ext)
    {
        _exts.add (ext);
    }

    public void addMimeType (String mime)
    {
        _mimes.add (mime);
    }

    /**
     * This stub ignores MIME types, unlike NetBeans.
     */
    public boolean isRegistered (FileObject fo)
    {
        return _exts.contains (fo.getExt ());
    }
}
