/*
 * Buffers a single field value for a state manager, between a store call and the matching fetch
 * call. Each store records the field index and puts the value into one of three shared slots: a
 * long for integral, char and boolean values, a double for floating values, and an object for
 * references and strings. Between the two calls, releaseEmbedded, proxy, unproxy, deleteDependent
 * and preFlush look up the metadata for the last stored field index and act on the object slot.
 * The slots are shared by all fields, so a fetch returns whatever the most recent store of that
 * slot wrote.
 */
package kodo.runtime;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;

import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.util.Proxies;
import kodo.util.Proxy;
import kodo.util.ProxyManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Field manager that holds the value of a single field at a time.
 *
 */
class SingleFieldManager
    extends FieldManager {

    /**
     * Caches the class used to build the localizer; the static initializer fills it in the first
     * time through classForName.
     */
    static Class singleFieldManagerClass;

    /**
     * Any failure to load the class surfaces as a NoClassDefFoundError from classForName during
     * class initialization.
     */
    private static final Localizer _loc = Localizer.forPackage
        (singleFieldManagerClass == null
        ? (singleFieldManagerClass = classForName
            ("kodo.runtime.SingleFieldManager"))
        : singleFieldManagerClass);

    private final KodoStateManager _sm;
    /**
     * Booleans are kept in _long as 1 or 0, and chars, bytes, shorts and ints widen into _long, so
     * one slot serves every integral store.
     */
    private double _double = 0;
    private long _long = 0;
    private Object _object = null;
    /**
     * Index of the most recently stored field; every metadata lookup in this class uses it, so a
     * store must come before releaseEmbedded, proxy, unproxy, deleteDependent or preFlush.
     */
    private int _field = 0;

    /**
     * Constructor. Supply state manager.
     */
    public SingleFieldManager(KodoStateManager sm) {
        _sm = sm;
    }

    public boolean fetchBooleanField(int field) {
        // Only the value 1 reads as true, which matches the 1/0 encoding of storeBooleanField.
        return _long == 1;
    }

    public byte fetchByteField(int field) {
        // The narrowing cast drops high bits; for example, 300 stored through storeIntField
        // fetches here as the byte 44.
        return (byte) _long;
    }

    public char fetchCharField(int field) {
        return (char) _long;
    }

    public double fetchDoubleField(int field) {
        return _double;
    }

    public float fetchFloatField(int field) {
        // A float stored through storeFloatField widens exactly to double, so this cast gives back
        // the same float.
        return (float) _double;
    }

    public int fetchIntField(int field) {
        return (int) _long;
    }

    public long fetchLongField(int field) {
        return _long;
    }

    public Object fetchObjectField(int field) {
        Object val = _object;
        // Clears the slot so the manager keeps no reference after handing the value over; a second
        // fetch with no store in between returns null.
        _object = null;
        return val;
    }

    public short fetchShortField(int field) {
        return (short) _long;
    }

    public String fetchStringField(int field) {
        // Unlike fetchObjectField, this leaves the value in the object slot.
        return (String) _object;
    }

    public void storeBooleanField(int field, boolean curVal) {
        // The index is recorded before the value so that later metadata-driven operations target
        // this field.
        _field = field;
        _long = curVal ? 1 : 0;
    }

    public void storeByteField(int field, byte curVal) {
        _field = field;
        _long = curVal;
    }

    public void storeCharField(int field, char curVal) {
        _field = field;
        _long = curVal;
    }

    public void storeDoubleField(int field, double curVal) {
        _field = field;
        _double = curVal;
    }

    public void storeFloatField(int field, float curVal) {
        _field = field;
        _double = curVal;
    }

    public void storeIntField(int field, int curVal) {
        _field = field;
        _long = curVal;
    }
    
    public void storeLongField(int field, long curVal) {
        _field = field;
        _long = curVal;
    }

    public void storeObjectField(int field, Object curVal) {
        _field = field;
        _object = curVal;
    }

    public void storeShortField(int field, short curVal) {
        _field = field;
        _long = curVal;
    }

    public void storeStringField(int field, String curVal) {
        _field = field;
        _object = curVal;
    }

    /**
     * Clear the saved object value. The numeric values are left as they are.
     */
    public void clear() {
        _object = null;
    }

    /**
     * Release embedded PC currently in field manager by making its
     * state manager transient, if it is owned by this field.
     */
    public void releaseEmbedded() {
        if (_object == null)
            return;

        FieldMetaData fmd = _sm.getMetaData().getField(_field);
        // Acts only on fields with management code 3 whose declared type is an embedded
        // first-class object; all other fields return unchanged.
        if (fmd.getManagement() != 3
            || fmd.getDeclaredTypeCode() != JDOTypes.TYPE_FCO
            || !fmd.isEmbedded())
            return;

        StateManagerImpl sm = (StateManagerImpl) _sm.getPersistenceManager().
            getState(JDOHelper.getObjectId(_object));
        // The embedded instance is released only when this state manager owns it through this same
        // field; one owned by another state manager or field is left alone.
        if (sm == null || sm.getOwner() != _sm || sm.getOwnerField() != _field )
            return;
        
        sm.makeTransient();
    }

    /**
     * Proxy any mutable fields currently in field manager.
     *
     * @return true if any fields were proxied
     */
    public boolean proxy() {
        if (_object == null)
            return false;

        FieldMetaData fmd = _sm.getMetaData().getField(_field);

        Proxy proxy = null;
        boolean ret = false;
        // Declared type codes not listed here leave proxy null, so the slot is unchanged and the
        // method returns false.
        switch (fmd.getDeclaredTypeCode()) {
            case JDOTypes.TYPE_OBJECT:
                // An existing proxy that has no owner, or is already owned by this field, is
                // reused instead of copied.
                proxy = checkProxy();
                if (proxy == null) {
                    ProxyManager mgr = _sm.getPersistenceManager().getConfiguration().
                            getProxyManagerInstance();
                    // The proxy manager may return null for a value it cannot proxy; the raw
                    // object then stays in the slot and the method returns false.
                    proxy = mgr.newCustomProxy(_object);                    
                    ret = proxy != null;
                }

                break;
            case JDOTypes.TYPE_COLLECTION:
                proxy = checkProxy();
                if (proxy == null) {
                    // A fresh proxy from the state manager gets a copy of the current contents,
                    // and the proxy then replaces the original value in the slot.
                    proxy = (Proxy) _sm.newProxy(_field);
                    ((Collection) proxy).addAll((Collection) _object);
                    ret = true;
                }
                break;
            case JDOTypes.TYPE_MAP:
                proxy = checkProxy();
                if (proxy == null) {
                    proxy = (Proxy) _sm.newProxy(_field);
                    ((Map) proxy).putAll((Map) _object);
                    ret = true;
                }
                break;
            case JDOTypes.TYPE_DATE:
                proxy = checkProxy();
                if (proxy == null) {
                    proxy = (Proxy) _sm.newProxy(_field);
                    ((Date) proxy).setTime(((Date) _object).getTime());
                    ret = true;
                }
                break;

        }
        // A reused proxy is also given its owner and has its tracking started, but ret stays false
        // because no new proxy was made.
        if (proxy != null) {
            proxy.setOwner(_sm, _field);
            if (proxy.getChangeTracker() != null)
                proxy.getChangeTracker().startTracking();

            _object = proxy;
        }
        return ret;
    }

    private Proxy checkProxy() {
        if (!(_object instanceof Proxy))
            return null;
        Proxy proxy = (Proxy) _object;
        // A proxy owned by another state manager or field is not reused, so the caller builds a
        // copy and two fields never share one proxy.
        if (proxy.getOwner() == null || Proxies.isOwner(proxy, _sm, _field))
            return proxy;
        return null;
    }

    /**
     * Unproxy any mutable fields currently in field manager.
     */
    public void unproxy() {
        if (_object == null)
            return;

        FieldMetaData fmd = _sm.getMetaData().getField(_field);
        switch (fmd.getDeclaredTypeCode()) {
            case JDOTypes.TYPE_COLLECTION:
            case JDOTypes.TYPE_MAP:
            case JDOTypes.TYPE_DATE:
            case JDOTypes.TYPE_OBJECT:
                if (_object instanceof Proxy) {
                    Proxy proxy = (Proxy) _object;
                    // Owner -1 detaches the proxy from this field; the proxy object itself stays
                    // in the slot.
                    proxy.setOwner(null, -1);
                    if (proxy.getChangeTracker() != null)
                        proxy.getChangeTracker().stopTracking();
                }
                break;
        }
    }

    /**
     * Delete all dependent instances in the field.
     */
    public void deleteDependent() {
        if (_object == null)
            return;

        FieldMetaData fmd = _sm.getMetaData().getField(_field);
        KodoPersistenceManager pm = _sm.getPersistenceManager();

        // if this is an embedded PC owned by this field, then
        // delete its state manager
        StateManagerImpl sm;
        // Embedded instances are deleted through their own state manager only when this field owns
        // them; the method returns either way, so no dependent cascade runs for embedded fields.
        if (fmd.getDeclaredTypeCode() == JDOTypes.TYPE_FCO && fmd.isEmbedded()) {
            sm = (StateManagerImpl) pm.getState(JDOHelper.getObjectId(_object));
            if (sm != null && sm.getOwner() == _sm 
                && sm.getOwnerField() == _field )
                sm.deletePersistent();
            return;
        }

        // The remaining checks work on the external form of the value; a null external value means
        // there is nothing to cascade to.
        Object val = fmd.getExternalValue(_object);
        if (val == null)
            return;

        // if the field itself is dependent, delete the related instance
        if (fmd.isDependent()) {
            sm = (StateManagerImpl) pm.getState(JDOHelper.getObjectId(val));
            if (sm != null)
                sm.deletePersistent();
        } else {
            // else if this is an external value collection/map and contains
            // dependants, cascade to them
            if (fmd.isKeyDependent())
                deleteDependent(pm, ((Map) val).keySet());
            if (fmd.isElementDependent()) {
                // The switch uses the internal type code, while the embedded check above uses the
                // declared type code.
                switch (fmd.getTypeCode()) {
                    case JDOTypes.TYPE_ARRAY:
                        deleteDependent(pm, Arrays.asList((Object[]) val));
                        break;
                    case JDOTypes.TYPE_COLLECTION:
                        deleteDependent(pm, (Collection) val);
                        break;
                    case JDOTypes.TYPE_MAP:
                        deleteDependent(pm, ((Map) val).values());
                        break;
                }
            }
        }
    }

    /**
     * Each object is resolved to its state manager through its object id; objects with no state
     * manager in this persistence manager are skipped.
     */
    private void deleteDependent(KodoPersistenceManager pm, Collection objs) {
        Iterator itr = objs.iterator();
        StateManagerImpl sm;
        while (itr.hasNext()) {
            sm = (StateManagerImpl) pm.getState(JDOHelper.getObjectId
                (itr.next()));
            if (sm != null)
                sm.deletePersistent();
        }
    }

    /**
     * Prepare any non-SCOs for the flush, such as by persisting
     * them all.
     *
     * @return true if any fields were affected
     */
    public boolean preFlush() {
        // Declared type codes below TYPE_OBJECT, other than TYPE_STRING, cannot hold persistable
        // values, so they are skipped before the null check.
        FieldMetaData fmd = _sm.getMetaData().getField(_field);
        if (fmd.getDeclaredTypeCode() != JDOTypes.TYPE_STRING 
            && fmd.getDeclaredTypeCode() < JDOTypes.TYPE_OBJECT)
            return false;

        if (_object == null) {
            // if the field is declared non-null, we can't auto-null it
            if (fmd.getNullValue() == 2)
                throw new UserException(_loc.get("null-value", fmd.getName(), 
                    _sm.getPersistenceCapable()));
            return false;
        }

        // can't manipulate field value if we aren't managing field
        if (fmd.getManagement() != 3)
            return false;

        // try to persist based on the declared type of the field
        if (makePersistent(fmd, fmd.getDeclaredTypeCode(),
            fmd.getDeclaredKeyTypeCode(), fmd.getDeclaredElementTypeCode(),
            false))
            return true;
        // if it's an external value, make sure that it can be persisted when
        // it's turned into an internal value
        if (fmd.getExternalizerMethod() != null)
            // try to persist based on the internal type of the field
            makePersistent(fmd, fmd.getTypeCode(), fmd.getKeyTypeCode(),
                fmd.getElementTypeCode(), true);
        return false;
    }

    /**
     * Returns true only when the object slot was replaced by an embedded instance; persisting
     * related values alone counts as no change to the field.
     */
    private boolean makePersistent(FieldMetaData fmd, int type, int keyType,
        int elemType, boolean external) {
        PersistenceManager pm = _sm.getPersistenceManager();
        Object val = _object;
        switch (type) {
            // if an array or collection, make all of the elems persistent
            case JDOTypes.TYPE_ARRAY:
                if (elemType != JDOTypes.TYPE_FCO && elemType != JDOTypes.TYPE_PC_OBJECT)
                    return false;
                // When external is set, the value is converted to its external form before the
                // elements are persisted.
                if (external)
                    val = fmd.getExternalValue(val);
                pm.makePersistentAll((Object[]) val);
                return false;

            case JDOTypes.TYPE_COLLECTION:
                if (elemType != JDOTypes.TYPE_FCO && elemType != JDOTypes.TYPE_PC_OBJECT)
                    return false;
                if (external)
                    val = fmd.getExternalValue(val);
                pm.makePersistentAll((Collection) val);
                return false;

            // if a map, make all of the keys and/or values persistent
            case JDOTypes.TYPE_MAP:
                if (keyType == JDOTypes.TYPE_FCO || keyType == JDOTypes.TYPE_PC_OBJECT) {
                    if (external) {
                        val = fmd.getExternalValue(val);
                        // Clearing external after the first conversion lets the value step below
                        // reuse the converted map instead of converting it twice.
                        external = false;
                    }
                    pm.makePersistentAll(((Map) val).keySet());
                }
                if (elemType != JDOTypes.TYPE_FCO && elemType != JDOTypes.TYPE_PC_OBJECT)
                    return false;
                if (external)
                    val = fmd.getExternalValue(val);
                pm.makePersistentAll(((Map) val).values());
                return false;

            // for a PC just persist it; if it's an embedded field, replace
            // it with an embedded instance
            case JDOTypes.TYPE_FCO:
                if (external)
                    val = fmd.getExternalValue(val);
                // An external value is always persisted normally, never embedded, even when the
                // field is declared embedded.
                if (!fmd.isEmbedded() || external)
                    pm.makePersistent(val);
                else if (fmd.isEmbedded()) {
                    // The embedded copy is bound to this state manager and field index, and its
                    // persistence-capable instance replaces the original in the slot.
                    _object = _sm.getPersistenceManager().
                            makeEmbedded(val, _sm, fmd.getIndex()).
                        getPersistenceCapable();
                    return true;
                }
                return false;

            case JDOTypes.TYPE_PC_OBJECT:
                if (external)
                    val = fmd.getExternalValue(val);
                pm.makePersistent(val);
                return false;
        }
        return false;
    }

    static Class classForName(String className) {
        try {
            // Wraps ClassNotFoundException as NoClassDefFoundError so the static initializer needs
            // no checked exception handling.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
