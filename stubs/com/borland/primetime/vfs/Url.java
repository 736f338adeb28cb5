// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.vfs;

import java.io.File;

/**
 * A location in the host's file system; here always a local file.
 */
public class Url
{
    private final File _file;

    public Url (File file)
    {
        _file = file.getAbsoluteFile ();
    }

    public File getFileObject ()
    {
        return _file;
    }

    public Url getRelativeUrl (String path)
    {
        return new Url (new File (_file, path));
    }

    public boolean equals (Object o)
    {
        return o instanceof Url && _file.equals (((Url) o)._file);
    }

    public int hashCode ()
    {
        return _file.hashCode ();
    }

    public String toString ()
    {
        return _file.getPath ();
    }
}
