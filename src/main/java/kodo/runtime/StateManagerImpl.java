package kodo.runtime;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.jdo.InstanceCallbacks;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.spi.PersistenceCapable;
import javax.jdo.spi.StateManager;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.util.ObjectNotFoundException;
import kodo.util.ProxyManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * The state manager of one managed instance. It holds the lifecycle
 * state, the loaded, dirty and flushed field bits and the values saved for
 * rollback, and mediates the instance's field access.
 */
public class StateManagerImpl
    implements KodoStateManager
{
    /**
     * Message source for the UserException and ObjectNotFoundException texts raised here, looked
     * up by keys such as "nontrans-read" and "no-field".
     */
    private static final Localizer _loc = Localizer.forPackage
        (StateManagerImpl.class);

    /**
     * Supplies the lock, the transaction and nontransactional flags, the configuration and the
     * store manager, and is told of each state change after the first.
     */
    private final PersistenceManagerImpl _pm;
    /**
     * Replaced in initialize when the instance's class is not the described type; each bit set is
     * sized from this metadata's field array and indexed by field index.
     */
    private ClassMetaData _meta;
    /**
     * Stays null for an embedded instance, because both id-assigning paths skip instances that
     * have an owner.
     */
    private Object _oid;
    private PersistenceCapable _pc = null;
    /**
     * Null until initialize; getJDOState reports TRANSIENT for that case, while the is* methods
     * read this field directly.
     */
    private JDOState _state = null;
    private BitSet _loaded;
    private BitSet _dirty;
    private BitSet _flushed;
    /**
     * Allocated by saveFields and dropped by clearSavedFields; _savedBits records which slots hold
     * a value, since a saved value may itself be null.
     */
    private Object[] _saved = null;
    private BitSet _savedBits = null;
    /**
     * A pending next version is kept apart with its own flag so that a null next version is still
     * applied.
     */
    private Object _version = null;
    private Object _nextVersion = null;
    private boolean _hasNextVersion = false;
    /**
     * The version from before the transaction's first flush, kept so rollback can return to it.
     */
    private Object _preFlushVersion = null;
    private boolean _hasPreFlushVersion = false;
    private KodoStateManager _owner = null;
    /**
     * -1 when the instance is not embedded.
     */
    private int _ownerField = -1;
    private Map _impl = null;
    /**
     * Guards deletePersistent against re-entry while a cascade runs.
     */
    private boolean _deleting = false;
    /**
     * Target of the providedXxx and replacingXxx callbacks; it is non-null only inside
     * provideField or replaceField, which set and then restore it.
     */
    private FieldManager _fm = null;
    /**
     * Both holders are reused across calls; set, read and makeDirty take the manager's lock around
     * their use, while the fetchXxx and storeXxx methods without Field do not.
     */
    private final ValueManager _value = new ValueManager ();
    private final SingleFieldManager _single = new SingleFieldManager (this);

    /**
     * Constructor. The oid may be null for a new instance; it is
     * assigned when the instance is initialized.
     */
    public StateManagerImpl (Object oid, ClassMetaData meta,
        PersistenceManagerImpl pm)
    {
        _oid = oid;
        _pm = pm;
        // Sizes the loaded, dirty and flushed bit sets from the metadata's field count.
        setMetaData (meta);
    }

    private void setMetaData (ClassMetaData meta)
    {
        _meta = meta;
        int len = meta.getFields ().length;
        _loaded = new BitSet (len);
        _dirty = new BitSet (len);
        _flushed = new BitSet (len);
    }

    /**
     * Embedded instances: record the owning state manager and field.
     */
    void setOwner (KodoStateManager owner, int field)
    {
        _owner = owner;
        _ownerField = field;
    }

    public void initialize (PersistenceCapable pc, JDOState state)
    {
        _pc = pc;
        // The instance may be of a subclass of the described type; metadata for its real class is
        // fetched and the bit sets are rebuilt before any bit is set.
        if (pc.getClass () != _meta.getDescribedType ())
            setMetaData (_pm.getConfiguration ().getMetaDataRepository ().
                getMetaData (pc.getClass (), _pm.getClassLoader (), true));
        // The instance is attached before its id is built and before its flags are replaced, and
        // replacingFlags is consulted through this manager.
        pc.jdoReplaceStateManager (this);
        // Only a new top-level instance without an id gets one here; an embedded instance keeps a
        // null id.
        if (_oid == null && state.isNew () && _owner == null)
            assignObjectId ();
        // On this first call the previous state is null, so the persistence manager is not told of
        // the change.
        setState (state);
        // replacingFlags always answers LOAD_REQUIRED, so the enhanced instance routes each field
        // read through isLoaded and the get methods.
        pc.jdoReplaceFlags ();
    }

    private void assignObjectId ()
    {
        // Application identity builds the id from key fields copied out of the instance, so those
        // fields must be set first; datastore identity asks the store manager; any other identity
        // type leaves the id null.
        if (_meta.getIdentityType () == ClassMetaData.ID_APPLICATION)
        {
            _oid = _pc.jdoNewObjectIdInstance ();
            _pc.jdoCopyKeyFieldsToObjectId (_oid);
        }
        else if (_meta.getIdentityType () == ClassMetaData.ID_DATASTORE)
            _oid = _pm.getStoreManager (false).newDataStoreId (_pc, _meta);
    }

    /**
     * Enter the given state; the persistence manager hears of every
     * change after the first.
     */
    private void setState (JDOState to)
    {
        JDOState from = _state;
        // Entering the current state again is a no-op, so neither the state's initialize nor the
        // manager's notification runs twice.
        if (from == to)
            return;
        _state = to;
        // The new state is initialized before the manager hears of the change, so listeners see it
        // already in place.
        to.initialize (this);
        if (from != null)
            _pm.stateChanged (this, from, to);
    }

    ///////////////////
    // Plain getters //
    ///////////////////

    public PersistenceCapable getPersistenceCapable ()
    {
        return _pc;
    }

    public ClassMetaData getMetaData ()
    {
        return _meta;
    }

    public KodoStateManager getOwner ()
    {
        return _owner;
    }

    public int getOwnerField ()
    {
        return _ownerField;
    }

    public boolean isEmbedded ()
    {
        return _owner != null;
    }

    public KodoPersistenceManager getPersistenceManager ()
    {
        return _pm;
    }

    public JDOState getJDOState ()
    {
        // transient until initialized, as the stores test
        return (_state == null) ? JDOState.TRANSIENT : _state;
    }

    public boolean isTransactional ()
    {
        // Reads _state directly, so initialize must have run first.
        return _state.isTransactional ();
    }

    public boolean isPersistent ()
    {
        return _state.isPersistent ();
    }

    public boolean isNew ()
    {
        return _state.isNew ();
    }

    public boolean isDeleted ()
    {
        return _state.isDeleted ();
    }

    public boolean isDirty ()
    {
        return _state.isDirty ();
    }

    public boolean isFlushed ()
    {
        // BitSet.length is one past the highest set bit, so it is positive exactly when some field
        // is flushed.
        return _flushed.length () > 0;
    }

    public BitSet getLoaded ()
    {
        // Returns the live bit set, not a copy; changing it changes this manager's bookkeeping.
        return _loaded;
    }

    public BitSet getDirty ()
    {
        return _dirty;
    }

    public BitSet getFlushed ()
    {
        return _flushed;
    }

    public Collection getLoadedFields ()
    {
        return toFields (_loaded);
    }

    public Collection getDirtyFields ()
    {
        return toFields (_dirty);
    }

    public Collection getFlushedFields ()
    {
        return toFields (_flushed);
    }

    /**
     * Fields come back in index order; an empty bit set gives an empty list.
     */
    private Collection toFields (BitSet bits)
    {
        FieldMetaData[] fmds = _meta.getFields ();
        Collection fields = new ArrayList ();
        for (int i = 0; i < fmds.length; i++)
            if (bits.get (i))
                fields.add (fmds[i]);
        return fields;
    }

    /**
     * The persistent fields not loaded that belong to the default fetch
     * group or to a group of the configuration.
     */
    public Collection getUnloadedFields (FetchConfiguration fetch)
    {
        FieldMetaData[] fmds = _meta.getFields ();
        Collection fields = new ArrayList ();
        // Example: an unloaded field with management code 3, outside the default group but in a
        // group the configuration holds, is included; with a null configuration only default-group
        // fields qualify.
        for (int i = 0; i < fmds.length; i++)
            if (!_loaded.get (i) && fmds[i].getManagement () == 3
                && (fmds[i].isInDefaultFetchGroup () || (fetch != null
                && fmds[i].getFetchGroup () != null
                && fetch.hasFetchGroup (fmds[i].getFetchGroup ()))))
                fields.add (fmds[i]);
        return fields;
    }

    private Collection getAllUnloadedFields ()
    {
        // Like getUnloadedFields but ignoring fetch groups, so every unloaded field with
        // management code 3 is listed.
        FieldMetaData[] fmds = _meta.getFields ();
        Collection fields = new ArrayList ();
        for (int i = 0; i < fmds.length; i++)
            if (!_loaded.get (i) && fmds[i].getManagement () == 3)
                fields.add (fmds[i]);
        return fields;
    }

    /////////////////////////
    // Ids, versions, data //
    /////////////////////////

    /**
     * Returns the id; <code>assign</code> creates it now when the instance
     * has none yet. Ids do not change in a transaction, so
     * <code>current</code> gives the same id.
     */
    public Object getObjectId (boolean current, boolean assign)
    {
        // The id is built lazily only for a persistent, initialized, top-level instance; otherwise
        // a null id is returned as it stands, and current has no effect.
        if (_oid == null && assign && _pc != null && _owner == null
            && _state != null && _state.isPersistent ())
            assignObjectId ();
        return _oid;
    }

    public void setTransactionalObjectId (Object oid)
    {
        _oid = oid;
    }

    public Object getVersion ()
    {
        return _version;
    }

    public void setVersion (Object version)
    {
        // Setting a version outright cancels any pending next version.
        _version = version;
        _hasNextVersion = false;
    }

    public void setNextVersion (Object version)
    {
        _nextVersion = version;
        _hasNextVersion = true;
    }

    private void applyNextVersion ()
    {
        // The flag is cleared either way, so a second call without a new setNextVersion leaves the
        // version alone.
        if (_hasNextVersion)
            _version = _nextVersion;
        _hasNextVersion = false;
    }

    public Object getImplData (Object key)
    {
        // A lookup never creates the map, so reading an empty manager allocates nothing.
        return (_impl == null) ? null : _impl.get (key);
    }

    public Object removeImplData (Object key)
    {
        return (_impl == null) ? null : _impl.remove (key);
    }

    public void setImplData (Object key, Object val, boolean dirty)
    {
        if (_impl == null)
            _impl = new HashMap ();
        _impl.put (key, val);
        // Field -1 asks the state for a write not tied to any field; outside an active transaction
        // the data is stored with no state change.
        if (dirty && _pm.isActive ())
            setState (_state.beforeWrite (this, -1, true));
    }

    ///////////////////////////
    // Field bits and values //
    ///////////////////////////

    void setLoaded (boolean all)
    {
        setAll (_loaded, all);
    }

    void setDirty (boolean all)
    {
        setAll (_dirty, all);
    }

    private void setAll (BitSet bits, boolean all)
    {
        // Sets bits 0 through length-1, one per field of the current metadata.
        if (all)
            bits.set (0, _meta.getFields ().length);
        else
            bits.clear ();
    }

    /**
     * Sets every field but the primary key to its default value and
     * marks it unloaded; the version is then read again with them.
     */
    void clearFields ()
    {
        // The callback runs before any value is cleared, so it still sees the loaded values.
        if (_meta.isInstanceCallbacks ())
            ((InstanceCallbacks) _pc).jdoPreClear ();
        // Proxies are detached while the fields still hold them, before the defaults replace them.
        unproxyFields ();
        FieldMetaData[] fmds = _meta.getFields ();
        for (int i = 0; i < fmds.length; i++)
            if (!fmds[i].isPrimaryKey ())
                unload (i);
        _dirty.clear ();
        _version = null;
    }

    private void unload (int field)
    {
        // A null in the holder reads back as false, zero or null, so the field takes its type's
        // default.
        _value.set (null);
        replaceField (_pc, _value, field);
        _loaded.clear (field);
    }

    /**
     * Save field values so restoreFields can put them back:
     * <code>immediate</code> saves every loaded field now; otherwise each
     * field is saved before its first write.
     */
    void saveFields (boolean immediate)
    {
        // The arrays are created once per save cycle; later calls keep values already saved.
        if (_saved == null)
        {
            int len = _meta.getFields ().length;
            _saved = new Object[len];
            _savedBits = new BitSet (len);
        }
        if (immediate)
            for (int i = 0; i < _saved.length; i++)
                saveField (i);
    }

    private void saveField (int field)
    {
        // Skipped when no save cycle is open, for field -1 from whole-instance transitions, for a
        // field already saved and for an unloaded field. Example: writing x from 1 to 2 and then
        // to 3 keeps 1, the value before the first write.
        if (_saved == null || field < 0 || _savedBits.get (field)
            || !_loaded.get (field))
            return;
        provideField (_pc, _value, field);
        Object val = _value.get ();
        // With mutable-value restoring on, collections, maps, dates, arrays and custom objects are
        // copied so that later in-place changes do not reach the saved value.
        if (val != null && _pm.getConfiguration ().getRestoreMutableValues ())
            val = copy (val, _meta.getField (field).getDeclaredTypeCode ());
        _saved[field] = val;
        _savedBits.set (field);
    }

    private Object copy (Object val, int type)
    {
        ProxyManager mgr = _pm.getConfiguration ().getProxyManagerInstance ();
        Object copy = null;
        switch (type)
        {
            case JDOTypes.TYPE_OBJECT:
                copy = mgr.copyCustom (val);
                break;
            case JDOTypes.TYPE_ARRAY:
                copy = mgr.copyArray (val);
                break;
            case JDOTypes.TYPE_COLLECTION:
                copy = mgr.copyCollection ((Collection) val);
                break;
            case JDOTypes.TYPE_MAP:
                copy = mgr.copyMap ((Map) val);
                break;
            case JDOTypes.TYPE_DATE:
                copy = mgr.copyDate ((Date) val);
                break;
        }
        // Other type codes, and a copy that comes back null, leave the original value in place.
        return (copy == null) ? val : copy;
    }

    void clearSavedFields ()
    {
        // With both null, saveField does nothing until saveFields opens a new cycle.
        _saved = null;
        _savedBits = null;
    }

    /**
     * Puts back the saved value of each dirty field; a dirty field with no
     * saved value is unloaded.
     */
    void restoreFields ()
    {
        int len = _meta.getFields ().length;
        for (int i = 0; i < len; i++)
        {
            // Only dirty fields are touched. Example: field 0 dirty with saved 5 is set back to 5
            // and marked loaded; field 2 dirty with nothing saved is reset to its default and
            // unloaded.
            if (!_dirty.get (i))
                continue;
            if (_savedBits != null && _savedBits.get (i))
            {
                _value.set (_saved[i]);
                replaceField (_pc, _value, i);
                _loaded.set (i);
            }
            else
                unload (i);
        }
        _dirty.clear ();
    }

    void proxyFields ()
    {
        FieldMetaData[] fmds = _meta.getFields ();
        for (int i = 0; i < fmds.length; i++)
        {
            // Only loaded fields whose type isMutable accepts are wrapped.
            if (!_loaded.get (i) || !isMutable (fmds[i]))
                continue;
            provideField (_pc, _single, i);
            // The value is written back only when proxy reports a change; clear empties the holder
            // before the next field.
            if (_single.proxy ())
                replaceField (_pc, _single, i);
            _single.clear ();
        }
    }

    void unproxyFields ()
    {
        FieldMetaData[] fmds = _meta.getFields ();
        for (int i = 0; i < fmds.length; i++)
        {
            if (!_loaded.get (i) || !isMutable (fmds[i]))
                continue;
            provideField (_pc, _single, i);
            // Nothing is written back, so the instance keeps the same object reference.
            _single.unproxy ();
            _single.clear ();
        }
    }

    private static boolean isMutable (FieldMetaData fmd)
    {
        int type = fmd.getDeclaredTypeCode ();
        // Any code from TYPE_COLLECTION through TYPE_DATE counts, so this depends on the order of
        // those constants in JDOTypes.
        return type == JDOTypes.TYPE_OBJECT || (type >= JDOTypes.TYPE_COLLECTION && type <= JDOTypes.TYPE_DATE);
    }

    /**
     * Return a new, unowned proxy for the given field.
     */
    public Object newProxy (int field)
    {
        FieldMetaData fmd = _meta.getField (field);
        ProxyManager mgr = _pm.getConfiguration ().getProxyManagerInstance ();
        // A configured proxy type takes precedence over the declared type.
        Class type = (fmd.getProxyType () != null) ? fmd.getProxyType ()
            : fmd.getDeclaredType ();
        switch (fmd.getDeclaredTypeCode ())
        {
            case JDOTypes.TYPE_COLLECTION:
                return mgr.newCollectionProxy (type,
                    fmd.getDeclaredElementType (), fmd.getComparator (), true);
            case JDOTypes.TYPE_MAP:
                return mgr.newMapProxy (type, fmd.getDeclaredKeyType (),
                    fmd.getDeclaredElementType (), fmd.getComparator (), true);
            case JDOTypes.TYPE_DATE:
                return mgr.newDateProxy (type);
            // Fields of any other type code get no proxy.
            default:
                return null;
        }
    }

    //////////////////////////
    // Field access routing //
    //////////////////////////

    /**
     * Has the instance hand the field to the given field manager.
     */
    void provideField (PersistenceCapable pc, FieldManager fm, int field)
    {
        // The previous manager is restored in finally, so a nested provide or replace, or one that
        // throws, leaves the outer caller's manager in place.
        FieldManager prev = _fm;
        _fm = fm;
        try
        {
            pc.jdoProvideField (field);
        }
        finally
        {
            _fm = prev;
        }
    }

    /**
     * Has the instance take the field's value from the given field manager.
     */
    void replaceField (PersistenceCapable pc, FieldManager fm, int field)
    {
        FieldManager prev = _fm;
        _fm = fm;
        try
        {
            pc.jdoReplaceField (field);
        }
        finally
        {
            _fm = prev;
        }
    }

    /////////////////////////
    // Reads and loading //
    /////////////////////////

    /**
     * The state transition of a read: in a transaction the state decides;
     * outside one, a persistent instance becomes nontransactional when
     * nontransactional reads are allowed.
     */
    private void beforeRead (int field)
    {
        // In a transaction the optimistic setting chooses which transition the current state
        // applies.
        if (_pm.isActive ())
            setState (_pm.getOptimistic ()
                ? _state.beforeOptimisticRead (this, field)
                : _state.beforeRead (this, field));
        else if (_state == JDOState.HOLLOW || _state == JDOState.PNONTRANS)
        {
            // Throws when nontransactional reads are disabled.
            if (!_pm.getNontransactionalRead ())
                throw new UserException (_loc.get ("nontrans-read"), _pc);
            setState (JDOState.PNONTRANS);
        }
    }

    private void loadField (int field)
    {
        // Fields already loaded, or with a management code other than 3, are never fetched.
        if (_loaded.get (field) || _meta.getField (field).getManagement () != 3)
            return;
        FetchConfiguration fetch = _pm.getFetchConfiguration ();
        // The missing fetch-group fields come along in the same store call. Example: reading an
        // unloaded field outside every group loads that field plus all unloaded default-group
        // fields at once.
        Collection fields = getUnloadedFields (fetch);
        if (!fields.contains (_meta.getField (field)))
            fields.add (_meta.getField (field));
        load (fetch, fields, true);
    }

    /**
     * Load the given fields from the store; null fields means the unloaded
     * fields of the fetch configuration. With <code>mustExist</code>, an
     * instance missing from the store throws ObjectNotFoundException.
     */
    void load (FetchConfiguration fetch, Collection fields, boolean mustExist)
    {
        // Transient, new and embedded instances are never read from the store.
        if (!isPersistent () || isNew () || _owner != null)
            return;
        if (fetch == null)
            fetch = _pm.getFetchConfiguration ();
        if (fields == null)
            fields = getUnloadedFields (fetch);
        // When nothing is missing the store manager is not called at all.
        if (fields.isEmpty ())
            return;

        // Taken before the load so jdoPostLoad fires only on the load that completes the default
        // fetch group, not on later ones.
        boolean dfg = isDefaultFetchGroupLoaded ();
        // A false result from the store means the instance was not found; it only throws when
        // mustExist is set.
        if (!_pm.getStoreManager (false).load (this, fields, fetch, null)
            && mustExist)
            throw new ObjectNotFoundException (_loc.get ("not-found", _oid),
                _pc);
        if (!dfg && isDefaultFetchGroupLoaded ()
            && _meta.isInstanceCallbacks ())
            ((InstanceCallbacks) _pc).jdoPostLoad ();
    }

    private boolean isDefaultFetchGroupLoaded ()
    {
        // With an empty default group this is always true, so load never fires jdoPostLoad.
        FieldMetaData[] fmds = _meta.getDefaultFetchGroupFields ();
        for (int i = 0; i < fmds.length; i++)
            if (!_loaded.get (fmds[i].getIndex ()))
                return false;
        return true;
    }

    /**
     * Read the field's current value into the value holder, loading it
     * first.
     */
    private void read (int field)
    {
        // The lock covers both the load and the provide so the value read matches the state just
        // loaded; finally releases it on failure.
        _pm.lock ();
        try
        {
            loadField (field);
            provideField (_pc, _value, field);
        }
        finally
        {
            _pm.unlock ();
        }
    }

    /////////////////////////
    // Writes and dirtying //
    /////////////////////////

    /**
     * The state transition of a write, saving the field's value first
     * when the state keeps values for rollback.
     */
    private void beforeWrite (int field, boolean mutate)
    {
        if (_pm.isActive ())
        {
            // The optimistic setting selects which write transition the state applies.
            setState (_pm.getOptimistic ()
                ? _state.beforeOptimisticWrite (this, field, mutate)
                : _state.beforeWrite (this, field, mutate));
            // Runs after the transition and only acts when a save cycle is open, so it captures
            // the value from before this write.
            saveField (field);
        }
        else if (isPersistent ())
        {
            // Outside a transaction persistent instances need nontransactional writes enabled;
            // hollow ones become nontransactional, others keep their state. Transient instances
            // pass with no check.
            if (!_pm.getNontransactionalWrite ())
                throw new UserException (_loc.get ("nontrans-write"), _pc);
            if (_state == JDOState.HOLLOW)
                setState (JDOState.PNONTRANS);
        }
    }

    /**
     * Replace the field from the value holder and mark it dirty.
     */
    private void write (int field)
    {
        replaceField (_pc, _value, field);
        // Marked loaded so a later read does not reload and overwrite the new value.
        _loaded.set (field);
        dirty (field);
    }

    /**
     * Mark the field dirty and no longer flushed.
     */
    private void dirty (int field)
    {
        _dirty.set (field);
        // Clearing the flushed bit makes the next flush write the field again.
        _flushed.clear (field);
        // an embedded instance is second class: its owner's field changes
        if (_owner != null)
            _owner.makeDirty (_ownerField);
    }

    public void makeDirty (int field)
    {
        _pm.lock ();
        try
        {
            // mutate true marks an in-place change where no new value is set, such as a change
            // through a proxy.
            beforeWrite (field, true);
            dirty (field);
        }
        finally
        {
            _pm.unlock ();
        }
    }

    /**
     * A proxy lost an element or key: delete it when the field makes
     * its elements or keys dependent.
     */
    public void removed (int field, Object removed, boolean key)
    {
        FieldMetaData fmd = _meta.getField (field);
        // key selects key dependency over element dependency; without the matching one nothing is
        // deleted.
        if (key ? !fmd.isKeyDependent () : !fmd.isElementDependent ())
            return;
        // The removed value is looked up by its id; one not managed here gives null and is left
        // alone.
        StateManagerImpl sm = (StateManagerImpl) _pm.getState
            (JDOHelper.getObjectId (removed));
        if (sm != null)
            sm.deletePersistent ();
    }

    /////////////////////////
    // Lifecycle operations //
    /////////////////////////

    void deletePersistent ()
    {
        // Cascades can lead back to this instance; the flag stops that recursion, and finally
        // resets it even when the transition throws.
        if (_deleting || isDeleted ())
            return;
        _deleting = true;
        try
        {
            setState (_state.deletePersistent (this));
        }
        finally
        {
            _deleting = false;
        }
    }

    /**
     * Call the delete callback and cascade to dependent and embedded
     * values.
     */
    void preDelete ()
    {
        // The callback runs before dependent values are deleted, so it still sees them.
        if (_meta.isInstanceCallbacks ())
            ((InstanceCallbacks) _pc).jdoPreDelete ();
        FieldMetaData[] fmds = _meta.getFields ();
        for (int i = 0; i < fmds.length; i++)
        {
            // Only dependent, element- or key-dependent fields, and embedded fields of first-class
            // object type, cascade.
            if (!fmds[i].isDependent () && !fmds[i].isElementDependent ()
                && !fmds[i].isKeyDependent () && !(fmds[i].isEmbedded ()
                && fmds[i].getDeclaredTypeCode () == JDOTypes.TYPE_FCO))
                continue;
            // Loaded first so the dependent value is present to delete.
            loadField (i);
            provideField (_pc, _single, i);
            _single.deleteDependent ();
            _single.clear ();
        }
    }

    void makeTransient ()
    {
        // The current state chooses the target state; setState ignores a return of the same state.
        setState (_state.makeTransient (this));
    }

    void makeTransactional ()
    {
        setState (_state.makeTransactional (this));
    }

    void makeNontransactional ()
    {
        setState (_state.makeNontransactional (this));
    }

    void evict ()
    {
        setState (_state.evict (this));
    }

    /**
     * Discard changes and reload the fetch groups from the store.
     */
    void refresh ()
    {
        // New, deleted and non-persistent instances are left as they are.
        if (!isPersistent () || isNew () || isDeleted ())
            return;
        // clearFields drops values and version; clearing the saved values keeps a later rollback
        // from restoring pre-refresh data.
        clearFields ();
        clearSavedFields ();
        // With changes discarded, a dirty persistent instance counts as clean; other states are
        // kept.
        if (_state == JDOState.PDIRTY)
            setState (JDOState.PCLEAN);
        // Reloads the fetch-group fields with mustExist, so a vanished instance throws
        // ObjectNotFoundException.
        load (null, null, true);
    }

    /**
     * Load every persistent field.
     */
    void retrieve ()
    {
        if (!isPersistent ())
            return;
        // Field -1 asks for a read transition not tied to one field; outside a transaction it
        // throws if nontransactional reads are disabled.
        beforeRead (-1);
        load (null, getAllUnloadedFields (), true);
    }

    void beforeFlush ()
    {
        _state.beforeFlush (this);
    }

    /**
     * Run the store callback and make reachable values persistent.
     */
    void preFlush ()
    {
        // The callback runs first so changes it makes are part of this flush.
        if (_meta.isInstanceCallbacks ())
            ((InstanceCallbacks) _pc).jdoPreStore ();
        FieldMetaData[] fmds = _meta.getFields ();
        for (int i = 0; i < fmds.length; i++)
        {
            // Only loaded fields are checked; preFlush returning true means the holder's value
            // changed and must go back to the instance.
            if (!_loaded.get (i))
                continue;
            provideField (_pc, _single, i);
            if (_single.preFlush ())
                replaceField (_pc, _single, i);
            _single.clear ();
        }
    }

    /**
     * The dirty fields are now flushed.
     */
    void afterFlush ()
    {
        // Dirty bits stay set; the flushed set gains them so it records what the store has already
        // received.
        _flushed.or (_dirty);
        // Only the first flush records the old version. Example: version v1, flush with next v2
        // stores v1 and sets v2; a second flush with next v3 keeps v1 and sets v3; rollback
        // returns to v1.
        if (!_hasPreFlushVersion)
        {
            _preFlushVersion = _version;
            _hasPreFlushVersion = true;
        }
        applyNextVersion ();
        setState (_state.flush (this));
    }

    void commit ()
    {
        // Flush tracking is reset before the state is asked for its commit target, and saved
        // values and dirty bits are cleared only after it answers.
        applyNextVersion ();
        _hasPreFlushVersion = false;
        _preFlushVersion = null;
        _flushed.clear ();
        // The retain-values setting picks which commit transition the state applies.
        JDOState next = (_pm.getRetainValues ()) ? _state.commitRetain (this)
            : _state.commit (this);
        clearSavedFields ();
        _dirty.clear ();
        // The new state is entered last, after all bookkeeping is reset.
        setState (next);
    }

    void rollback ()
    {
        // A pending version is dropped, and the version from before the first flush comes back.
        _hasNextVersion = false;
        if (_hasPreFlushVersion)
            _version = _preFlushVersion;
        _hasPreFlushVersion = false;
        _preFlushVersion = null;
        _flushed.clear ();
        // The target state is chosen while saved values and dirty bits still exist; they are
        // cleared only afterwards.
        JDOState next = (_pm.getRestoreValues ())
            ? _state.rollbackRetain (this) : _state.rollback (this);
        clearSavedFields ();
        _dirty.clear ();
        setState (next);
    }

    //////////////////
    // StateManager //
    //////////////////

    public byte replacingFlags (PersistenceCapable pc)
    {
        // Every read of the instance is routed through this manager.
        return PersistenceCapable.LOAD_REQUIRED;
    }

    /**
     * Any replacement is allowed, so callers can lend this state manager
     * to other instances and release it again.
     */
    public StateManager replacingStateManager (PersistenceCapable pc,
        StateManager sm)
    {
        return sm;
    }

    public boolean isDirty (PersistenceCapable pc)
    {
        return isDirty ();
    }

    public boolean isTransactional (PersistenceCapable pc)
    {
        return isTransactional ();
    }

    public boolean isPersistent (PersistenceCapable pc)
    {
        return isPersistent ();
    }

    public boolean isNew (PersistenceCapable pc)
    {
        return isNew ();
    }

    public boolean isDeleted (PersistenceCapable pc)
    {
        return isDeleted ();
    }

    public PersistenceManager getPersistenceManager (PersistenceCapable pc)
    {
        return _pm;
    }

    public void makeDirty (PersistenceCapable pc, String fieldName)
    {
        // Everything up to the last dot is dropped, so "pkg.Person.name" and "name" both find
        // field "name"; without a dot, lastIndexOf gives -1 and the whole string is used.
        FieldMetaData fmd = _meta.getField (fieldName.substring
            (fieldName.lastIndexOf ('.') + 1));
        if (fmd == null)
            throw new UserException (_loc.get ("no-field", fieldName,
                _meta.getDescribedType ().getName ()), pc);
        makeDirty (fmd.getIndex ());
    }

    /**
     * The id of a persistent instance; a copy when the configuration
     * asks for copied ids.
     */
    public Object getObjectId (PersistenceCapable pc)
    {
        // Non-persistent instances report no id.
        if (!isPersistent ())
            return null;
        // May assign an id now for a persistent instance that has none.
        Object oid = getObjectId (false, true);
        // The shared id is returned when it is null, when the instance is embedded, or when
        // copying is off.
        if (oid == null || _owner != null
            || !_pm.getConfiguration ().getCopyObjectIds ())
            return oid;
        // Datastore ids are copied by the store manager; application ids are rebuilt from the
        // instance's current key fields.
        if (_meta.getIdentityType () != ClassMetaData.ID_APPLICATION)
            return _pm.getStoreManager (false).copyDataStoreId (oid, _meta);
        Object copy = _pc.jdoNewObjectIdInstance ();
        _pc.jdoCopyKeyFieldsToObjectId (copy);
        return copy;
    }

    public Object getTransactionalObjectId (PersistenceCapable pc)
    {
        // Ids do not change within a transaction here, so this is the same id.
        return getObjectId (pc);
    }

    /**
     * Whether the field may be read directly; the read's state
     * transition happens here.
     */
    public boolean isLoaded (PersistenceCapable pc, int field)
    {
        // The read's state transition runs here, and a false answer makes the instance call a
        // getXxxField method, which loads the field.
        beforeRead (field);
        return _loaded.get (field);
    }

    /**
     * Load every field before the instance is serialized.
     */
    public void preSerialize (PersistenceCapable pc)
    {
        // mustExist is false, so an instance missing from the store is serialized as it is instead
        // of throwing.
        load (null, getAllUnloadedFields (), false);
    }

    public boolean getBooleanField (PersistenceCapable pc, int field,
        boolean cur)
    {
        // The instance's current value cur is ignored; the value is loaded if needed and read back
        // from the instance through the holder.
        read (field);
        return _value.fetchBooleanField (field);
    }

    public char getCharField (PersistenceCapable pc, int field, char cur)
    {
        read (field);
        return _value.fetchCharField (field);
    }

    public byte getByteField (PersistenceCapable pc, int field, byte cur)
    {
        read (field);
        return _value.fetchByteField (field);
    }

    public short getShortField (PersistenceCapable pc, int field, short cur)
    {
        read (field);
        return _value.fetchShortField (field);
    }

    public int getIntField (PersistenceCapable pc, int field, int cur)
    {
        read (field);
        return _value.fetchIntField (field);
    }

    public long getLongField (PersistenceCapable pc, int field, long cur)
    {
        read (field);
        return _value.fetchLongField (field);
    }

    public float getFloatField (PersistenceCapable pc, int field, float cur)
    {
        read (field);
        return _value.fetchFloatField (field);
    }

    public double getDoubleField (PersistenceCapable pc, int field,
        double cur)
    {
        read (field);
        return _value.fetchDoubleField (field);
    }

    public String getStringField (PersistenceCapable pc, int field,
        String cur)
    {
        read (field);
        return _value.fetchStringField (field);
    }

    public Object getObjectField (PersistenceCapable pc, int field,
        Object cur)
    {
        read (field);
        return _value.fetchObjectField (field);
    }

    public void setBooleanField (PersistenceCapable pc, int field,
        boolean cur, boolean val)
    {
        // Each primitive is boxed so one set path handles every type.
        set (field, (val) ? Boolean.TRUE : Boolean.FALSE);
    }

    public void setCharField (PersistenceCapable pc, int field, char cur,
        char val)
    {
        set (field, new Character (val));
    }

    public void setByteField (PersistenceCapable pc, int field, byte cur,
        byte val)
    {
        set (field, new Byte (val));
    }

    public void setShortField (PersistenceCapable pc, int field, short cur,
        short val)
    {
        set (field, new Short (val));
    }

    public void setIntField (PersistenceCapable pc, int field, int cur,
        int val)
    {
        set (field, new Integer (val));
    }

    public void setLongField (PersistenceCapable pc, int field, long cur,
        long val)
    {
        set (field, new Long (val));
    }

    public void setFloatField (PersistenceCapable pc, int field, float cur,
        float val)
    {
        set (field, new Float (val));
    }

    public void setDoubleField (PersistenceCapable pc, int field,
        double cur, double val)
    {
        set (field, new Double (val));
    }

    public void setStringField (PersistenceCapable pc, int field,
        String cur, String val)
    {
        set (field, val);
    }

    public void setObjectField (PersistenceCapable pc, int field,
        Object cur, Object val)
    {
        set (field, val);
    }

    /**
     * A user write: transition, then set the value and mark it dirty.
     */
    private void set (int field, Object val)
    {
        // Under the lock, the transition and any saving come before the holder is filled and the
        // field replaced, so the saved value is the old one.
        _pm.lock ();
        try
        {
            beforeWrite (field, false);
            _value.set (val);
            write (field);
        }
        finally
        {
            _pm.unlock ();
        }
    }

    public void providedBooleanField (PersistenceCapable pc, int field,
        boolean cur)
    {
        // Forwards to the field manager installed by provideField; outside such a call _fm is
        // null.
        _fm.storeBooleanField (field, cur);
    }

    public void providedCharField (PersistenceCapable pc, int field, char cur)
    {
        _fm.storeCharField (field, cur);
    }

    public void providedByteField (PersistenceCapable pc, int field, byte cur)
    {
        _fm.storeByteField (field, cur);
    }

    public void providedShortField (PersistenceCapable pc, int field,
        short cur)
    {
        _fm.storeShortField (field, cur);
    }

    public void providedIntField (PersistenceCapable pc, int field, int cur)
    {
        _fm.storeIntField (field, cur);
    }

    public void providedLongField (PersistenceCapable pc, int field, long cur)
    {
        _fm.storeLongField (field, cur);
    }

    public void providedFloatField (PersistenceCapable pc, int field,
        float cur)
    {
        _fm.storeFloatField (field, cur);
    }

    public void providedDoubleField (PersistenceCapable pc, int field,
        double cur)
    {
        _fm.storeDoubleField (field, cur);
    }

    public void providedStringField (PersistenceCapable pc, int field,
        String cur)
    {
        _fm.storeStringField (field, cur);
    }

    public void providedObjectField (PersistenceCapable pc, int field,
        Object cur)
    {
        _fm.storeObjectField (field, cur);
    }

    public boolean replacingBooleanField (PersistenceCapable pc, int field)
    {
        // Answers from the field manager installed by replaceField; outside such a call _fm is
        // null.
        return _fm.fetchBooleanField (field);
    }

    public char replacingCharField (PersistenceCapable pc, int field)
    {
        return _fm.fetchCharField (field);
    }

    public byte replacingByteField (PersistenceCapable pc, int field)
    {
        return _fm.fetchByteField (field);
    }

    public short replacingShortField (PersistenceCapable pc, int field)
    {
        return _fm.fetchShortField (field);
    }

    public int replacingIntField (PersistenceCapable pc, int field)
    {
        return _fm.fetchIntField (field);
    }

    public long replacingLongField (PersistenceCapable pc, int field)
    {
        return _fm.fetchLongField (field);
    }

    public float replacingFloatField (PersistenceCapable pc, int field)
    {
        return _fm.fetchFloatField (field);
    }

    public double replacingDoubleField (PersistenceCapable pc, int field)
    {
        return _fm.fetchDoubleField (field);
    }

    public String replacingStringField (PersistenceCapable pc, int field)
    {
        return _fm.fetchStringField (field);
    }

    public Object replacingObjectField (PersistenceCapable pc, int field)
    {
        return _fm.fetchObjectField (field);
    }

    ///////////////////////////////////////////////
    // Field values as the store reads and loads //
    ///////////////////////////////////////////////

    /**
     * The field's current value, boxed; with <code>transitions</code> the
     * read's state transition and loading happen first.
     */
    public Object fetchField (int field, boolean transitions)
    {
        // With transitions the read's state change and load run first; without, the value in
        // memory is returned, which for an unloaded field is its default.
        if (transitions)
        {
            beforeRead (field);
            read (field);
        }
        else
            provideField (_pc, _value, field);
        return _value.get ();
    }

    public Object fetch (int field)
    {
        return fetchField (field, false);
    }

    private void provideValue (int field)
    {
        // No loading, no transition and no lock: just the value the instance holds now.
        provideField (_pc, _value, field);
    }

    /**
     * The field's value, loaded first; the fetch methods without the
     * Field suffix give the value in memory.
     */
    public boolean fetchBooleanField (int field)
    {
        // Loads under the lock like read, but applies no read transition, unlike fetchField with
        // transitions.
        read (field);
        return _value.fetchBooleanField (field);
    }

    public char fetchCharField (int field)
    {
        read (field);
        return _value.fetchCharField (field);
    }

    public byte fetchByteField (int field)
    {
        read (field);
        return _value.fetchByteField (field);
    }

    public short fetchShortField (int field)
    {
        read (field);
        return _value.fetchShortField (field);
    }

    public int fetchIntField (int field)
    {
        read (field);
        return _value.fetchIntField (field);
    }

    public long fetchLongField (int field)
    {
        read (field);
        return _value.fetchLongField (field);
    }

    public float fetchFloatField (int field)
    {
        read (field);
        return _value.fetchFloatField (field);
    }

    public double fetchDoubleField (int field)
    {
        read (field);
        return _value.fetchDoubleField (field);
    }

    public String fetchStringField (int field)
    {
        read (field);
        return _value.fetchStringField (field);
    }

    public Object fetchObjectField (int field)
    {
        read (field);
        return _value.fetchObjectField (field);
    }

    public Object fetchObject (int field)
    {
        // Reads the in-memory value through provideValue, with no load.
        provideValue (field);
        return _value.fetchObjectField (field);
    }

    public boolean fetchBoolean (int field)
    {
        provideValue (field);
        return _value.fetchBooleanField (field);
    }

    public char fetchChar (int field)
    {
        provideValue (field);
        return _value.fetchCharField (field);
    }

    public byte fetchByte (int field)
    {
        provideValue (field);
        return _value.fetchByteField (field);
    }

    public short fetchShort (int field)
    {
        provideValue (field);
        return _value.fetchShortField (field);
    }

    public int fetchInt (int field)
    {
        provideValue (field);
        return _value.fetchIntField (field);
    }

    public long fetchLong (int field)
    {
        provideValue (field);
        return _value.fetchLongField (field);
    }

    public float fetchFloat (int field)
    {
        provideValue (field);
        return _value.fetchFloatField (field);
    }

    public double fetchDouble (int field)
    {
        provideValue (field);
        return _value.fetchDoubleField (field);
    }

    public String fetchString (int field)
    {
        provideValue (field);
        return _value.fetchStringField (field);
    }

    /**
     * Load a value into the field: it becomes loaded, not dirty.
     */
    private void loadValue (int field, Object val)
    {
        // Marks the field loaded but not dirty and applies no transition, so store loads are not
        // taken as user changes.
        _value.set (val);
        replaceField (_pc, _value, field);
        _loaded.set (field);
    }

    public void storeBooleanField (int field, boolean val)
    {
        // Boxed so the holder can pass the value on to the instance.
        loadValue (field, (val) ? Boolean.TRUE : Boolean.FALSE);
    }

    public void storeCharField (int field, char val)
    {
        loadValue (field, new Character (val));
    }

    public void storeByteField (int field, byte val)
    {
        loadValue (field, new Byte (val));
    }

    public void storeShortField (int field, short val)
    {
        loadValue (field, new Short (val));
    }

    public void storeIntField (int field, int val)
    {
        loadValue (field, new Integer (val));
    }

    public void storeLongField (int field, long val)
    {
        loadValue (field, new Long (val));
    }

    public void storeFloatField (int field, float val)
    {
        loadValue (field, new Float (val));
    }

    public void storeDoubleField (int field, double val)
    {
        loadValue (field, new Double (val));
    }

    public void storeStringField (int field, String val)
    {
        loadValue (field, val);
    }

    /**
     * Loads an object value, proxying a mutable one so changes are
     * tracked.
     */
    public void storeObjectField (int field, Object val)
    {
        // The value is offered for proxying and always written back whatever proxy returns; clear
        // empties the holder for its next use.
        _single.storeObjectField (field, val);
        _single.proxy ();
        replaceField (_pc, _single, field);
        _single.clear ();
        _loaded.set (field);
    }

    public void storeObject (int field, Object val)
    {
        // Same as storeObjectField.
        storeObjectField (field, val);
    }

    public void storeBoolean (int field, boolean val)
    {
        storeBooleanField (field, val);
    }

    public void storeChar (int field, char val)
    {
        storeCharField (field, val);
    }

    public void storeByte (int field, byte val)
    {
        storeByteField (field, val);
    }

    public void storeShort (int field, short val)
    {
        storeShortField (field, val);
    }

    public void storeInt (int field, int val)
    {
        storeIntField (field, val);
    }

    public void storeLong (int field, long val)
    {
        storeLongField (field, val);
    }

    public void storeFloat (int field, float val)
    {
        storeFloatField (field, val);
    }

    public void storeDouble (int field, double val)
    {
        storeDoubleField (field, val);
    }

    public void storeString (int field, String val)
    {
        storeStringField (field, val);
    }

    /**
     * Load a boxed value into the field.
     */
    public void storeField (int field, Object val)
    {
        // Primitive fields take a boxed value that the holder unboxes; all others, strings
        // included, go through the proxying object path.
        if (_meta.getField (field).getDeclaredType ().isPrimitive ())
            loadValue (field, val);
        else
            storeObjectField (field, val);
    }

    public void store (int field, Object val)
    {
        // Same as storeField.
        storeField (field, val);
    }

    /**
     * Holds one boxed field value; a null reads as the type's default.
     */
    private static class ValueManager
        extends FieldManager
    {
        /**
         * One slot shared by every use; each caller sets it and then reads it back before another
         * use.
         */
        private Object _val = null;

        public Object get ()
        {
            return _val;
        }

        public void set (Object val)
        {
            _val = val;
        }

        public boolean fetchBooleanField (int field)
        {
            // A null reads as false here and as zero in the numeric fetches below.
            return _val != null && ((Boolean) _val).booleanValue ();
        }

        public char fetchCharField (int field)
        {
            // The value must be a Character; a null gives character zero.
            return (_val == null) ? 0 : ((Character) _val).charValue ();
        }

        public byte fetchByteField (int field)
        {
            // Any Number is accepted and narrowed. Example: an Integer 300 read as a byte gives
            // 44, since 300 - 256 = 44.
            return (_val == null) ? 0 : ((Number) _val).byteValue ();
        }

        public short fetchShortField (int field)
        {
            return (_val == null) ? 0 : ((Number) _val).shortValue ();
        }

        public int fetchIntField (int field)
        {
            return (_val == null) ? 0 : ((Number) _val).intValue ();
        }

        public long fetchLongField (int field)
        {
            return (_val == null) ? 0 : ((Number) _val).longValue ();
        }

        public float fetchFloatField (int field)
        {
            return (_val == null) ? 0 : ((Number) _val).floatValue ();
        }

        public double fetchDoubleField (int field)
        {
            return (_val == null) ? 0 : ((Number) _val).doubleValue ();
        }

        public String fetchStringField (int field)
        {
            // A null stays null; any other type raises ClassCastException.
            return (String) _val;
        }

        public Object fetchObjectField (int field)
        {
            return _val;
        }

        public void storeBooleanField (int field, boolean val)
        {
            // Each store method boxes its value so every type shares the single slot.
            _val = (val) ? Boolean.TRUE : Boolean.FALSE;
        }

        public void storeCharField (int field, char val)
        {
            _val = new Character (val);
        }

        public void storeByteField (int field, byte val)
        {
            _val = new Byte (val);
        }

        public void storeShortField (int field, short val)
        {
            _val = new Short (val);
        }

        public void storeIntField (int field, int val)
        {
            _val = new Integer (val);
        }

        public void storeLongField (int field, long val)
        {
            _val = new Long (val);
        }

        public void storeFloatField (int field, float val)
        {
            _val = new Float (val);
        }

        public void storeDoubleField (int field, double val)
        {
            _val = new Double (val);
        }

        public void storeStringField (int field, String val)
        {
            _val = val;
        }

        public void storeObjectField (int field, Object val)
        {
            _val = val;
        }
    }
}
