package kodo.query;

import kodo.meta.ClassMetaData;

/**
 * A value in a filter, ordering or result: a path, constant, parameter,
 * variable, computation or function.
 */
public interface Value
{
    /**
     * Metadata of the persistent type this value holds, or null.
     */
    public ClassMetaData getMetaData ();

    /**
     * Set the metadata of the persistent type this value holds.
     */
    public void setMetaData (ClassMetaData meta);

    /**
     * Whether this value is a query variable.
     */
    public boolean isVariable ();

    /**
     * Cast this value to the given type.
     */
    public void castTo (Class type);
}
