/*
 * Reads the whole input stream into memory. When the caller gives no encoding, it looks for an
 * encoding attribute in an XML declaration at the very start and falls back to UTF-8. The buffered
 * bytes then go to the file document provider, because the original stream has been consumed.
 */
package kodo.jdbc.integration.eclipse.editor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kodo.jdbc.integration.eclipse.KodoPlugin;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.editors.text.FileDocumentProvider;

/**
 * Reads XML files in the encoding their declaration names (UTF-8 when
 * none) rather than the platform's.
 */
public class XMLDocumentProvider
    extends FileDocumentProvider
{
    private static final Pattern ENCODING = Pattern.compile
        ("^<\\?xml[^>]*encoding\\s*=\\s*[\"']([^\"']+)[\"']");

    protected void setDocumentContent (IDocument document, InputStream in,
        String encoding)
        throws CoreException
    {
        byte[] bytes;
        try
        {
            bytes = in.readAllBytes ();
        }
        catch (IOException ioe)
        {
            throw new CoreException (new Status (IStatus.ERROR,
                KodoPlugin.getId (), 0, ioe.toString (), ioe));
        }
        if (encoding == null)
        {
            // ISO-8859-1 maps each byte to one char, so an ASCII declaration reads the same under
            // any ASCII-based encoding; ^ anchors at the first byte, so a leading byte-order mark
            // or space yields UTF-8.
            Matcher m = ENCODING.matcher (new String (bytes, 0,
                Math.min (bytes.length, 200), StandardCharsets.ISO_8859_1));
            encoding = m.find () ? m.group (1) : "UTF-8";
        }
        super.setDocumentContent (document, new ByteArrayInputStream (bytes),
            encoding);
    }
}
