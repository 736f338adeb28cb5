// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.runtime), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.runtime;

/**
 * Progress of a long operation; the plug-in only passes it on.
 */
public interface IProgressMonitor
{
}
