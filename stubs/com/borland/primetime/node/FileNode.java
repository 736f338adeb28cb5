// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.node;

import com.borland.primetime.vfs.Buffer;
import com.borland.primetime.vfs.InvalidUrlException;
import com.borland.primetime.vfs.Url;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * A node for a file; node classes are registered by extension.
 */
public class FileNode
    extends Node
{
    private static final Map _classes = new HashMap ();

    private final Url _url;
    private final Buffer _buffer = new Buffer ();

    /**
     * Never throws here, even when a node for the same URL exists; the host throws
     * DuplicateNodeException then.
     */
    public FileNode (Project project, Node parent, Url url)
        throws DuplicateNodeException
    {
        super (project, parent);
        _url = url;
    }

    public static void registerFileNodeClass (String ext, String desc,
        Class nodeClass, Icon icon)
    {
        _classes.put (ext, nodeClass);
    }

    /**
     * The node class registered for the extension, else this class.
     */
    public static Class getFileNodeClass (String ext)
    {
        Class cls = (Class) _classes.get (ext);
        return (cls == null) ? FileNode.class : cls;
    }

    public Url getUrl ()
    {
        return _url;
    }

    public String getDisplayName ()
    {
        return _url.getFileObject ().getName ();
    }

    public Icon getDisplayIcon ()
    {
        return null;
    }

    public Buffer getBuffer ()
    {
        return _buffer;
    }

    /**
     * Writes the buffer back; the buffer here holds no edits.
     */
    public void save ()
        throws InvalidUrlException, IOException
    {
        _buffer.setModified (false);
    }

    public OutputStream getOutputStream ()
        throws IOException
    {
        _url.getFileObject ().getParentFile ().mkdirs ();
        return new FileOutputStream (_url.getFileObject ());
    }
}
