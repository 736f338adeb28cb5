package com.belridex.meta;

import java.io.File;

/**
 * Something read from, or written to, a file of its own.
 */
public interface SourceTracker
{
    /**
     * The file this was read from or is to be written to, or null.
     */
    public File getSourceFile ();
}
