package com.belridex.util;

/**
 * Something that holds resources and must be closed when no longer used.
 */
public interface Closeable
{
    /**
     * Free the resources held.
     */
    public void close ();
}
