// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.jface.text), which no served artifact carries: only what the plug-in calls.
package org.eclipse.jface.text;

/**
 * Text with listeners.
 */
public interface IDocument
{
    public static final String DEFAULT_CONTENT_TYPE =
        "__dftl_partition_content_type";

    public String get ();

    public void set (String text);

    public int getLength ();

    public void replace (int offset, int length, String text)
        throws BadLocationException;

    public void addDocumentListener (IDocumentListener listener);
}
