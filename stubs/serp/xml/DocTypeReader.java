// Stand-in for serp.xml.DocTypeReader (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.xml;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reads an XML document with a document type declaration put in before
 * its root element, unless it has one already. The declaration is read
 * whole from its own reader; a null one leaves the document as it is.
 */
public class DocTypeReader
    extends Reader
{
    private final Reader _xml;
    private final Reader _docType;
    private Reader _in = null;

    public DocTypeReader (Reader xml, Reader docType)
    {
        _xml = xml;
        _docType = docType;
    }

    public int read (char[] buf, int off, int len)
        throws IOException
    {
        if (_in == null)
            _in = (_docType == null) ? _xml : new StringReader (merge ());
        return _in.read (buf, off, len);
    }

    public void close ()
        throws IOException
    {
        _xml.close ();
        if (_docType != null)
            _docType.close ();
    }

    /**
     * The document with the declaration put in after its prolog.
     */
    private String merge ()
        throws IOException
    {
        String xml = readAll (_xml);
        int pos = 0;
        while (true)
        {
            pos = xml.indexOf ('<', pos);
            if (pos == -1 || xml.startsWith ("<!DOCTYPE", pos))
                return xml;
            if (xml.startsWith ("<?", pos))
                pos = xml.indexOf ("?>", pos);
            else if (xml.startsWith ("<!--", pos))
                pos = xml.indexOf ("-->", pos);
            else
                break;
            if (pos == -1)
                return xml;
        }
        return xml.substring (0, pos) + readAll (_docType)
            + xml.substring (pos);
    }

    private static String readAll (Reader in)
        throws IOException
    {
        StringBuffer buf = new StringBuffer ();
        char[] chars = new char[4096];
        for (int n; (n = in.read (chars)) != -1;)
            buf.append (chars, 0, n);
        return buf.toString ();
    }
}
