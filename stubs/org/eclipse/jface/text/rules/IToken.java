// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text.rules), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text.rules;

/**
 * A token of a scanner, carrying its data (a text attribute).
 */
public interface IToken
{
    public boolean isEOF ();

    public Object getData ();
}
