/*
 * Detaches managed persistent instances by building unmanaged copies of them. The public entry
 * points cast each input to PersistenceCapable and call the private detach. That method flushes
 * pending changes once if needed, loads the fetch configuration's fields, creates a fresh instance
 * and copies the chosen fields into it through DetachFieldManager. Relations, arrays, collections
 * and maps holding persistent objects are detached recursively by the same method, and _oidmap
 * makes every object reached during one public call share a single copy. The map is cleared when
 * each public call ends, so copies are shared only within that call.
 */
package kodo.runtime;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import javax.jdo.JDOException;
import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.util.FatalUserException;
import kodo.util.ProxyManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Manages the detachment process.
 *
 */
class DetachManager {
    /**
     * Localizer resolves message keys such as "nested-exceps", "not-detachable" and "not-copyable"
     * for this package; the class object is looked up by name once and cached in
     * detachManagerClass.
     */
    private static Localizer _loc = Localizer.forPackage
        (DetachManager.detachManagerClass == null
            ? (DetachManager.detachManagerClass = 
                loadClass("kodo.runtime.DetachManager"))
            : DetachManager.detachManagerClass);

    private final PersistenceManagerImpl _pm;
    private final ProxyManager _proxy;
    /**
     * Object id to detached copy for the current public call, so repeated references and reference
     * cycles resolve to one copy.
     */
    private final Map _oidmap = new HashMap();
    /**
     * Set after the first flush; later detaches through this manager then skip the dirty-field
     * check and do not flush again.
     */
    private boolean _flushed = false;

    /**
     * Constructor. Supply PersistenceManager.
     */
    public DetachManager(PersistenceManagerImpl pm) {
        _pm = pm;
        _proxy = pm.getConfiguration().getProxyManagerInstance();
    }

    /**
     * Detach an object.
     */
    public Object detach(Object pc) {
        // The finally clears _oidmap even if detaching throws, so a failed call leaves no copies
        // behind for the next one.
        try {
            return detach((PersistenceCapable) pc);
        } finally {
            _oidmap.clear();
        }
    }

    /**
     * Detach all objects in the given collection. All instances share one
     * detached oid mapping, so an instance reached several times is only
     * detached once.
     */
    public Collection detachAll(Collection instances) {
        Collection detached = new ArrayList(instances.size());
        Collection exceps = null;
        // A JDOException ends the loop; it is gathered into exceps and rethrown wrapped in a
        // UserException after the map is cleared, so no partial collection is returned.
        try {
            Iterator itr = instances.iterator();
            while (itr.hasNext())
                detached.add(detach((PersistenceCapable) itr.next()));
        } catch (JDOException jdoe) {
            if (exceps == null)
                exceps = new LinkedList();
            exceps.add(jdoe);
        } finally {
            _oidmap.clear();
        }

        if (exceps != null) {
            Throwable[] t = (Throwable[]) exceps.toArray
                (new Throwable[exceps.size()]);
            throw new UserException(_loc.get("nested-exceps"), t);
        }

        return detached;
    }

