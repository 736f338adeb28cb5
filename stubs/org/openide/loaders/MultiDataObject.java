// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.loaders;

import java.io.IOException;

import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;

/**
 * A data object with a primary file entry and a cookie set.
 */
public class MultiDataObject
    extends DataObject
{
    /**
     * This stub has only the primary entry, unlike NetBeans, which also keeps secondary entries.
     */
    private final Entry _primary = new Entry ();
    private CookieSet _cookies = new CookieSet ();

    public MultiDataObject (FileObject pf, MultiFileLoader loader)
        throws DataObjectExistsException
    {
        super (pf, loader);
    }

    protected final CookieSet getCookieSet ()
    {
        return _cookies;
    }

    protected final void setCookieSet (CookieSet cookies)
    {
        _cookies = cookies;
    }

    public Node.Cookie getCookie (Class type)
    {
        Node.Cookie cookie = _cookies.getCookie (type);
        return (cookie != null) ? cookie : super.getCookie (type);
    }

    public final Entry getPrimaryEntry ()
    {
        return _primary;
    }

    /**
     * A file of the data object.
     */
    public final class Entry
    {
        public MultiDataObject getDataObject ()
        {
            return MultiDataObject.this;
        }

        public FileObject getFile ()
        {
            return getPrimaryFile ();
        }

        public FileLock takeLock ()
            throws IOException
        {
            return getPrimaryFile ().lock ();
        }
    }
}
