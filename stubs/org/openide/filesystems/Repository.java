// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.filesystems;

import java.util.ArrayList;
import java.util.List;

/**
 * The mounted file systems, which also make up the user class path.
 */
public class Repository
{
    private static final Repository _default = new Repository ();
    private final List _fss = new ArrayList ();

    public static Repository getDefault ()
    {
        return _default;
    }

    public synchronized void addFileSystem (FileSystem fs)
    {
        _fss.add (fs);
    }

    public synchronized void removeFileSystem (FileSystem fs)
    {
        _fss.remove (fs);
    }

    public synchronized FileSystem[] getFileSystems ()
    {
        return (FileSystem[]) _fss.toArray (new FileSystem[_fss.size ()]);
    }
}
