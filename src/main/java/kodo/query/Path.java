package kodo.query;

import kodo.meta.FieldMetaData;

/**
 * A value reached by traversing fields from a root.
 */
public interface Path
    extends Value
{
    /**
     * Traverse the given field.
     */
    public void get (FieldMetaData field);
}
