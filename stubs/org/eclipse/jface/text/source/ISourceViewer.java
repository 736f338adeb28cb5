// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text.source), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text.source;

import org.eclipse.jface.text.ITextViewer;

/**
 * The viewer of a text editor.
 */
public interface ISourceViewer
    extends ITextViewer
{
}
