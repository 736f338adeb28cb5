// Stand-in for the JDO 1.0.1 SPI (javax.jdo.spi), which no served jar carries.
package javax.jdo.spi;

import javax.jdo.PersistenceManager;

/**
 * Manages the state of persistence-capable instances; enhanced code calls it for field access.
 */
public interface StateManager
{
    /** The jdoFlags value for the instance. */
    public byte replacingFlags (PersistenceCapable pc);

    /** The state manager the instance is to have; null releases it. */
    public StateManager replacingStateManager (PersistenceCapable pc,
        StateManager sm);

    public boolean isDirty (PersistenceCapable pc);

    public boolean isTransactional (PersistenceCapable pc);

    public boolean isPersistent (PersistenceCapable pc);

    public boolean isNew (PersistenceCapable pc);

    public boolean isDeleted (PersistenceCapable pc);

    public PersistenceManager getPersistenceManager (PersistenceCapable pc);

    /** Mark the named field dirty. */
    public void makeDirty (PersistenceCapable pc, String fieldName);

    public Object getObjectId (PersistenceCapable pc);

    public Object getTransactionalObjectId (PersistenceCapable pc);

    /** Whether the field is loaded, so that it may be read directly. */
    public boolean isLoaded (PersistenceCapable pc, int field);

    /** Load what serialization needs before the instance is written. */
    public void preSerialize (PersistenceCapable pc);

    /** The value of a field that is read; currentValue is the value in the instance. */
    public boolean getBooleanField (PersistenceCapable pc, int field,
        boolean currentValue);

    public char getCharField (PersistenceCapable pc, int field,
        char currentValue);

    public byte getByteField (PersistenceCapable pc, int field,
        byte currentValue);

    public short getShortField (PersistenceCapable pc, int field,
        short currentValue);

    public int getIntField (PersistenceCapable pc, int field,
        int currentValue);

    public long getLongField (PersistenceCapable pc, int field,
        long currentValue);

    public float getFloatField (PersistenceCapable pc, int field,
        float currentValue);

    public double getDoubleField (PersistenceCapable pc, int field,
        double currentValue);

    public String getStringField (PersistenceCapable pc, int field,
        String currentValue);

    public Object getObjectField (PersistenceCapable pc, int field,
        Object currentValue);

    /** A field is written: its current and its new value. */
    public void setBooleanField (PersistenceCapable pc, int field,
        boolean currentValue, boolean newValue);

    public void setCharField (PersistenceCapable pc, int field,
        char currentValue, char newValue);

    public void setByteField (PersistenceCapable pc, int field,
        byte currentValue, byte newValue);

    public void setShortField (PersistenceCapable pc, int field,
        short currentValue, short newValue);

    public void setIntField (PersistenceCapable pc, int field,
        int currentValue, int newValue);

    public void setLongField (PersistenceCapable pc, int field,
        long currentValue, long newValue);

    public void setFloatField (PersistenceCapable pc, int field,
        float currentValue, float newValue);

    public void setDoubleField (PersistenceCapable pc, int field,
        double currentValue, double newValue);

    public void setStringField (PersistenceCapable pc, int field,
        String currentValue, String newValue);

    public void setObjectField (PersistenceCapable pc, int field,
        Object currentValue, Object newValue);

    /** The instance hands over the value of a field (jdoProvideField). */
    public void providedBooleanField (PersistenceCapable pc, int field,
        boolean currentValue);

    public void providedCharField (PersistenceCapable pc, int field,
        char currentValue);

    public void providedByteField (PersistenceCapable pc, int field,
        byte currentValue);

    public void providedShortField (PersistenceCapable pc, int field,
        short currentValue);

    public void providedIntField (PersistenceCapable pc, int field,
        int currentValue);

    public void providedLongField (PersistenceCapable pc, int field,
        long currentValue);

    public void providedFloatField (PersistenceCapable pc, int field,
        float currentValue);

    public void providedDoubleField (PersistenceCapable pc, int field,
        double currentValue);

    public void providedStringField (PersistenceCapable pc, int field,
        String currentValue);

    public void providedObjectField (PersistenceCapable pc, int field,
        Object currentValue);

    /** The value a field is to take (jdoReplaceField). */
    public boolean replacingBooleanField (PersistenceCapable pc, int field);

    public char replacingCharField (PersistenceCapable pc, int field);

    public byte replacingByteField (PersistenceCapable pc, int field);

    public short replacingShortField (PersistenceCapable pc, int field);

    public int replacingIntField (PersistenceCapable pc, int field);

    public long replacingLongField (PersistenceCapable pc, int field);

    public float replacingFloatField (PersistenceCapable pc, int field);

    public double replacingDoubleField (PersistenceCapable pc, int field);

    public String replacingStringField (PersistenceCapable pc, int field);

    public Object replacingObjectField (PersistenceCapable pc, int field);
}
