// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.loaders;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.openide.filesystems.FileObject;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.SharedClassObject;

/**
 * The object the IDE makes of a file; one per file.
 */
public class DataObject
    implements Node.Cookie
{
    private static final Map _pool = new HashMap ();

    private final FileObject _primary;
    private final DataLoader _loader;
    private boolean _modified;
    private Node _node;

    public DataObject (FileObject pf, DataLoader loader)
        throws DataObjectExistsException
    {
        synchronized (_pool)
        {
            if (_pool.containsKey (pf))
                throw new DataObjectExistsException (pf.toString ());
            _pool.put (pf, this);
        }
        _primary = pf;
        _loader = loader;
    }

    /**
     * The data object of the file: the one made before, else one from the
     * first installed loader that recognises it, else a plain one.
     */
    public static DataObject find (FileObject fo)
        throws IOException
    {
        synchronized (_pool)
        {
            DataObject obj = (DataObject) _pool.get (fo);
            if (obj != null)
                return obj;
        }
        Object[] loaders = SharedClassObject.findAll (DataLoader.class);
        for (int i = 0; i < loaders.length; i++)
        {
            DataObject obj = ((DataLoader) loaders[i]).findDataObject (fo);
            if (obj != null)
                return obj;
        }
        return (fo.isFolder ()) ? new DataFolder (fo)
            : new DataObject (fo, null);
    }

    public FileObject getPrimaryFile ()
    {
        return _primary;
    }

    public DataLoader getLoader ()
    {
        return _loader;
    }

    public boolean isModified ()
    {
        return _modified;
    }

    /**
     * This stub only sets the flag, unlike NetBeans, which also fires PROP_MODIFIED.
     */
    public void setModified (boolean modified)
    {
        _modified = modified;
    }

    public Node.Cookie getCookie (Class type)
    {
        return (type.isInstance (this)) ? this : null;
    }

    public HelpCtx getHelpCtx ()
    {
        return HelpCtx.DEFAULT_HELP;
    }

    public final Node getNodeDelegate ()
    {
        if (_node == null)
            _node = createNodeDelegate ();
        return _node;
    }

    protected Node createNodeDelegate ()
    {
        return new DataNode (this, Children.LEAF);
    }
}
