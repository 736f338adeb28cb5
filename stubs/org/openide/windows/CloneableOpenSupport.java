// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.windows;

/**
 * Opens one top component for an object and closes it again.
 */
public abstract class CloneableOpenSupport
{
    protected Env env;
    private CloneableTopComponent _opened;

    public CloneableOpenSupport (Env env)
    {
        this.env = env;
    }

    protected abstract CloneableTopComponent createCloneableTopComponent ();

    /**
     * Open the component, making it if none is open.
     */
    public void open ()
    {
        if (_opened == null || !_opened.isOpened ())
            _opened = createCloneableTopComponent ();
        _opened.open ();
    }

    public boolean close ()
    {
        if (_opened == null || _opened.close ())
        {
            _opened = null;
            return true;
        }
        return false;
    }

    /**
     * Where the support lives.
     */
    public static interface Env
    {
        public CloneableOpenSupport findCloneableOpenSupport ();
    }
}
