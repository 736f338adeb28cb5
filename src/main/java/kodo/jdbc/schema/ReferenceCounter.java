package kodo.jdbc.schema;

/**
 * A schema component that counts how many mappings use it; components
 * nobody references can be dropped.
 */
public abstract class ReferenceCounter
{
    private int _count = 0;

    /**
     * Add a reference.
     */
    public void ref ()
    {
        _count++;
    }

    /**
     * Remove a reference; the count never drops below zero.
     */
    public void deref ()
    {
        // Extra derefs are ignored, so the count cannot go negative and offset later refs.
        if (_count > 0)
            _count--;
    }

    /**
     * The number of references.
     */
    public int getRefCount ()
    {
        return _count;
    }
}
