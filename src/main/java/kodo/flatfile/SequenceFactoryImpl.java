/*
 * Counts up by one per call from its creation time in milliseconds, ignoring the metadata.
 */
package kodo.flatfile;

import kodo.meta.ClassMetaData;

public class SequenceFactoryImpl
    implements SequenceFactory
{
    private long seed = System.currentTimeMillis();

    public long getNext(ClassMetaData meta)
        throws Exception
    {
        return seed++;
    }
}
