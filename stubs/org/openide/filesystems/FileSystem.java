// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.filesystems;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * A file system mounted from a local directory.
 */
public class FileSystem
{
    private final File _root;
    private final Set _locked = new HashSet ();

    public FileSystem (File root)
    {
        _root = root.getAbsoluteFile ();
    }

    public FileObject getRoot ()
    {
        return find (_root);
    }

    /**
     * The file object of the given slash-separated path, or null.
     */
    public FileObject findResource (String path)
    {
        File file = new File (_root, path);
        return (file.exists ()) ? find (file) : null;
    }

    public void runAtomicAction (AtomicAction action)
        throws IOException
    {
        // Only runs the action; NetBeans also holds back file change events until it ends.
        action.run ();
    }

    FileObject find (File file)
    {
        return new FileObject (this, file.getAbsoluteFile ());
    }

    synchronized FileLock lock (FileObject fo)
        throws IOException
    {
        if (!_locked.add (fo))
            throw new IOException ("Already locked: " + fo);
        return new FileLock (fo);
    }

    synchronized void unlock (FileObject fo)
    {
        _locked.remove (fo);
    }

    /**
     * Work run as one change of the file system.
     */
    public static interface AtomicAction
    {
        public void run ()
            throws IOException;
    }
}
