// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.viewers), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.viewers;

/**
 * A selection in a part.
 */
public interface ISelection
{
}
