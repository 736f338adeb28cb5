package kodo.runtime;

import java.util.BitSet;
import java.util.Collection;

import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import kodo.meta.ClassMetaData;

/**
 * Kodo extensions to the JDO StateManager, plus getters for
 * important fields of information.
 *
 */
public interface KodoStateManager
    extends StateManager, PersistenceCapable.ObjectIdFieldManager
{
    /**
     * Binds this state manager to the given instance and its starting lifecycle state; call before
     * any fetch or store.
     */
    public void initialize (PersistenceCapable obj, JDOState state);

    public PersistenceCapable getPersistenceCapable ( );

    public ClassMetaData getMetaData ( );

    /**
     * Embedded instances report the state manager that holds them; pair with getOwnerField for the
     * holding field's index.
     */
    public KodoStateManager getOwner ( );

    /**
     * Field index within the owner that holds this embedded instance.
     */
    public int getOwnerField ( );

    public boolean isEmbedded ( );

    public boolean isTransactional ( );

    public boolean isPersistent ( );

    public boolean isNew ( );

    public boolean isDeleted ( );

    public boolean isDirty ( );

    /**
     * True once changes have been written to the data store but not yet committed.
     */
    public boolean isFlushed ( );

    /**
     * Returns the bit set of fields loaded with data.
     */
    public BitSet getLoaded ( );

    /**
     * Returns the bit set of dirty fields.
     */
    public BitSet getDirty ( );

    /**
     * Returns the bit set of flushed fields.
     */
    public BitSet getFlushed ( );

    /**
     * Returns a Collection<Integer> of the fields that are loaded in memory.
     */
    public Collection getLoadedFields ( );

    /**
     * Returns a Collection<Integer> of the fields that are dirty and
     * need flushing to the data store.
     */
    public Collection getDirtyFields ( );

    /**
     * Returns a Collection<Integer> of the fields that are dirty and
     * flushed but not yet committed.
     */
    public Collection getFlushedFields ( );

    /**
     * Returns a Collection<Integer> of the fields that are not currently
     * in memory but need loading based on the given configuration.
     */
    public Collection getUnloadedFields (FetchConfiguration fetch);

    /**
     * Mark the given field as dirty.
     */
    public void makeDirty (int field);

    /**
     * Process field-removal events.
     */
    public void removed (int field, Object removed, boolean dependent);

    /**
     * Return a new proxy for the given field.
     */
    public Object newProxy (int field);

    public KodoPersistenceManager getPersistenceManager ( );

    /**
     * The two flags select whether a fresh id is wanted and whether it is created at once rather
     * than deferred.
     */
    public Object getObjectId (boolean newOid, boolean createNow);

    /**
     * Sets the object id of a *transactional* instance.
     */
    public void setTransactionalObjectId(Object oid);

    public Object getVersion ( );

    public void setVersion (Object version);

    /**
     * Sets the version to take effect after the pending change, leaving the value from getVersion
     * as it stands until then.
     */
    public void setNextVersion(Object version);

    /**
     * Lifecycle state that the isNew, isDirty, isDeleted and similar queries report on.
     */
    public JDOState getJDOState ( );

    /** User must lock accesses. */
    public Object getImplData (Object key);

    /** User must lock accesses. */
    public Object removeImplData (Object key);

    /**
     * User must lock accesses.
     *
     * @param dirty specifies whether the instance should be treated
     * as dirty
     */
    public void setImplData (Object key, Object val, boolean dirty);

    /** User must lock accesses. */
    public Object fetchObject (int field);

    /** User must lock accesses. */
    public boolean fetchBoolean (int field);

    /** User must lock accesses. */
    public char fetchChar (int field);

    /** User must lock accesses. */
    public byte fetchByte (int field);

    /** User must lock accesses. */
    public short fetchShort (int field);

    /** User must lock accesses. */
    public int fetchInt (int field);

    /** User must lock accesses. */
    public long fetchLong (int field);

    /** User must lock accesses. */
    public float fetchFloat (int field);

    /** User must lock accesses. */
    public double fetchDouble (int field);

    /** User must lock accesses. */
    public Object fetchField (int field, boolean transitive);

    /** User must lock accesses. */
    public String fetchString(int field);

    /**
     * Unlike the fetch methods above, this carries no note that callers must lock accesses.
     */
    public Object fetch(int field);

    public void storeObject (int field, Object obj);

    public void storeBoolean (int field, boolean val);

    public void storeChar (int field, char val);

    public void storeByte (int field, byte val);

    public void storeShort (int field, short val);

    public void storeInt (int field, int val);

    public void storeLong (int field, long val);

    public void storeFloat (int field, float val);

    public void storeDouble (int field, double val);

    public void storeField (int field, Object value);

    public void storeString(int field, String val);

    /**
     * Unlike storeField, this takes no note on locking either; callers should not assume one is
     * held for them.
     */
    public void store(int field, Object val);
}
