// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text;

/**
 * A position outside a document.
 */
public class BadLocationException
    extends Exception
{
    public BadLocationException (String msg)
    {
        super (msg);
    }
}
