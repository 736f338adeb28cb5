/*
 * Caches a persistent instance's field values in a form free of live instances, keyed by field
 * index, together with its object id, described class and version. The store methods read loaded
 * fields out of a KodoStateManager, turning references to persistent objects into object ids,
 * copying arrays and collections into lists and maps into hash maps, and cloning dates and
 * locales. The load methods push cached values back into a state manager, turning ids back into
 * instances through the persistence manager and rebuilding arrays and proxied collections and
 * maps. Data, bits and version are guarded by this object's monitor.
 */
package kodo.runtime;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;

/**
 * <p>Default implementation of a {@link PCData}.</p>
 */
public class PCDataImpl implements PCData {

    private final Object _oid;
    private final Class _type;
    /**
     * Cached values by field index: object ids for references, ArrayList for arrays and
     * collections, HashMap for maps, otherwise the value itself.
     */
    private final Object[] _data;
    /**
     * Bit i is set when _data[i] holds a cached value, which may be null; a clear bit means the
     * slot must not be used.
     */
    private final BitSet _loaded;
    /**
     * Overwritten by every store call; load hands it to the state manager only when that has no
     * version yet.
     */
    private Object _version = null;

    /**
     * Construct a container for the given oid and type.
     */
    public PCDataImpl(Object oid, ClassMetaData meta) {
        _oid = oid;
        _type = meta.getDescribedType();
        // Both arrays are sized by the metadata's field count, so every index used later must come
        // from that same metadata.
        int len = meta.getFields().length;
        _data = new Object[len];
        _loaded = new BitSet(len);
    }

    public Object getObjectId() {
        return _oid;
    }

    public Class getType() {
        return _type;
    }

    public synchronized Object getData(int index) {
        return _data[index];
    }

    public synchronized void setData(int index, Object val) {
        // Marks the index loaded even when val is null, so a null is cached rather than treated as
        // missing.
        _loaded.set(index);
        _data[index] = val;
    }

    public synchronized boolean isLoaded(int index) {
        return _loaded.get(index);
    }

    /**
     * Only flips the bit; the slot's value is left in place, so clearing and then setting again
     * re-exposes the old value.
     */
    public synchronized void setLoaded(int index, boolean loaded) {
        if (loaded)
            _loaded.set(index);
        else
            _loaded.clear(index);
    }

    public synchronized Object getVersion() {
        return _version;
    }

    public synchronized void setVersion(Object version) {
        _version = version;
    }

    public void load(KodoStateManager sm, FetchConfiguration fetch,
        Object conn) {
        Collection fields = new ArrayList(_loaded.length());
        // BitSet.length() is one past the highest set bit, e.g. bits {0, 3} give 4, so indexes 0
        // to 3 are checked and trailing unset indexes are skipped.
        int len = _loaded.length();
        FieldMetaData field;
        for (int i = 0; i < len; i++) {
            if (_loaded.get(i)) {
                field = sm.getMetaData().getField(i);
                // A cached field qualifies if it is in the default fetch group or its named fetch
                // group is active in fetch.
                if (field.isInDefaultFetchGroup()
                    || fetch.hasFetchGroup(field.getFetchGroup()))
                    fields.add(field);
            }
        }
        // The list of fields the cache could not supply is discarded here.
        load(sm, fields, fetch, conn);
    }

