// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text.presentation), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text.presentation;

import org.eclipse.jface.text.ITextViewer;

/**
 * Keeps a viewer's colouring.
 */
public interface IPresentationReconciler
{
    public void install (ITextViewer viewer);
}
