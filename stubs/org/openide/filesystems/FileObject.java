// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.filesystems;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A file or folder of a mounted file system, over a local file.
 */
public class FileObject
{
    final FileSystem _fs;
    final File _file;

    FileObject (FileSystem fs, File file)
    {
        _fs = fs;
        _file = file;
    }

    /**
     * The name without extension.
     */
    public String getName ()
    {
        String name = _file.getName ();
        int dot = name.lastIndexOf ('.');
        return (dot > 0) ? name.substring (0, dot) : name;
    }

    public String getExt ()
    {
        String name = _file.getName ();
        int dot = name.lastIndexOf ('.');
        return (dot > 0) ? name.substring (dot + 1) : "";
    }

    public String getNameExt ()
    {
        return _file.getName ();
    }

    public boolean isFolder ()
    {
        return _file.isDirectory ();
    }

    public FileSystem getFileSystem ()
    {
        return _fs;
    }

    public FileObject getParent ()
    {
        return _fs.find (_file.getParentFile ());
    }

    public FileObject[] getChildren ()
    {
        File[] files = _file.listFiles ();
        if (files == null)
            return new FileObject[0];
        FileObject[] fos = new FileObject[files.length];
        for (int i = 0; i < files.length; i++)
            fos[i] = _fs.find (files[i]);
        return fos;
    }

    /**
     * The child of this folder with the given name and extension, or null.
     */
    public FileObject getFileObject (String nameExt)
    {
        File file = new File (_file, nameExt);
        return (file.exists ()) ? _fs.find (file) : null;
    }

    public FileObject createData (String nameExt)
        throws IOException
    {
        File file = new File (_file, nameExt);
        if (!file.createNewFile ())
            throw new IOException ("Exists: " + file);
        return _fs.find (file);
    }

    /**
     * Lock the file for writing; fails while another lock is held.
     */
    public FileLock lock ()
        throws IOException
    {
        return _fs.lock (this);
    }

    public InputStream getInputStream ()
        throws IOException
    {
        return new FileInputStream (_file);
    }

    /**
     * A stream whose bytes replace the file's content when it is closed.
     */
    public OutputStream getOutputStream (final FileLock lock)
        throws IOException
    {
        if (lock == null || !lock.isValid () || lock._fo != this)
            throw new IOException ("Not locked: " + _file);
        return new ByteArrayOutputStream ()
        {
            public void close ()
                throws IOException
            {
                OutputStream out = new FileOutputStream (_file);
                try
                {
                    writeTo (out);
                }
                finally
                {
                    out.close ();
                }
            }
        };
    }

    public boolean equals (Object other)
    {
        return other instanceof FileObject
            && ((FileObject) other)._file.equals (_file);
    }

    public int hashCode ()
    {
        return _file.hashCode ();
    }

    public String toString ()
    {
        return _file.toString ();
    }
}