    /**
     * Copies cached fields into sm and returns the ones it could not supply, either because their
     * bit is clear or because their type code is not handled, so the caller can load those
     * elsewhere; an empty list means every requested field came from the cache.
     */
    public Collection load(KodoStateManager sm, Collection fields,
        FetchConfiguration fetch, Object conn) {
        // load version
        if (sm.getVersion() == null)
            sm.setVersion(_version);
        // The version is applied before this check, so a null field collection still fills in a
        // missing version.
        if (fields == null)
            return Collections.EMPTY_LIST;

        // make sure we load and store on the same thread while caching
        // any fields that can be loaded quickly; leave complex fields
        // until after the fact
        List unatomicFields = null;
        Collection unloaded = null;
        Object obj;
        FieldMetaData fmd;
        // The lock covers only type codes whose load does no lookup, so the bit test and slot read
        // cannot interleave with a synchronized store.
        synchronized (this) {
            Iterator itr = fields.iterator();
            int dtype;
            while (itr.hasNext()) {
                fmd = (FieldMetaData) itr.next();
                dtype = fmd.getDeclaredTypeCode();
                switch (dtype) {
                    // These codes are stored without any lookup through the persistence manager.
                    // Every other code, including TYPE_FCO and TYPE_PC_OBJECT, which resolve references,
                    // is deferred to the loop below.
                    case JDOTypes.TYPE_BOOLEAN:
                    case JDOTypes.TYPE_BYTE:
                    case JDOTypes.TYPE_CHAR:
                    case JDOTypes.TYPE_DOUBLE:
                    case JDOTypes.TYPE_FLOAT:
                    case JDOTypes.TYPE_INT:
                    case JDOTypes.TYPE_LONG:
                    case JDOTypes.TYPE_SHORT:
                    case JDOTypes.TYPE_STRING:
                    case JDOTypes.TYPE_DATE:
                    case JDOTypes.TYPE_BOOLEAN_OBJ:
                    case JDOTypes.TYPE_BYTE_OBJ:
                    case JDOTypes.TYPE_CHAR_OBJ:
                    case JDOTypes.TYPE_DOUBLE_OBJ:
                    case JDOTypes.TYPE_FLOAT_OBJ:
                    case JDOTypes.TYPE_INT_OBJ:
                    case JDOTypes.TYPE_LONG_OBJ:
                    case JDOTypes.TYPE_SHORT_OBJ:
                    case JDOTypes.TYPE_BIGDECIMAL:
                    case JDOTypes.TYPE_BIGINTEGER:
                    case JDOTypes.TYPE_LOCALE:
                        // if caching failed, add it to unloaded list
                        if (!_loaded.get(fmd.getIndex())
                            || !load(sm, fmd, _data[fmd.getIndex()], fetch,
                            conn)) {
                            // The unloaded list is created lazily, so the all-cached case
                            // allocates nothing.
                            if (unloaded == null)
                                unloaded = new ArrayList();
                            unloaded.add(fmd);
                        }
                        break;
                    // Numbers, general objects, references, arrays, collections and maps land
                    // here, as do codes the private load rejects; those reach unloaded in the
                    // second loop.
                    default:
                        if (unatomicFields == null)
                            unatomicFields = new ArrayList();
                        unatomicFields.add(fmd);
                }
            }
        }

        // do any cascading loads outside of lock
        if (unatomicFields != null) {
            Iterator itr = unatomicFields.iterator();
            while (itr.hasNext()) {
                fmd = (FieldMetaData) itr.next();
                // Each value is read through the synchronized getData one field at a time, so a
                // store may run between fields, and the lookups that follow run without this
                // object's lock.
                obj = getData(fmd.getIndex());
                if (!_loaded.get(fmd.getIndex())
                    || !load(sm, fmd, obj, fetch, conn)) {
                    if (unloaded == null)
                        unloaded = new ArrayList();
                    unloaded.add(fmd);
                }
            }
        }

        return (unloaded == null) ? Collections.EMPTY_LIST : unloaded;
    }

