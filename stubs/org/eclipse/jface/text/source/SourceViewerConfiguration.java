// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text.source), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text.source;

import org.eclipse.jface.text.presentation.IPresentationReconciler;

/**
 * What a text editor's viewer gets: here only its colouring.
 */
public class SourceViewerConfiguration
{
    public IPresentationReconciler getPresentationReconciler
        (ISourceViewer viewer)
    {
        return null;
    }
}
