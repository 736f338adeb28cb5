// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.text;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObject;
import org.openide.loaders.OpenSupport;

/**
 * The text editor support of a data object.
 */
public class DataEditorSupport
    extends CloneableEditorSupport
{
    private final DataObject _obj;

    public DataEditorSupport (DataObject obj, CloneableEditorSupport.Env env)
    {
        super (env);
        _obj = obj;
    }

    public final DataObject getDataObject ()
    {
        return _obj;
    }

    /**
     * The environment over the data object's file.
     */
    public abstract static class Env
        extends OpenSupport.Env
        implements CloneableEditorSupport.Env
    {
        public Env (DataObject obj)
        {
            super (obj);
        }

        protected abstract FileObject getFile ();

        protected abstract FileLock takeLock ()
            throws IOException;

        public InputStream inputStream ()
            throws IOException
        {
            return getFile ().getInputStream ();
        }

        /**
         * A stream under a lock taken now and released on close.
         */
        public OutputStream outputStream ()
            throws IOException
        {
            final FileLock lock = takeLock ();
            return new FilterOutputStream (getFile ().getOutputStream (lock))
            {
                public void close ()
                    throws IOException
                {
                    try
                    {
                        super.close ();
                    }
                    finally
                    {
                        lock.releaseLock ();
                    }
                }
            };
        }
    }
}