    /**
     * Load the data into the given state manager for the specified field.
     */
    private boolean load(KodoStateManager sm, FieldMetaData fmd, Object field,
        FetchConfiguration fetch, Object conn) {
        int index = fmd.getIndex();
        int type = fmd.getDeclaredTypeCode();
        int elementType;
        // Returns true after storing into sm through its ObjectIdFieldConsumer methods, and false
        // only for codes not listed, which the caller reports as unloaded.
        switch (type) {
            // Primitive codes unbox the cached wrapper and call the matching typed store method,
            // so the slot must hold a non-null wrapper of that class.
            case JDOTypes.TYPE_BOOLEAN:
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeBooleanField(index, ((Boolean) field).booleanValue());
                return true;
            case JDOTypes.TYPE_BYTE:
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeByteField(index, ((Byte) field).byteValue());
                return true;
            case JDOTypes.TYPE_CHAR:
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeCharField(index, ((Character) field).charValue());
                return true;
            case JDOTypes.TYPE_DOUBLE:
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeDoubleField(index, ((Double) field).doubleValue());
                return true;
            case JDOTypes.TYPE_FLOAT:
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeFloatField(index, ((Float) field).floatValue());
                return true;
            case JDOTypes.TYPE_INT:
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeIntField(index, ((Integer) field).intValue());

                return true;
            case JDOTypes.TYPE_LONG:
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeLongField(index, ((Long) field).longValue());
                return true;
            // Object-valued codes go through getData, which clones dates and locales and resolves
            // cached ids of persistent objects into instances.
            case JDOTypes.TYPE_NUMBER:
            case JDOTypes.TYPE_OBJECT:
            case JDOTypes.TYPE_DATE:
            case JDOTypes.TYPE_FCO:
            case JDOTypes.TYPE_BOOLEAN_OBJ:
            case JDOTypes.TYPE_BYTE_OBJ:
            case JDOTypes.TYPE_CHAR_OBJ:
            case JDOTypes.TYPE_DOUBLE_OBJ:
            case JDOTypes.TYPE_FLOAT_OBJ:
            case JDOTypes.TYPE_INT_OBJ:
            case JDOTypes.TYPE_LONG_OBJ:
            case JDOTypes.TYPE_SHORT_OBJ:
            case JDOTypes.TYPE_BIGDECIMAL:
            case JDOTypes.TYPE_BIGINTEGER:
            case JDOTypes.TYPE_LOCALE:
            case JDOTypes.TYPE_PC_OBJECT:
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeObjectField(index,
                    getData(sm.getPersistenceManager(), fetch, conn, field,
                    type));
                return true;
            case JDOTypes.TYPE_SHORT:
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeShortField(index, ((Short) field).shortValue());
                return true;
            case JDOTypes.TYPE_STRING:
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeStringField(index, (String) field);
                return true;
            // Arrays are cached as a List and rebuilt as an array of the declared element type,
            // e.g. a list of two ids for a persistent element type becomes a two-slot array of
            // looked-up instances, null where lookup caught a JDODataStoreException.
            case JDOTypes.TYPE_ARRAY:
                // A cached null is stored back as null rather than as an empty container; the
                // collection and map cases do the same.
                if (field == null) {
                    ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                        .storeObjectField(index, null);
                    return true;
                }
                elementType = fmd.getDeclaredElementTypeCode();
                List list = (List) field;
                Object array = Array.newInstance(fmd.getDeclaredElementType(),
                    list.size());
                for (int i = 0; i < list.size(); i++)
                    Array.set(array, i, getData(sm.getPersistenceManager(),
                        fetch, conn, list.get(i), elementType));
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeObjectField(index, array);
                return true;
            case JDOTypes.TYPE_COLLECTION:
                if (field == null) {
                    ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                        .storeObjectField(index, null);
                    return true;
                }
                elementType = fmd.getDeclaredElementTypeCode();
                Collection collection = (Collection) field;
                // The container comes from the state manager's newProxy for this field index, and
                // converted elements are added to it rather than to a plain copy.
                Collection proxy = (Collection) sm.newProxy(index);
                Iterator ci = collection.iterator();
                while (ci.hasNext())
                    proxy.add(getData(sm.getPersistenceManager(), fetch, conn,
                        ci.next(), elementType));
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeObjectField(index, proxy);
                return true;
            case JDOTypes.TYPE_MAP:
                if (field == null) {
                    ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                        .storeObjectField(index, null);
                    return true;
                }
                // Keys and values are converted with their own type codes, e.g. a map from
                // persistent objects to dates gets looked-up instances as keys and cloned dates as
                // values.
                int keyType = fmd.getDeclaredKeyTypeCode();
                int valueType = fmd.getDeclaredElementTypeCode();
                Map map = (Map) field;
                Map proxyMap = (Map) sm.newProxy(index);
                Iterator mi = map.entrySet().iterator();
                Map.Entry e;
                Object key;
                Object value;
                while (mi.hasNext()) {
                    e = (Map.Entry) mi.next();
                    key = getData(sm.getPersistenceManager(), fetch, conn,
                        e.getKey(), keyType);
                    value = getData(sm.getPersistenceManager(), fetch, conn,
                        e.getValue(), valueType);
                    // If two keys convert to equal objects, such as two lookups both giving null,
                    // the later entry replaces the earlier one.
                    proxyMap.put(key, value);
                }
                ((PersistenceCapable.ObjectIdFieldConsumer) sm)
                    .storeObjectField(index, proxyMap);
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the value for the given object.
     */
    private Object getData(KodoPersistenceManager pm, FetchConfiguration fetch,
        Object conn, Object o, int type) {
        // A null cached value or element stays null whatever the type code.
        if (o == null)
            return null;

        switch (type) {
            // Dates are cloned so the instance and the cache never share one mutable Date object.
            case JDOTypes.TYPE_DATE:
                return ((Date) o).clone();
            // References are cached as object ids and turned back into instances here.
            case JDOTypes.TYPE_FCO:
            case JDOTypes.TYPE_PC_OBJECT:
                return lookup(pm, fetch, conn, o);
            case JDOTypes.TYPE_LOCALE:
                return ((Locale) o).clone();
            default:
                return o;
        }
    }

    /**
     * Lookup the instance.
     */
    private Object lookup(KodoPersistenceManager pm, FetchConfiguration fetch,
        Object conn, Object oid) {
        if (oid == null)
            return null;
        // A JDODataStoreException yields null instead of propagating, so the field or element
        // becomes null and the rest of the load goes on.
        try {
            return pm.getObjectById(oid, fetch, conn);
        } catch (JDODataStoreException jdoe) {
            // ignore nonexistent objects
            return null;
        }
    }

    /**
     * Copies the version and every field the state manager reports loaded; fields the private
     * store rejects keep whatever this data already held for them.
     */
    public synchronized void store(KodoStateManager sm) {
        _version = sm.getVersion();
        int len = sm.getLoaded().length();
        for (int i = 0; i < len; i++)
            if (sm.getLoaded().get(i))
                store(sm, sm.getMetaData().getField(i));
    }

    public synchronized void store(KodoStateManager sm, Collection fields) {
        // The version is taken even when fields is null.
        _version = sm.getVersion();
        if (fields == null)
            return;

        Iterator itr = fields.iterator();
        while (itr.hasNext())
            store(sm, (FieldMetaData) itr.next());
    }

    /**
     * Stores the value of the specified field into this data.
     */
    private void store(KodoStateManager sm, FieldMetaData fmd) {
        int i = fmd.getIndex();
        int type = fmd.getDeclaredTypeCode();
        // Only fields with management code 3, not LRS, and whose type can be cached at top level
        // are stored; any other field returns early with its slot and bit unchanged.
        if (fmd.getManagement() != 3
            || fmd.isLRS() || !canCache(type, false, fmd.isEmbedded()))
            return;

        // Fetches the current value in object form; a null is cached as a loaded null before any
        // container handling.
        Object o = sm.fetchField(i, false);
        if (o == null) {
            _loaded.set(i);
            _data[i] = null;
            return;
        }

        int elementType;
        switch (type) {
            case JDOTypes.TYPE_ARRAY:
                elementType = fmd.getDeclaredElementTypeCode();
                // Passing nestedContainer true rejects elements that are themselves arrays,
                // collections or maps, and embedded false lets element references through as ids.
                if (!canCache(elementType, true, false))
                    return;
                int length = Array.getLength(o);
                // Array.get boxes primitives, e.g. an int[] {4, 7} is cached as a list of two
                // Integers.
                List list = new ArrayList(length);
                for (int j = 0; j < length; j++)
                    list.add(getCacheableValue(Array.get(o, j), elementType));
                _loaded.set(i);
                _data[i] = list;
                break;
            case JDOTypes.TYPE_COLLECTION:
                elementType = fmd.getDeclaredElementTypeCode();
                if (!canCache(elementType, true, false))
                    return;
                Collection collection = (Collection) o;
                // The copy is an ArrayList whatever the original collection type; load rebuilds
                // the real container through newProxy.
                Collection copy = new ArrayList(collection.size());
                Iterator ci = collection.iterator();
                while (ci.hasNext())
                    copy.add(getCacheableValue(ci.next(), elementType));
                _loaded.set(i);
                _data[i] = copy;
                break;
            case JDOTypes.TYPE_MAP:
                int keyType = fmd.getDeclaredKeyTypeCode();
                int valueType = fmd.getDeclaredElementTypeCode();
                if (!canCache(keyType, true, false) || !canCache(valueType,
                    true, false))
                    return;
                Map map = (Map) o;
                // Entries go into a HashMap, so two keys that convert to equal values collapse
                // into one entry.
                Map mapCopy = new HashMap();
                Iterator mi = map.entrySet().iterator();
                Map.Entry e;
                while (mi.hasNext()) {
                    e = (Map.Entry) mi.next();
                    mapCopy.put(getCacheableValue(e.getKey(), keyType),
                        getCacheableValue(e.getValue(), valueType));
                }
                _loaded.set(i);
                _data[i] = mapCopy;
                break;
            default:
                // Non-container values are converted singly, e.g. a persistent reference is cached
                // as its object id.
                _loaded.set(i);
                _data[i] = getCacheableValue(o, type);
        }
    }

    /**
     * Returns the value in object form for caching.
     */
    private Object getCacheableValue(Object o, int type) {
        // The reverse of getData: references become object ids through JDOHelper, dates and
        // locales are cloned, container codes give null, and other values are kept as given.
        switch (type) {
            case JDOTypes.TYPE_ARRAY:
            case JDOTypes.TYPE_COLLECTION:
            case JDOTypes.TYPE_MAP:
                return null;
            case JDOTypes.TYPE_DATE:
                return ((Date) o).clone();
            case JDOTypes.TYPE_FCO:
            case JDOTypes.TYPE_PC_OBJECT:
                return JDOHelper.getObjectId(o);
            case JDOTypes.TYPE_LOCALE:
                return ((Locale) o).clone();
            default:
                return o;
        }
    }

    /**
     * Whether we can cache the given value in data form.
     */
    private boolean canCache(int type, boolean nestedContainer,
        boolean embedded) {
        // Scalar, wrapper, string, number, date, locale and general object codes are always
        // cacheable; containers only at the top level; references only when not embedded; any
        // other code gives false, e.g. TYPE_ARRAY as a map value.
        switch (type) {
            case JDOTypes.TYPE_BOOLEAN:
            case JDOTypes.TYPE_BYTE:
            case JDOTypes.TYPE_CHAR:
            case JDOTypes.TYPE_DOUBLE:
            case JDOTypes.TYPE_FLOAT:
            case JDOTypes.TYPE_INT:
            case JDOTypes.TYPE_LONG:
            case JDOTypes.TYPE_NUMBER:
            case JDOTypes.TYPE_SHORT:
            case JDOTypes.TYPE_STRING:
            case JDOTypes.TYPE_OBJECT:
            case JDOTypes.TYPE_DATE:
            case JDOTypes.TYPE_BOOLEAN_OBJ:
            case JDOTypes.TYPE_BYTE_OBJ:
            case JDOTypes.TYPE_CHAR_OBJ:
            case JDOTypes.TYPE_DOUBLE_OBJ:
            case JDOTypes.TYPE_FLOAT_OBJ:
            case JDOTypes.TYPE_INT_OBJ:
            case JDOTypes.TYPE_LONG_OBJ:
            case JDOTypes.TYPE_SHORT_OBJ:
            case JDOTypes.TYPE_BIGDECIMAL:
            case JDOTypes.TYPE_BIGINTEGER:
            case JDOTypes.TYPE_LOCALE:
                return true;
            case JDOTypes.TYPE_ARRAY:
            case JDOTypes.TYPE_COLLECTION:
            case JDOTypes.TYPE_MAP:
                // A container field itself passes with nestedContainer false, its element types
                // then being checked separately by store.
                return !nestedContainer;
            case JDOTypes.TYPE_FCO:
            case JDOTypes.TYPE_PC_OBJECT:
                // Store calls always pass embedded as false for elements, so only an embedded
                // reference field itself is refused.
                return !embedded;
            default:
                return false;
        }
    }
}
