// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.loaders;

import java.io.IOException;

import org.openide.windows.CloneableOpenSupport;

/**
 * Opens the top component of a data object's entry.
 */
public abstract class OpenSupport
    extends CloneableOpenSupport
{
    public OpenSupport (MultiDataObject.Entry entry, Env env)
    {
        // This stub ignores the entry.
        super (env);
    }

    /**
     * The environment of a data object.
     */
    public abstract static class Env
        implements CloneableOpenSupport.Env
    {
        private final DataObject _obj;

        public Env (DataObject obj)
        {
            _obj = obj;
        }

        public DataObject getDataObject ()
        {
            return _obj;
        }

        /**
         * Note a change; fails if the file cannot be written.
         */
        public void markModified ()
            throws IOException
        {
            if (!org.openide.filesystems.FileUtil.toFile (_obj.
                getPrimaryFile ()).canWrite ())
                throw new IOException ("Read-only: " + _obj.getPrimaryFile ());
        }

        public void unmarkModified ()
        {
        }
    }
}
