// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text.presentation), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text.presentation;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;

/**
 * Colours a viewer with the repairer of the default content type.
 */
public class PresentationReconciler
    implements IPresentationReconciler
{
    private final Map _repairers = new HashMap ();

    public void setDamager (IPresentationDamager damager, String contentType)
    {
    }

    public void setRepairer (IPresentationRepairer repairer,
        String contentType)
    {
        _repairers.put (contentType, repairer);
    }

    public void install (ITextViewer viewer)
    {
        // Colours once at install; Eclipse recolours after every change.
        IPresentationRepairer r = (IPresentationRepairer) _repairers.get
            (IDocument.DEFAULT_CONTENT_TYPE);
        if (r != null)
            r.createPresentation (viewer);
    }
}