    /**
     * Internal detach operation.
     */
    private PersistenceCapable detach(PersistenceCapable pc) {
        // A null input or a null relation detaches to null.
        if (pc == null)
            return null;
        // Unmanaged instances and classes not marked detachable are rejected before any flush or
        // copy happens.
        StateManagerImpl sm = _pm.assertManaged(pc);
        assertDetachable(sm.getMetaData());

        // if we have already detached this pc, use the same copy again
        Object id = sm.getObjectId(true, false);
        PersistenceCapable newVal = (PersistenceCapable) _oidmap.get(id);
        if (newVal != null)
            return newVal;

        // Example: dirty bits {2,5} with flushed bits {2} leave field 5 unflushed, so the manager
        // flushes; with flushed bits {2,5} there is nothing new to write and the flush is skipped.
        if (!_flushed && sm.isDirty()) {
            // check flushed vs dirty fields; if we have flushed all
            // dirty fields, then we don't need to flush
            BitSet dirtyFields = sm.getDirty();
            BitSet flushedFields = sm.getFlushed();
            boolean shouldFlush = false;
            // size() is the number of bits allocated rather than the number set, so the loop
            // reaches every possible dirty index and stops at the first unflushed one.
            for (int i = 0; !shouldFlush && i < dirtyFields.size(); i++)
                if (dirtyFields.get(i) && !flushedFields.get(i))
                    shouldFlush = true;
            if (shouldFlush) {
                _pm.flush();
                _flushed = true;
            }
        }

        // Load the fields of the current fetch configuration into the managed instance so the
        // values copied below are present.
        sm.load(_pm.getFetchConfiguration(), null, false);
        // A blank instance of the same class with no state manager, which becomes the detached
        // copy.
        newVal = pc.jdoNewInstance(null);
        // The copy is registered before its fields are copied, so a relation leading back to this
        // object finds it in _oidmap instead of recursing without end.
        _oidmap.put(id, newVal);
        BitSet fields = getFetchGroupFields(sm);
        new DetachFieldManager(sm, newVal).copyObject(fields);
        setDetachedVariables(sm, newVal, fields);
        return newVal;
    }

    /**
     * Make sure the given meta data allows detachment.
     */
    private static void assertDetachable(ClassMetaData meta) {
        if (!meta.isDetachable())
            throw new UserException(_loc.get("not-detachable",
                meta.getDescribedType()));
    }

    /**
     * Fetch the detached fields of the object: primary key fields,
     * default fetch group fields and fields of active fetch groups.
     */
    private BitSet getFetchGroupFields(StateManagerImpl sm) {
        // Bit i matches index i of getFields(); a field is set if it is a primary key, in the
        // default fetch group, or in a fetch group active in the fetch configuration.
        FetchConfiguration fetch = _pm.getFetchConfiguration();
        BitSet toLoad = new BitSet();
        FieldMetaData[] fmds = sm.getMetaData().getFields();
        for (int i = 0; i < fmds.length; i++)
            if (fmds[i].isPrimaryKey() || fmds[i].isInDefaultFetchGroup()
                || fetch.hasFetchGroup(fmds[i].getFetchGroup()))
                toLoad.set(i);
        return toLoad;
    }

    /**
     * Store the version and detached fields on the clone. For identity
     * type 1, store the stringified object id as well.
     */
    private void setDetachedVariables(StateManagerImpl sm,
        PersistenceCapable cloned, BitSet fields) {
        // The detached state is a two-element array of the store manager's version and the bit set
        // of copied fields.
        Serializable version = _pm.getStoreManager(false).detachVersion(sm);
        KodoHelper.setDetachedState(cloned, new Object[]{ version, fields });

        ClassMetaData meta = sm.getMetaData();
        // Only identity type ID_DATASTORE stores the stringified object id on the clone.
        if (meta.getIdentityType() == ClassMetaData.ID_DATASTORE)
            KodoHelper.setDetachedObjectId(cloned,
                sm.getObjectId(true, true).toString());
    }

    /**
     * Copies detachable field data from one object to another.
     */
    private class DetachFieldManager extends FieldManager {

        /**
         * _state is the source instance's state manager and _to is the fresh copy that receives
         * the values.
         */
        private final StateManagerImpl _state;
        private final PersistenceCapable _to;
        /**
         * One-value buffer between each store callback and the fetch that follows it: booleans and
         * integral types go through _long, float and double through _double, strings and other
         * objects through _object.
         */
        private long _long = 0;
        private double _double = 0D;
        private Object _object = null;

        public DetachFieldManager(StateManagerImpl state,
            PersistenceCapable to) {
            _state = state;
            _to = to;
        }

