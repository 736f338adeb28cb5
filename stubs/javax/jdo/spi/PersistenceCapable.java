// Stand-in for the JDO 1.0.1 SPI (javax.jdo.spi), which no served jar carries.
package javax.jdo.spi;

import javax.jdo.PersistenceManager;

/**
 * The contract that enhanced classes fulfil, through which a state manager manages an instance.
 */
public interface PersistenceCapable
{
    /** jdoFlags: fields may be read and written without the state manager. */
    public static final byte READ_WRITE_OK = 0;
    /** jdoFlags: every access goes through the state manager. */
    public static final byte LOAD_REQUIRED = 1;
    /** jdoFlags: fields may be read, writes go through the state manager. */
    public static final byte READ_OK = -1;

    /** Field flag: reads check jdoFlags first. */
    public static final byte CHECK_READ = 1;
    /** Field flag: reads always go through the state manager. */
    public static final byte MEDIATE_READ = 2;
    /** Field flag: writes check jdoFlags first. */
    public static final byte CHECK_WRITE = 4;
    /** Field flag: writes always go through the state manager. */
    public static final byte MEDIATE_WRITE = 8;
    /** Field flag: the field is serialized. */
    public static final byte SERIALIZABLE = 16;

    /** The manager of this instance, or null if transient. */
    public PersistenceManager jdoGetPersistenceManager ();

    /** Set the state manager, through the current one if there is one. */
    public void jdoReplaceStateManager (StateManager sm)
        throws SecurityException;

    /** Hand the value of the field(s) to the state manager. */
    public void jdoProvideField (int field);

    public void jdoProvideFields (int[] fields);

    /** Set the field(s) to the value the state manager gives. */
    public void jdoReplaceField (int field);

    public void jdoReplaceFields (int[] fields);

    /** Set jdoFlags to the value the state manager gives. */
    public void jdoReplaceFlags ();

    /** Copy the fields from another instance with the same state manager. */
    public void jdoCopyFields (Object other, int[] fields);

    /** Mark the named field dirty. */
    public void jdoMakeDirty (String fieldName);

    public Object jdoGetObjectId ();

    public Object jdoGetTransactionalObjectId ();

    public boolean jdoIsDirty ();

    public boolean jdoIsTransactional ();

    public boolean jdoIsPersistent ();

    public boolean jdoIsNew ();

    public boolean jdoIsDeleted ();

    /** A new instance of this class managed by the state manager, its keys from the id. */
    public PersistenceCapable jdoNewInstance (StateManager sm);

    public PersistenceCapable jdoNewInstance (StateManager sm, Object oid);

    /** A new application identity instance, empty or parsed from the string. */
    public Object jdoNewObjectIdInstance ();

    public Object jdoNewObjectIdInstance (String str);

    /** Copy the key fields into the id, from this instance or from the supplier. */
    public void jdoCopyKeyFieldsToObjectId (Object oid);

    public void jdoCopyKeyFieldsToObjectId (ObjectIdFieldSupplier fs,
        Object oid);

    /** Hand the key fields of the id to the consumer. */
    public void jdoCopyKeyFieldsFromObjectId (ObjectIdFieldConsumer fc,
        Object oid);

    /**
     * Gives key field values, by absolute field number.
     */
    public static interface ObjectIdFieldSupplier
    {
        public boolean fetchBooleanField (int field);

        public char fetchCharField (int field);

        public byte fetchByteField (int field);

        public short fetchShortField (int field);

        public int fetchIntField (int field);

        public long fetchLongField (int field);

        public float fetchFloatField (int field);

        public double fetchDoubleField (int field);

        public String fetchStringField (int field);

        public Object fetchObjectField (int field);
    }

    /**
     * Takes key field values, by absolute field number.
     */
    public static interface ObjectIdFieldConsumer
    {
        public void storeBooleanField (int field, boolean value);

        public void storeCharField (int field, char value);

        public void storeByteField (int field, byte value);

        public void storeShortField (int field, short value);

        public void storeIntField (int field, int value);

        public void storeLongField (int field, long value);

        public void storeFloatField (int field, float value);

        public void storeDoubleField (int field, double value);

        public void storeStringField (int field, String value);

        public void storeObjectField (int field, Object value);
    }

    /**
     * Both gives and takes key field values.
     */
    public static interface ObjectIdFieldManager
        extends ObjectIdFieldConsumer, ObjectIdFieldSupplier
    {
    }
}
