/*
 * Serves as the base for field managers handed to persistence-capable objects. Every fetch and
 * store method, for each primitive type, String and Object, throws FatalInternalException. A
 * subclass overrides only the field types it expects, and any other call fails at once instead of
 * quietly using a default value.
 */
package kodo.runtime;

import javax.jdo.spi.PersistenceCapable;

import kodo.util.FatalInternalException;

/**
 * Field manager whose methods all throw. Subclasses should override
 * the appropriate methods.
 */
abstract class FieldManager
    implements PersistenceCapable.ObjectIdFieldManager
{
    /**
     * Each fetch method throws rather than return a zero, false or null default, so a field type
     * the subclass did not override shows up as an internal error on the first fetch of that type.
     */
    public boolean fetchBooleanField (int field)
    {
        throw new FatalInternalException ();
    }

    public byte fetchByteField (int field)
    {
        throw new FatalInternalException ();
    }

    public char fetchCharField (int field)
    {
        throw new FatalInternalException ();
    }

    public double fetchDoubleField (int field)
    {
        throw new FatalInternalException ();
    }

    public float fetchFloatField (int field)
    {
        throw new FatalInternalException ();
    }

    public int fetchIntField (int field)
    {
        throw new FatalInternalException ();
    }

    public long fetchLongField (int field)
    {
        throw new FatalInternalException ();
    }

    /**
     * Fields that are neither primitive nor String arrive here, so subclasses that handle such
     * fields must override this method.
     */
    public Object fetchObjectField (int field)
    {
        throw new FatalInternalException ();
    }

    public short fetchShortField (int field)
    {
        throw new FatalInternalException ();
    }

    public String fetchStringField (int field)
    {
        throw new FatalInternalException ();
    }

    /**
     * Store methods follow the same rule: curVal is ignored and the call throws, so a manager that
     * only reads rejects any value pushed into it.
     */
    public void storeBooleanField (int field, boolean curVal)
    {
        throw new FatalInternalException ();
    }

    public void storeByteField (int field, byte curVal)
    {
        throw new FatalInternalException ();
    }

    public void storeCharField (int field, char curVal)
    {
        throw new FatalInternalException ();
    }

    public void storeDoubleField (int field, double curVal)
    {
        throw new FatalInternalException ();
    }

    public void storeFloatField (int field, float curVal)
    {
        throw new FatalInternalException ();
    }

    public void storeIntField (int field, int curVal)
    {
        throw new FatalInternalException ();
    }

    public void storeLongField (int field, long curVal)
    {
        throw new FatalInternalException ();
    }

    public void storeObjectField (int field, Object curVal)
    {
        throw new FatalInternalException ();
    }

    public void storeShortField (int field, short curVal)
    {
        throw new FatalInternalException ();
    }

    public void storeStringField (int field, String curVal)
    {
        throw new FatalInternalException ();
    }
}
