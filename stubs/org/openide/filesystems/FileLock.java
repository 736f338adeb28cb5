// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.filesystems;

/**
 * A write lock on a file object.
 */
public class FileLock
{
    final FileObject _fo;
    private boolean _valid = true;

    FileLock (FileObject fo)
    {
        _fo = fo;
    }

    public void releaseLock ()
    {
        if (_valid)
            _fo._fs.unlock (_fo);
        _valid = false;
    }

    public boolean isValid ()
    {
        return _valid;
    }
}
