/*
 * Implements a JDO StateManager whose only job is to read the starting values a
 * persistence-capable instance holds in its collection and map fields, and to record each value's
 * concrete class and comparator on that field's metadata. setProxyData walks the declared fields
 * and asks the instance to provide each collection or map field. Under the JDO contract the
 * instance answers by calling providedObjectField on its state manager, which stores the value in
 * _object, and setProxyData reads _object back straight after. The instance must therefore have
 * this object as its state manager before setProxyData is called. Every other StateManager
 * callback throws FatalInternalException.
 */
package kodo.meta;

import java.util.SortedMap;
import java.util.SortedSet;

import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import kodo.util.FatalInternalException;

/**
 * State manager that sets the proxy fields upon creation.
 * It only records the objects provided for object fields, so that
 * the proxy type and comparator of collection and map fields in
 * {@link FieldMetaData} can be set; all other operations throw.
 *
 */
class ProxySetupStateManager
    implements StateManager {

    /**
     * Holds the value passed to the most recent providedObjectField call. It is written by the
     * callback that jdoProvideField triggers and read right after by setProxyData, so it only has
     * meaning between those two steps. A null field value overwrites it with null, so no value
     * from an earlier field carries over.
     */
    private Object _object = null;

    /**
     * Setup the proxy data based on the specified metadata.
     */
    public void setProxyData(PersistenceCapable pc, ClassMetaData meta) {
        // Only the fields returned by getDeclaredFields are examined, and any type code other than
        // collection or map falls through the switch with no change.
        FieldMetaData[] fmds = meta.getDeclaredFields();
        for (int i = 0; i < fmds.length; i++) {
            switch (fmds[i].getDeclaredTypeCode()) {
                case JDOTypes.TYPE_COLLECTION:
                    // Leads to a providedObjectField call that loads this field's current value
                    // into _object, using the index taken from the field's metadata.
                    pc.jdoProvideField(fmds[i].getIndex());
                    if (_object != null) { // only if the field has an initial value
                        // A proxy type is recorded only when the runtime class differs from the
                        // declared type. For a field declared as Collection that holds a TreeSet,
                        // the proxy type becomes TreeSet; for a field declared as ArrayList that
                        // holds an ArrayList, setProxyType is not called.
                        if (_object.getClass() != fmds[i].getDeclaredType())
                            fmds[i].setProxyType(_object.getClass());
                        // For a sorted value the comparator is passed on even when it is null, as
                        // it is for a set using natural ordering, so setComparator is then called
                        // with null.
                        if (_object instanceof SortedSet)
                            fmds[i].setComparator(((SortedSet) _object).
                                comparator());
                    }
                    break;
                // Follows the same steps as the collection case, with SortedMap supplying the
                // comparator.
                case JDOTypes.TYPE_MAP:
                    pc.jdoProvideField(fmds[i].getIndex());
                    if (_object != null) { // only if the field has an initial value
                        if (_object.getClass() != fmds[i].getDeclaredType())
                            fmds[i].setProxyType(_object.getClass());
                        if (_object instanceof SortedMap)
                            fmds[i].setComparator(((SortedMap) _object).
                                comparator());
                    }
                    break;
            }
        }
    }

    /**
     * This method and all the callbacks below, except providedObjectField, throw
     * FatalInternalException. Only the object-field provide callback is expected during
     * setProxyData, so any other call made while this manager is attached ends the run.
     */
    public byte replacingFlags(PersistenceCapable pc) {
        throw new FatalInternalException();
    }

    public StateManager replacingStateManager(PersistenceCapable pc,
        StateManager stateManager) {
        throw new FatalInternalException();
    }

    public boolean isDirty(PersistenceCapable pc) {
        throw new FatalInternalException();
    }

    public boolean isTransactional(PersistenceCapable pc) {
        throw new FatalInternalException();
    }

    public boolean isPersistent(PersistenceCapable pc) {
        throw new FatalInternalException();
    }

    public boolean isNew(PersistenceCapable pc) {
        throw new FatalInternalException();
    }

    public boolean isDeleted(PersistenceCapable pc) {
        throw new FatalInternalException();
    }

    public PersistenceManager getPersistenceManager(PersistenceCapable pc) {
        throw new FatalInternalException();
    }

    public void makeDirty(PersistenceCapable pc, String fieldName) {
        throw new FatalInternalException();
    }

    public Object getObjectId(PersistenceCapable pc) {
        throw new FatalInternalException();
    }

    public Object getTransactionalObjectId(PersistenceCapable pc) {
        throw new FatalInternalException();
    }

    public boolean isLoaded(PersistenceCapable pc, int field) {
        throw new FatalInternalException();
    }

    public void preSerialize(PersistenceCapable pc) {
        throw new FatalInternalException();
    }

    /**
     * Field reads through the manager are not supported and throw whatever current value is given.
     */
    public boolean getBooleanField(PersistenceCapable pc, int field,
        boolean currentValue) {
        throw new FatalInternalException();
    }

    public char getCharField(PersistenceCapable pc, int field,
        char currentValue) {
        throw new FatalInternalException();
    }

    public byte getByteField(PersistenceCapable pc, int field,
        byte currentValue) {
        throw new FatalInternalException();
    }

    public short getShortField(PersistenceCapable pc, int field,
        short currentValue) {
        throw new FatalInternalException();
    }

    public int getIntField(PersistenceCapable pc, int field, int currentValue) {
        throw new FatalInternalException();
    }

    public long getLongField(PersistenceCapable pc, int field,
        long currentValue) {
        throw new FatalInternalException();
    }

    public float getFloatField(PersistenceCapable pc, int field,
        float currentValue) {
        throw new FatalInternalException();
    }

    public double getDoubleField(PersistenceCapable pc, int field,
        double currentValue) {
        throw new FatalInternalException();
    }

    public String getStringField(PersistenceCapable pc, int field,
        String currentValue) {
        throw new FatalInternalException();
    }

    public Object getObjectField(PersistenceCapable pc, int field,
        Object currentValue) {
        throw new FatalInternalException();
    }

    /**
     * Field writes are rejected in the same way, setObjectField included.
     */
    public void setBooleanField(PersistenceCapable pc, int field,
        boolean currentValue, boolean newValue) {
        throw new FatalInternalException();
    }

    public void setCharField(PersistenceCapable pc, int field,
        char currentValue, char newValue) {
        throw new FatalInternalException();
    }

    public void setByteField(PersistenceCapable pc, int field,
        byte currentValue, byte newValue) {
        throw new FatalInternalException();
    }

    public void setShortField(PersistenceCapable pc, int field,
        short currentValue, short newValue) {
        throw new FatalInternalException();
    }

    public void setIntField(PersistenceCapable pc, int field,
        int currentValue, int newValue) {
        throw new FatalInternalException();
    }

    public void setLongField(PersistenceCapable pc, int field,
        long currentValue, long newValue) {
        throw new FatalInternalException();
    }

    public void setFloatField(PersistenceCapable pc, int field,
        float currentValue, float newValue) {
        throw new FatalInternalException();
    }

    public void setDoubleField(PersistenceCapable pc, int field,
        double currentValue, double newValue) {
        throw new FatalInternalException();
    }

    public void setStringField(PersistenceCapable pc, int field,
        String currentValue, String newValue) {
        throw new FatalInternalException();
    }

    public void setObjectField(PersistenceCapable pc, int field,
        Object currentValue, Object newValue) {
        throw new FatalInternalException();
    }

    /**
     * Provide callbacks for non-object fields throw. setProxyData asks only for collection and map
     * fields, which the instance reports through providedObjectField.
     */
    public void providedBooleanField(PersistenceCapable pc, int field,
        boolean currentValue) {
        throw new FatalInternalException();
    }

    public void providedCharField(PersistenceCapable pc, int field,
        char currentValue) {
        throw new FatalInternalException();
    }

    public void providedByteField(PersistenceCapable pc, int field,
        byte currentValue) {
        throw new FatalInternalException();
    }

    public void providedShortField(PersistenceCapable pc, int field,
        short currentValue ) {
        throw new FatalInternalException();
    }

    public void providedIntField(PersistenceCapable pc, int field, 
        int currentValue) {
        throw new FatalInternalException();
    }

    public void providedLongField(PersistenceCapable pc, int field,
        long currentValue) {
        throw new FatalInternalException();
    }

    public void providedFloatField(PersistenceCapable pc, int field,
        float currentValue) {
        throw new FatalInternalException();
    }

    public void providedDoubleField(PersistenceCapable pc, int field,
        double currentValue) {
        throw new FatalInternalException();
    }

    public void providedStringField(PersistenceCapable pc, int field,
        String currentValue) {
        throw new FatalInternalException();
    }

    /**
     * The single callback that does work: it stores the value so setProxyData can read it once
     * jdoProvideField returns. The field index is not checked, so the last call wins.
     */
    public void providedObjectField(PersistenceCapable pc, int field,
        Object currentValue) {
        _object = currentValue;
    }

    /**
     * Replacing callbacks throw as well, so this manager never changes the instance's field
     * values.
     */
    public boolean replacingBooleanField(PersistenceCapable pc, int field) {
        throw new FatalInternalException();
    }

    public char replacingCharField(PersistenceCapable pc, int field) {
        throw new FatalInternalException();
    }

    public byte replacingByteField(PersistenceCapable pc, int field) {
        throw new FatalInternalException();
    }

    public short replacingShortField(PersistenceCapable pc, int field) {
        throw new FatalInternalException();
    }

    public int replacingIntField(PersistenceCapable pc, int field) {
        throw new FatalInternalException();
    }

    public long replacingLongField(PersistenceCapable pc, int field) {
        throw new FatalInternalException();
    }

    public float replacingFloatField(PersistenceCapable pc, int field) {
        throw new FatalInternalException();
    }

    public double replacingDoubleField(PersistenceCapable pc, int field) {
        throw new FatalInternalException();
    }

    public String replacingStringField(PersistenceCapable pc, int field) {
        throw new FatalInternalException();
    }

    public Object replacingObjectField(PersistenceCapable pc, int field) {
        throw new FatalInternalException();
    }
}
