package kodo.jdbc.schema;

import javax.sql.DataSource;

import kodo.jdbc.meta.ClassMapping;

/**
 * Counts values in this JVM, starting from 1; it needs no table.
 */
public class SimpleSequenceFactory
    implements SequenceFactory
{
    private long _next = 1;

    /**
     * Synchronized so that concurrent callers never share a value; counting restarts at 1 in each
     * JVM.
     */
    public synchronized long getNext (ClassMapping mapping, DataSource ds)
    {
        return _next++;
    }

    /**
     * No table is needed, so the group is left unchanged.
     */
    public void addSchema (ClassMapping mapping, SchemaGroup group)
    {
    }
}
