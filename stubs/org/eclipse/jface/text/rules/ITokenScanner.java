// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text.rules), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text.rules;

import org.eclipse.jface.text.IDocument;

/**
 * Splits a range of a document into tokens.
 */
public interface ITokenScanner
{
    public void setRange (IDocument document, int offset, int length);

    public IToken nextToken ();

    public int getTokenOffset ();

    public int getTokenLength ();
}
