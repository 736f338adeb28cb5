package com.belridex.meta;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes metadata documents.
 */
public interface MetaDataSerializer
{
    /**
     * Write the metadata held to <code>out</code>.
     *
     * @param verbose whether to write it at length
     */
    public void serialize (Writer out, boolean verbose)
        throws IOException;
}