        public void copyObject(BitSet fgfields) {
            // The source's state manager is installed on the copy so replaceField can write into
            // it; the finally removes it again, leaving the copy unmanaged even if a field fails.
            _to.jdoReplaceStateManager(_state);
            try {
                PersistenceCapable from = _state.getPersistenceCapable();
                // length() is the highest set bit plus one, so indexes past the last selected
                // field are never visited.
                int len = fgfields.length();
                for (int i = 0; i < len; i++)
                    if (fgfields.get(i))
                        _state.provideField(from, this, i);
            } finally {
                _to.jdoReplaceStateManager(null);
            }
        }

        public boolean fetchBooleanField(int field) {
            // Booleans are buffered as 1 or 0, so true comes back as _long == 1.
            return _long == 1L;
        }

        public byte fetchByteField(int field) {
            return (byte) _long;
        }

        public char fetchCharField(int field) {
            return (char) _long;
        }

        public double fetchDoubleField(int field) {
            return _double;
        }

        public float fetchFloatField(int field) {
            // Floats are widened to double on store, so narrowing back here returns the original
            // value.
            return (float) _double;
        }

        public int fetchIntField(int field) {
            return (int) _long;
        }

        public long fetchLongField(int field) {
            return _long;
        }

        public Object fetchObjectField(int field) {
            return _object;
        }

        public short fetchShortField(int field) {
            return (short) _long;
        }

        public String fetchStringField(int field) {
            return (String) _object;
        }

        public void storeBooleanField(int field, boolean curVal) {
            _long = (curVal) ? 1 : 0;
            _state.replaceField(_to, this, field);
        }

        public void storeByteField(int field, byte curVal) {
            _long = curVal;
            _state.replaceField(_to, this, field);
        }

        public void storeCharField(int field, char curVal) {
            _long = curVal;
            _state.replaceField(_to, this, field);
        }

        public void storeDoubleField(int field, double curVal) {
            _double = curVal;
            _state.replaceField(_to, this, field);
        }

        public void storeFloatField(int field, float curVal) {
            _double = curVal;
            _state.replaceField(_to, this, field);
        }

        public void storeIntField(int field, int curVal) {
            _long = curVal;
            _state.replaceField(_to, this, field);
        }

        public void storeLongField(int field, long curVal) {
            _long = curVal;
            _state.replaceField(_to, this, field);
        }

        public void storeShortField(int field, short curVal) {
            _long = curVal;
            _state.replaceField(_to, this, field);
        }

        public void storeStringField(int field, String curVal) {
            _object = curVal;
            _state.replaceField(_to, this, field);
        }

        public void storeObjectField(int field, Object curVal) {
            // copy runs before _object is assigned, so nested detaches triggered by the copy
            // finish before this buffer is set and read.
            _object = copy(curVal, field);
            _state.replaceField(_to, this, field);
        }

        /**
         * Defensively copy the value of the given field.
         */
        private Object copy(Object curVal, int field) {
            if (curVal == null)
                return null;

            FieldMetaData fmd = _state.getMetaData().getField(field);
            Object newVal;
            // declared type codes: TYPE_OBJECT custom, TYPE_ARRAY, TYPE_COLLECTION,
            // TYPE_MAP, TYPE_DATE, TYPE_FCO and TYPE_PC_OBJECT persistence-capable
            switch (fmd.getDeclaredTypeCode()) {
                // copyCustom returning null means no copy could be made, and the original value is
                // shared with the source.
                case JDOTypes.TYPE_OBJECT:
                    newVal = _proxy.copyCustom(curVal);
                    return (newVal == null) ? curVal : newVal;
                case JDOTypes.TYPE_ARRAY:
                    // The array is copied first and then its persistent elements are swapped in
                    // place for detached copies.
                    newVal = _proxy.copyArray(curVal);
                    detachArray(newVal, fmd);
                    return newVal;
                case JDOTypes.TYPE_COLLECTION:
                    // The collection copy is refilled with detached elements when its elements are
                    // persistent.
                    newVal = _proxy.copyCollection((Collection) curVal);
                    detachCollection((Collection) newVal, (Collection) curVal,
                        fmd);
                    return newVal;
                case JDOTypes.TYPE_MAP:
                    newVal = _proxy.copyMap((Map) curVal);
                    detachMap((Map) newVal, (Map) curVal, fmd);
                    return newVal;
                case JDOTypes.TYPE_DATE:
                    return _proxy.copyDate((Date) curVal);
                // Persistent relations are detached recursively with the same _oidmap, so they
                // reuse any copy already made in this call.
                case JDOTypes.TYPE_FCO:
                case JDOTypes.TYPE_PC_OBJECT:
                    return detach((PersistenceCapable) curVal);
                // Any other type code returns the value itself, shared with the source.
                default:
                    return curVal;
            }
        }

