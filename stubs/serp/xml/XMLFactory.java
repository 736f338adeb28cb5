// Stand-in for serp.xml.XMLFactory (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.xml;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Makes XML parsers.
 */
public class XMLFactory
{
    /**
     * A new SAX parser with the given validation and namespace awareness.
     */
    public static SAXParser getSAXParser (boolean validating,
        boolean namespaceAware)
        throws SAXException
    {
        SAXParserFactory factory = SAXParserFactory.newInstance ();
        factory.setValidating (validating);
        factory.setNamespaceAware (namespaceAware);
        try
        {
            return factory.newSAXParser ();
        }
        catch (ParserConfigurationException pce)
        {
            throw new SAXException (pce);
        }
    }
}
