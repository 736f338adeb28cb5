// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.runtime), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.runtime;

/**
 * A plug-in's log.
 */
public interface ILog
{
    public void log (IStatus status);
}