        private void detachArray(Object array, FieldMetaData fmd) {
            // Only arrays whose declared elements are persistent need their slots replaced; other
            // arrays keep the copied elements.
            if (fmd.getDeclaredElementTypeCode() != JDOTypes.TYPE_FCO &&
                fmd.getDeclaredElementTypeCode() != JDOTypes.TYPE_PC_OBJECT)
                return;
            int len = Array.getLength(array);
            // Example: an array of three related objects has each slot replaced by that object's
            // detached copy, and null slots stay null.
            for (int i = 0; i < len; i++)
                Array.set(array, i,
                    detach((PersistenceCapable) Array.get(array, i)));
        }

        private void detachCollection(Collection coll, Collection orig,
            FieldMetaData fmd) {
            // A null copy means the collection could not be copied; this check comes before the
            // element-type check, so it applies to every collection field.
            if (coll == null)
                throw new FatalUserException(_loc.get("not-copyable", fmd));
            if (fmd.getDeclaredElementTypeCode() != JDOTypes.TYPE_FCO &&
                fmd.getDeclaredElementTypeCode() != JDOTypes.TYPE_PC_OBJECT)
                return;
            // Clearing and refilling from orig keeps orig's iteration order while swapping each
            // element for its detached copy.
            coll.clear();

            Iterator itr = orig.iterator();
            Object copyRel;
            while (itr.hasNext()) {
                copyRel = detach((PersistenceCapable) itr.next());
                coll.add(copyRel);
            }
        }

        private void detachMap(Map map, Map orig, FieldMetaData fmd) {
            if (map == null)
                throw new FatalUserException(_loc.get("not-copyable", fmd));
            // Key and value type codes are checked separately, because keys and values may each be
            // persistent or not.
            boolean keyPC = fmd.getDeclaredKeyTypeCode() == JDOTypes.TYPE_FCO ||
                fmd.getDeclaredKeyTypeCode() == JDOTypes.TYPE_PC_OBJECT;
            boolean valPC = fmd.getDeclaredElementTypeCode() == JDOTypes.TYPE_FCO ||
                fmd.getDeclaredElementTypeCode() == JDOTypes.TYPE_PC_OBJECT;
            if (!keyPC && !valPC)
                return;

            Map.Entry entry;
            Iterator itr;
            // Detached keys differ from the originals, so the map is rebuilt from orig, detaching
            // values too when they are persistent.
            if (keyPC) {
                map.clear();
                Object key, val;
                for (itr = orig.entrySet().iterator(); itr.hasNext();) {
                    entry = (Map.Entry) itr.next();
                    key = detach((PersistenceCapable) entry.getKey());
                    val = entry.getValue();
                    if (valPC)
                        val = detach((PersistenceCapable) val);
                    map.put(key, val);
                }
            } else {
                // Only values are persistent here, so they are replaced in place with setValue and
                // the key set stays unchanged.
                for (itr = map.entrySet().iterator(); itr.hasNext();) {
                    entry = (Map.Entry) itr.next();
                    entry.setValue(detach((PersistenceCapable) entry.
                        getValue()));
                }
            }
        }
    }

    /**
     * Cache for the Class object used to build _loc, filled on first use.
     */
    static Class detachManagerClass;

    /**
     * Turns a missing class into NoClassDefFoundError, an unchecked error, so the call can run
     * inside the static field initializer.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
