package kodo.meta;

import java.io.InputStream;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Serves the bundled JDO 1.0 metadata DTD for its public and system ids,
 * so that <code>.jdo</code> files are read without the network.
 */
public class JDOEntityResolver
    implements EntityResolver
{
    /**
     * The public id of the JDO 1.0 metadata DTD.
     */
    public static final String PUBLIC_ID =
        "-//Sun Microsystems, Inc.//DTD Java Data Objects Metadata 1.0//EN";

    /**
     * The system id of the JDO 1.0 metadata DTD.
     */
    public static final String SYSTEM_ID =
        "http://java.sun.com/dtd/jdo_1_0.dtd";

    /**
     * The bundled DTD for a JDO id; null for others.
     */
    public InputSource resolveEntity (String publicId, String systemId)
    {
        // A match on either id is enough. Null is returned for everything else, so the parser
        // resolves those entities itself.
        if (!PUBLIC_ID.equals (publicId) && (systemId == null
            || !systemId.endsWith ("jdo_1_0.dtd") && !systemId.endsWith
            ("/jdo.dtd")))
            return null;

        // The resource name is relative to this class's package.
        InputStream in = JDOEntityResolver.class.getResourceAsStream
            ("jdo.dtd");
        // Without the bundled file, null leaves resolution to the parser.
        if (in == null)
            return null;
        InputSource src = new InputSource (in);
        src.setPublicId (publicId);
        src.setSystemId (systemId);
        return src;
    }
}
