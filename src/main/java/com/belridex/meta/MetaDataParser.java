package com.belridex.meta;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads metadata documents.
 */
public interface MetaDataParser
{
    /**
     * Parse the document read from <code>in</code>.
     *
     * @param sourceName the name of the source, for messages
     */
    public void parse (Reader in, String sourceName)
        throws IOException;
}
