// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.runtime), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.runtime;

/**
 * The outcome of an operation, with a severity and a message.
 */
public interface IStatus
{
    public static final int OK = 0;
    public static final int INFO = 1;
    public static final int WARNING = 2;
    public static final int ERROR = 4;

    public int getSeverity ();

    public String getMessage ();

    public Throwable getException ();
}
