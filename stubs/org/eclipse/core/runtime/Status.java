// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.runtime), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.runtime;

/**
 * A plain status.
 */
public class Status
    implements IStatus
{
    private final int _severity;
    private final String _message;
    private final Throwable _exception;

    public Status (int severity, String pluginId, int code, String message,
        Throwable exception)
    {
        // Drops pluginId and code, which Eclipse keeps.
        _severity = severity;
        _message = message;
        _exception = exception;
    }

    public int getSeverity ()
    {
        return _severity;
    }

    public String getMessage ()
    {
        return _message;
    }

    public Throwable getException ()
    {
        return _exception;
    }
}
