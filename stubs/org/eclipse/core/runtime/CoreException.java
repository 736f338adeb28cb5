// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.runtime), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.runtime;

/**
 * A failure carrying a status.
 */
public class CoreException
    extends Exception
{
    private final IStatus _status;

    public CoreException (IStatus status)
    {
        super (status.getMessage (), status.getException ());
        _status = status;
    }

    public IStatus getStatus ()
    {
        return _status;
    }
}
