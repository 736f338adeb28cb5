package kodo.runtime;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.util.FatalInternalException;
import kodo.util.FatalUserException;
import kodo.util.ObjectNotFoundException;
import kodo.util.OptimisticVerificationException;
import kodo.util.ProxyManager;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * <p>Attaches detached instances to the persistence manager, copying the
 * field values of the detached objects onto the managed instances.</p>
 */
class AttachManager
extends FieldManager {

    /**
     * Resolves the class literal once and caches it in a static field, so later calls reuse it.
     */
    private static Localizer _loc =
        Localizer.forPackage(AttachManager.attachManagerClass == null ? (AttachManager.attachManagerClass = classForName("kodo.runtime.AttachManager")) : AttachManager.attachManagerClass);

    private final PersistenceManagerImpl _pm;
    private final ProxyManager _proxy;

    /**
     * Detached-id to persistent-instance map for one attach call, so an object reached twice in a
     * graph attaches once.
     */
    private final Map _oidmap = new HashMap(); // oid -> pc
    /**
     * Single-slot buffer. sm.provideField makes the detached instance call a store method here,
     * and the matching fetch method reads the value back. Only one field is held at a time.
     */
    private long _long = 0;
    private double _double = 0D;
    private Object _object = null;

	public AttachManager(PersistenceManagerImpl pm) {
		_pm = pm;
        _proxy = pm.getConfiguration().getProxyManagerInstance();
    }

	/**
     * Attach a single instance.
     */
    public Object attach(Object pc) {
		if (pc == null)
			return null;

		try {
			return attach((PersistenceCapable) pc, null, null);
		} finally {
			// Cleared even on failure so instances from one call are never returned by a later
			// call.
			_oidmap.clear();
		}
    }

	/**
     * Attach the given instances, returning the corresponding persistent
     * instances for the detached instances given.
     */
    public Collection attachAll(Collection instances) {
		if (instances == null)
			return null;

		// first collect all ids to attach
		Object[] ids = getDetachedIds(instances);

		// load all instances at once; missing ones fail verification
		try {
			// Loads every detached id in one request before any field is copied. A missing row
			// surfaces here rather than midway through attaching.
			if (ids != null && ids.length > 0)
				_pm.getObjectsById(ids, false);
		} catch (JDOObjectNotFoundException onfe) {
			// Missing rows are reported as optimistic failures, since the detached copy refers to
			// a deleted object.
			throw getOptimisticVerificationException(onfe);
		}

		// now for each instance...
		Collection attached = new ArrayList(instances.size());
		// Collects the failure raised by the attach loop. The exception type decides whether an
		// optimistic or a fatal error is thrown below.
		Collection exceps = null;
		boolean opt = false;
		try {
			for (Iterator itr = instances.iterator(); itr.hasNext();)
				attached.add(attach((PersistenceCapable) itr.next(), null,
					null));
		} catch (JDOException jdoe) {
			if (!opt && jdoe instanceof JDOOptimisticVerificationException)
				opt = true;
			if (exceps == null)
				exceps = new LinkedList();
			exceps.add(jdoe);
		} finally {
			_oidmap.clear();
		}

		// throw any exception
		if (exceps != null) {
			Throwable[] t = (Throwable[]) exceps.toArray(new Throwable[exceps
				.size()]);
			String msg = _loc.get("nested-exceps");
			if (opt)
				throw new OptimisticVerificationException(msg, t);
			throw new FatalUserException(msg, t);
		}

		return attached;
    }

	/**
     * Create an opt ver exception from the nested not-found failures
     * of the onfe.
     */
    private OptimisticVerificationException getOptimisticVerificationException
        (JDOObjectNotFoundException onfe) {
        // Only nested not-found errors with a non-null failed object become failures. Others are
        // dropped, and a null array gives an exception with no nested failures.
        Throwable[] nested = ((JDOException) onfe).getNestedExceptions();
        List failures = new ArrayList(nested == null ? 0 : nested.length);
        for (int i = 0; nested != null && i < nested.length; i++) {
            Throwable t = nested[i];
            if (t instanceof ObjectNotFoundException) {
                Object id = ((ObjectNotFoundException) t).getFailedObject();
                if (id != null)
                    failures.add(new OptimisticVerificationException
                        (t.getMessage(), id));
            }
        }
        return new OptimisticVerificationException
            ((Throwable[]) failures.toArray
                (new Throwable[failures.size()]));
    }

	/**
     * Is the field an embedded persistent object?
     */
    private static boolean isEmbedded(FieldMetaData fmd) {
		return fmd != null && fmd.isEmbedded()
			&& fmd.getDeclaredTypeCode() == JDOTypes.TYPE_FCO;
    }

	/**
     * Attach the fields in the detached object.
     */
    private PersistenceCapable attach(PersistenceCapable pc,
        FieldMetaData owningField, PersistenceCapable into) {
		if (pc == null)
			return null;

		// get detached state
		Object[] state =
            (Object[]) KodoHelper.getDetachedState(pc);

		// state[1] marks which field indexes were loaded when detached, and state[0] holds the
		// version. With no state, every field is attached.
		BitSet fields = (state == null) ? null : (BitSet) state[1];

		// if the instance has no detached state, create a new persistent
		// instance for it. If no existing instance was passed in, look up
		// the persistent instance by the detached id. If we encounter the
		// object again later for this session, the same persistent instance
		// must be used, so we keep track of all instances encountered by id.
		Object id;
		// With no detached state a new instance is made. An embedded value is copied into the
		// embedded instance passed in, under that instance's id.
		if (state == null) {
			if (isEmbedded(owningField))
				id = _pm.getObjectId(into);
			else {
				into = pc.jdoNewInstance(null);
				_pm.makePersistent(into);
				id = _pm.getObjectId(into);
			}
		} else if (into == null && !isEmbedded(owningField)) {
			// The detached id may be null if the detached state holds none.
			id = getDetachedObjectId(pc);
			try {
				into = (PersistenceCapable) _pm.getObjectById(id, false);
			} catch (ObjectNotFoundException nsoe) {
				throw new OptimisticVerificationException(_loc.get(
					"attach-deleted", pc.getClass(), id), nsoe);
			}
		}
		// if we were explicitly passed an "into" object, use the object id
		// of that instance for the caching logic below
		else {
			// An explicit target may lack an id only when it is embedded.
			id = _pm.getObjectId(into);
			if (id == null && !isEmbedded(owningField))
				throw new ObjectNotFoundException(into);
			// if we did get an existing "into", make sure its id matches the
			// detached one.
			if (pc != null && !isEmbedded(owningField)) {
				// A detached object whose id differs from the supplied target is a fatal error,
				// not a silent overwrite.
				Object detachedId = getDetachedObjectId(pc);
				if (detachedId != null && id != null
					&& !detachedId.equals(id))
					throw new FatalInternalException(detachedId + "!=" + id);
			}
        }

		// The entry is stored before the fields are attached. A cycle back to this object then
		// returns the target instead of recursing forever.
		if (_oidmap.containsKey(id))
			return (PersistenceCapable) _oidmap.get(id);
		assertNotManaged(pc);
		_oidmap.put(id, into);

		// A null state manager means the target is no longer managed by this persistence manager.
		StateManagerImpl sm = (StateManagerImpl) _pm.getState(id);
        if(sm == null) {
            throw new ObjectNotFoundException(id);
        }

		ClassMetaData meta = sm.getMetaData();
		FieldMetaData[] fmds = meta.getFields();
        // temporarily give the detached instance the state manager so its
        // fields can be provided to this field manager
        pc.jdoReplaceStateManager(sm);
        // The detached instance borrows the target's state manager only for this loop. The finally
        // block always restores null, even when a field fails.
        try {
            for (int i = 0; i < fmds.length; i++)
				if (fields == null || fields.get(i))
					attachField(pc, sm, fmds[i]);
		} finally {
            pc.jdoReplaceStateManager(null);
        }

		// update the persistent instance's version from the detached state
		if (state != null && !isEmbedded(owningField)) {
			StoreManager store = _pm.getStoreManager(false);
			Object version = store.attachVersion(sm, (Serializable) state[0]);
			// VERSION_LATER only adopts the detached version. VERSION_EARLIER and VERSION_DIFFERENT
			// adopt it and then fail, so the instance carries the detached version when the
			// exception propagates. Any other result leaves the version unchanged.
			switch (store.compareVersion(sm, version, sm.getVersion())) {
				case StoreManager.VERSION_LATER:
					sm.setVersion(version);
					break;
				case StoreManager.VERSION_EARLIER:
				case StoreManager.VERSION_DIFFERENT:
					sm.setVersion(version);
					throw new OptimisticVerificationException(sm
						.getPersistenceCapable());
				default: // ignore
			}
        }

        return into;
    }

	/**
     * Throw exception if the given instance is managed.
     */
    private void assertNotManaged(Object pc) {
		// Attaching an instance that already has a persistence manager is a user error.
		if (JDOHelper.getPersistenceManager(pc) != null)
            throw new UserException(
                _loc.get("is-managed", pc.getClass().getName(),
                    JDOHelper.getObjectId(pc)), pc);
    }

	/**
     * Attach the external field from the detached object to the
     * state manager. This function assumes that the sm is set up
     * and ready for changes.
     */
    private void attachField(PersistenceCapable pc, StateManagerImpl sm,
        FieldMetaData fmd) {
        PersistenceCapable into = sm.getPersistenceCapable();
		int i = fmd.getIndex();
        // After this call, the matching fetch method below returns the detached value. Each case
        // reads it into a local before any recursive attach can overwrite the slot.
        sm.provideField(pc, this, i);
		switch (fmd.getDeclaredTypeCode()) {
            case JDOTypes.TYPE_BOOLEAN: {
                sm.setBooleanField(into, i, sm.fetchBooleanField(i),
					fetchBooleanField(i));
                break;
            }
            case JDOTypes.TYPE_BYTE: {
                sm.setByteField(into, i, sm.fetchByteField(i),
					fetchByteField(i));
                break;
            }
            case JDOTypes.TYPE_CHAR: {
                sm.setCharField(into, i, sm.fetchCharField(i),
					fetchCharField(i));
                break;
            }
            case JDOTypes.TYPE_DOUBLE: {
                sm.setDoubleField(into, i, sm.fetchDoubleField(i),
					fetchDoubleField(i));
                break;
            }
            case JDOTypes.TYPE_FLOAT: {
                sm.setFloatField(into, i, sm.fetchFloatField(i),
					fetchFloatField(i));
                break;
            }
            case JDOTypes.TYPE_INT: {
                sm.setIntField(into, i, sm.fetchIntField(i), fetchIntField(i));
                break;
            }
            case JDOTypes.TYPE_LONG: {
                sm.setLongField(into, i, sm.fetchLongField(i),
					fetchLongField(i));
                break;
            }
            // other object-valued types are copied as-is
            case JDOTypes.TYPE_NUMBER:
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
            case JDOTypes.TYPE_LOCALE: {
                sm.setObjectField(into, i, sm.fetchObjectField(i),
					fetchObjectField(i));
                break;
            }
            case JDOTypes.TYPE_SHORT: {
                sm.setShortField(into, i, sm.fetchShortField(i),
					fetchShortField(i));
                break;
            }
            case JDOTypes.TYPE_STRING: {
                sm.setStringField(into, i, sm.fetchStringField(i),
					fetchStringField(i));
                break;
            }
            // treat arrays, collections, and maps specially so that we replace
            // or copy their elements rather than swapping the whole value
            case JDOTypes.TYPE_ARRAY: {
                // Both values are read before replaceArray, which may attach elements and so reuse
                // the buffer.
                Object toa = sm.fetchObjectField(i);
                Object frma = fetchObjectField(i);
                // Null and empty count as the same, so a null-to-empty change writes nothing.
                if ((toa == null || Array.getLength(toa) == 0)
                    && (frma == null || Array.getLength(frma) == 0))
                    break;
                // A null detached array clears the persistent field.
                if (frma == null)
                    sm.setObjectField(into, i, toa, null);
                else
                    sm.setObjectField(into, i, toa, replaceArray(frma, toa,
						fmd));
                break;
            }
            case JDOTypes.TYPE_COLLECTION: {
				Collection toc = (Collection) sm.fetchObjectField(i);
				Collection frmc = (Collection) fetchObjectField(i);
                if ((toc == null || toc.isEmpty())
                    && (frmc == null || frmc.isEmpty()))
                    break;
                if (frmc == null)
                    sm.setObjectField(into, i, toc, null);
                else if (toc == null)
                    sm.setObjectField(into, i, toc, attachCollection(frmc, 
						fmd));
                else
                    replaceCollection(frmc, toc, fmd);
                break;
            }
            case JDOTypes.TYPE_MAP: {
				Map tom = (Map) sm.fetchObjectField(i);
				Map frmm = (Map) fetchObjectField(i);
                if ((tom == null || tom.isEmpty())
                    && (frmm == null || frmm.isEmpty()))
                    break;
                if (frmm == null)
                    sm.setObjectField(into, i, tom, null);
                else if (tom == null)
                    sm.setObjectField(into, i, tom, attachMap(frmm, fmd));
                else
                    replaceMap(frmm, tom, fmd);
                break;
            }
            // persistent object references
            case JDOTypes.TYPE_FCO:
			case JDOTypes.TYPE_PC_OBJECT: {
				Object frompc = fetchObjectField(i);
                Object topc = sm.fetchObjectField(i);
                // A persistent reference that no longer points at the same id gets a fresh lookup.
                // This keeps the detached fields from being copied onto the previously referenced
                // instance.
                if (topc == null && frompc == null)
                    break;
				// if the detached reference points to a different object,
				// don't attach into the currently referenced instance
				if (!isEmbedded(fmd) && topc != null &&
                    frompc != null && frompc instanceof PersistenceCapable)
					if (!JDOHelper.getObjectId(topc).equals
                        (getDetachedObjectId ((PersistenceCapable) frompc)))
						topc = null;
                // an embedded value needs an embedded instance of this field to attach into
                if (isEmbedded(fmd) && _pm.getObjectId(topc) == null)
                    topc = _pm.makeEmbedded(null, sm, i).getPersistenceCapable();
                // attach and set on the managed instance
				Object attached = attach((PersistenceCapable) frompc, fmd,
					(PersistenceCapable) topc);
                // topc is passed as the old value, which is null when the reference was
                // retargeted.
                sm.setObjectField(into, i, topc, attached);
                break;
            }
            default:
                // Any type code not listed above is a fatal error.
                throw new FatalInternalException(_loc.get("invalid-attach-field", fmd, fmd.getDeclaredTypeCode() + ""));
        }
    }

	/**
	 * Returns the existing array when the length and every element match, and a new array
	 * otherwise. Persistent elements match only by identity.
	 */
	private Object replaceArray(Object from, Object into, FieldMetaData fmd) {
		boolean pc = fmd.getDeclaredElementTypeCode() == JDOTypes.TYPE_FCO
			|| fmd.getDeclaredElementTypeCode() == JDOTypes.TYPE_PC_OBJECT;
        // change existing values
        int len = Array.getLength(from);
        // Once diff is true the short-circuit below never indexes into. For example, from length 3
        // with into length 2 starts with diff true, so into[2] is never read.
        boolean diff = into == null || len != Array.getLength(into);
        Object changed = Array.newInstance(fmd.getDeclaredElementType(), len);
        for (int i = 0; i < len; i++) {
            Object ob = Array.get(from, i);
			if (pc)
				ob = attach((PersistenceCapable) ob, fmd, null);
			diff = diff || !equals(ob, Array.get(into, i), pc);
            Array.set(changed, i, ob);
        }

		// if the into array doesn't have the same values, use our new array
		return (diff) ? changed : into;
    }

	/**
	 * Edits the managed collection in place: remove missing elements, add new ones, then reorder
	 * lists.
	 */
	private void replaceCollection(Collection from, Collection into,
		FieldMetaData fmd) {
        // an empty detached collection empties the persistent one
        if (from.size() == 0) {
            if (into.size() > 0)
                into.clear();
            return;
        }

		// Persistent elements are replaced by their attached instances first, so retainAll and
		// contains compare managed objects.
		boolean pc = fmd.getDeclaredElementTypeCode() == JDOTypes.TYPE_FCO
			|| fmd.getDeclaredElementTypeCode() == JDOTypes.TYPE_PC_OBJECT;
		if (pc)
			from = attachCollection(from, fmd);
        into.retainAll(from);

        // add new values
        if (from.size() != into.size()) {
            // Equal sizes after retainAll skip the add pass. Null elements are added without a
            // contains check.
            for (Iterator i = from.iterator(); i.hasNext();) {
                Object ob = i.next();
				if (ob == null || !into.contains(ob))
					into.add(ob);
            }
        }

        // maintain order for lists
        if ((listClass == null ? (listClass = classForName("java.util.List")) : listClass)
			.isAssignableFrom(fmd.getDeclaredType())) {
			// Swap pass. For each position whose element differs, the matching element is found
			// further on and swapped in. For example, from [a,b,c] and into [b,c,a]: i=0 swaps
			// with j=2 to give [a,c,b], then i=1 gives [a,b,c].
			List fromList = (List) from;
            List intoList = (List) into;
            for (int i = 0; i < fromList.size(); i++) {
                Object item = fromList.get(i);
				if (!equals(item, intoList.get(i), pc)) {
                    int j = i + 1;
                    for (; j < intoList.size(); j++)
                        if (equals(item, intoList.get(j), pc))
                            break;
                    Object same = intoList.get(j);
                    Object shuffle = intoList.get(i);
                    intoList.set(i, same);
                    intoList.set(j, shuffle);
                }
            }
		}
    }

	/**
	 * Copying through the proxy manager keeps the field's collection type. A null copy means the
	 * type cannot be copied.
	 */
	private Collection attachCollection(Collection orig, FieldMetaData fmd) {
		// copy the collection via the proxy manager
		Collection coll = _proxy.copyCollection(orig);
        if (coll == null)
            throw new FatalUserException(_loc.get("not-copyable", fmd));
        if (fmd.getDeclaredElementTypeCode() != JDOTypes.TYPE_FCO
            && fmd.getDeclaredElementTypeCode() != JDOTypes.TYPE_PC_OBJECT)
            return coll;

		// if the elements need to be replaced, do it now
		coll.clear();
		// Refilled in the detached iteration order with attached elements.
		for (Iterator itr = orig.iterator(); itr.hasNext();)
			coll.add(attach((PersistenceCapable) itr.next(), fmd, null));
        return coll;
    }

	/**
	 * Adds or replaces changed entries, then removes keys absent from the detached map. Values are
	 * compared by identity when persistent.
	 */
	private void replaceMap(Map from, Map to, FieldMetaData fmd) {
        // an empty detached map empties the persistent one
        if (from.size() == 0) {
            if (to.size() > 0)
                to.clear();
            return;
        }

		boolean keyPC = fmd.getDeclaredKeyTypeCode() == JDOTypes.TYPE_FCO
			|| fmd.getDeclaredKeyTypeCode() == JDOTypes.TYPE_PC_OBJECT;
		boolean valPC = fmd.getDeclaredElementTypeCode() == JDOTypes.TYPE_FCO
			|| fmd.getDeclaredElementTypeCode() == JDOTypes.TYPE_PC_OBJECT;
		if (keyPC || valPC)
			from = attachMap(from, fmd);
        // add/replace new values
        Map.Entry entry;
        for (Iterator i = from.entrySet().iterator(); i.hasNext();) {
            entry = (Map.Entry) i.next();
			if (!to.containsKey(entry.getKey())
				|| !equals(to.get(entry.getKey()), entry.getValue(), valPC))
                to.put(entry.getKey(), entry.getValue());
        }

        // remove extra values
        if (to.size() != from.size()) {
            // Skipped when sizes already agree, since every detached key is present after the put
            // pass.
            for (Iterator i = to.keySet().iterator(); i.hasNext();) {
                if (!from.containsKey(i.next()))
                    i.remove();
            }
        }
    }

	/**
	 * Copying through the proxy manager keeps the map type. A null copy means it cannot be copied.
	 */
	private Map attachMap(Map orig, FieldMetaData fmd) {
		// copy the map via the proxy manager
		Map map = _proxy.copyMap(orig);
        if (map == null)
            throw new FatalUserException(_loc.get("not-copyable", fmd));

		boolean keyPC = fmd.getDeclaredKeyTypeCode() == JDOTypes.TYPE_FCO
			|| fmd.getDeclaredKeyTypeCode() == JDOTypes.TYPE_PC_OBJECT;
		boolean valPC = fmd.getDeclaredElementTypeCode() == JDOTypes.TYPE_FCO
			|| fmd.getDeclaredElementTypeCode() == JDOTypes.TYPE_PC_OBJECT;
		if (!keyPC && !valPC)
			return map;

		// if the elements need to be replaced, do it now
		Map.Entry entry;
		Object key, val;

		// always need to replace and preserve order for pc keys
		if (keyPC) {
			// Persistent keys change identity when attached, so the map is rebuilt from the
			// original entries instead of being edited in place.
			map.clear();
			for (Iterator itr = orig.entrySet().iterator(); itr.hasNext();) {
				entry = (Map.Entry) itr.next();
				key = attach((PersistenceCapable) entry.getKey(), fmd, null);
				val = entry.getValue();
				if (valPC)
					val = attach((PersistenceCapable) val, fmd, null);
				map.put(key, val);
			}
            return map;
        }

		// the keys are fine; we just need to attach the pc values
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            // Only values change here, so the copy is updated in place through setValue.
            entry = (Map.Entry) itr.next();
			val = attach((PersistenceCapable) entry.getValue(), fmd, null);
            entry.setValue(val);
        }
        return map;
    }

	/**
	 * For persistent objects (fco true) only identity counts. Other values fall back to equals,
	 * and a single null never matches.
	 */
	private static boolean equals(Object a, Object b, boolean fco) {
		// need this condition since first-class objects use identity
		if (a == b)
			return true;
		return (!fco && a != null && b != null) ? a.equals(b) : false;
    }

	/**
     * Get the ids of the detached instances in the given collection.
     */
    private Object[] getDetachedIds(Collection instances) {
		// The set drops duplicate ids, so each object is loaded once. Instances with no detached
		// id are skipped.
		Set ids = new HashSet();
        Object next;
        Object id;
		for (Iterator i = instances.iterator(); i.hasNext();) {
            next = i.next();
			id = getDetachedObjectId((PersistenceCapable) next);
            if (id != null)
                ids.add(id);
        }
        return ids.toArray();
    }

	/**
     * Get the obj. id of the detached object.
     */
    private Object getDetachedObjectId(PersistenceCapable pc) {
        if (pc == null)
			return null;
        ClassMetaData meta = _pm.getConfiguration().getMetaDataRepository().
			getMetaData(pc.getClass(), _pm.getClassLoader(), true);
        switch (meta.getIdentityType()) {
            case ClassMetaData.ID_DATASTORE:
            {
                // id stored as a string in the detached state
                String idstr = KodoHelper.getDetachedObjectId(pc); 
                if (idstr == null)
                    return null;
                return _pm.newObjectIdInstance(pc.getClass(), idstr);
            }
            case ClassMetaData.ID_APPLICATION:
            {
                // id built from the instance's key fields
                Object id = pc.jdoNewObjectIdInstance();
                pc.jdoCopyKeyFieldsToObjectId(id);
                return id;
            }
            // Any other identity type cannot be attached.
            default:
                throw new UnsupportedOptionException();
        }
    }

	/**
	 * Booleans travel through the long slot as 1 or 0.
	 */
	public boolean fetchBooleanField(int field) {
		return _long == 1L;
    }

	public byte fetchByteField(int field) {
		return (byte) _long;
    }

	/**
	 * Chars are widened unsigned into the long slot, so the cast back restores them exactly.
	 */
	public char fetchCharField(int field) {
		return (char) _long;
    }

	public double fetchDoubleField(int field) {
		return _double;
    }

	/**
	 * Floats are widened to double on store, so narrowing back is exact.
	 */
	public float fetchFloatField(int field) {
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
		_long = (curVal) ? 1L : 0L;
    }

	public void storeByteField(int field, byte curVal) {
		_long = (long) curVal;
    }

	public void storeCharField(int field, char curVal) {
		_long = (long) curVal;
    }

	public void storeDoubleField(int field, double curVal) {
		_double = curVal;
    }

	public void storeFloatField(int field, float curVal) {
		_double = (double) curVal;
    }

	public void storeIntField(int field, int curVal) {
		_long = (long) curVal;
    }

	public void storeLongField(int field, long curVal) {
		_long = curVal;
    }

	public void storeObjectField(int field, Object curVal) {
		_object = curVal;
    }

	public void storeShortField(int field, short curVal) {
		_long = (long) curVal;
    }

	public void storeStringField(int field, String curVal) {
		_object = curVal;
    }

    static Class attachManagerClass;
    static Class listClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
