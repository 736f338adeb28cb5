/*
 * Supplies the next long number used for a class's datastore ids.
 */
package kodo.flatfile;

import kodo.meta.ClassMetaData;

public interface SequenceFactory
{
    public long getNext (ClassMetaData meta)
        throws Exception;
}
