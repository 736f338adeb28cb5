// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text;

/**
 * Told of each change of a document.
 */
public interface IDocumentListener
{
    /**
     * Lacks Eclipse's documentAboutToBeChanged.
     */
    public void documentChanged (DocumentEvent event);
}
