package kodo.flatfile;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kodo.meta.ClassMetaData;
import kodo.runtime.KodoStateManager;
import kodo.runtime.PCData;
import kodo.runtime.PCDataImpl;
import kodo.util.FatalDataStoreException;

import serp.util.Localizer;

/**
 * A flat-file data store that stores data in memory until a flush is
 * requested, and then performs a read-modify-write on the underlying
 * data file.
 */
class Store {

    /**
     * The class is resolved by name through loadClass and cached in storeClass, so the lookup runs
     * only on first use.
     */
    private static Localizer _loc = Localizer.forPackage
        ((Store.storeClass == null) ? (storeClass = loadClass("kodo.flatfile.Store"))
            : Store.storeClass);

    /**
     * Keyed by least-derived metadata; each value maps object id to PCData for that class and all
     * its persistence-capable subclasses.
     */
    private Map _metaOidMaps = new HashMap();
    private FlatFilePersistenceManagerFactory _factory;

    Store(FlatFilePersistenceManagerFactory factory) {
        _factory = factory;
    }

    /**
     * Return true if the given metadata is loaded into this store.
     */
    public boolean isLoaded(ClassMetaData meta) {
        // Normalized first because only root metadata is ever used as a key, so a subclass is
        // loaded exactly when its root is.
        meta = getLeastDerivedMetaData(meta);
        return _metaOidMaps.containsKey(meta);
    }

    /**
     * Return a map of oids to PCData objects for the given class metadata.
     * Note that all superclass metadata are normalized so that if A is
     * a class and B extends A and is also persistence-capable, if
     * B's metadata is passed in, the system will act as if A's metadata was
     * passed in. This reduces the number of oid maps by having a single map
     * for A for both A and B objects.
     */
    public synchronized Map getMap(ClassMetaData meta) {
        meta = getLeastDerivedMetaData(meta);
        // Once loaded, the file is never read again; later calls return the same map instance,
        // which flush then edits in place.
        if (isLoaded(meta))
            return (Map) _metaOidMaps.get(meta);

        // make sure that we cache the hashmap so any subsequent calls get
        // the same thing
        Collection c = _factory.getFileHandler(meta).load(meta);
        // If the file yields two records with the same object id, the later one replaces the
        // earlier.
        Map m = new HashMap(c.size());
        for (Iterator iter = c.iterator(); iter.hasNext();) {
            PCData data = (PCData) iter.next();
            m.put(data.getObjectId(), data);
        }
        _metaOidMaps.put(meta, m);
        return m;
    }

    /**
     * Flush changes.
     */
    public synchronized void flush(Collection adds, Collection updates,
        Collection deletes) {
        // Grouping uses least-derived metadata so these keys match those in _metaOidMaps.
        Map addMap = toMap(adds);
        Map updateMap = toMap(updates);
        Map deleteMap = toMap(deletes);

        // all metadata involved in updates and deletes should
        // be loaded
        boolean trouble = false;
        ClassMetaData meta = null;
        // Updates and deletes need a loaded class: they change records read from the file.
        for (Iterator iter = updateMap.keySet().iterator();
            !trouble && iter.hasNext();) {
            meta = (ClassMetaData) iter.next();
            trouble = !isLoaded(meta);
        }
        for (Iterator iter = deleteMap.keySet().iterator();
            !trouble && iter.hasNext();) {
            meta = (ClassMetaData) iter.next();
            trouble = !isLoaded(meta);
        }
        // The loops stop at the first unloaded class, so meta names that class in the message.
        if (trouble)
            throw new FatalDataStoreException(_loc.get("meta-not-loaded",
                meta));

        // insert and update new data
        createAndPut(addMap);
        // Runs after adds, so when the same object id appears in both, the update's data is the
        // one kept.
        createAndPut(updateMap);

        // remove deleted data and then write to file
        Map.Entry e;
        // Every loaded class is rewritten, not only those touched by this flush.
        for (Iterator iter = _metaOidMaps.entrySet().iterator();
            iter.hasNext();) {
            e = (Map.Entry) iter.next();
            meta = (ClassMetaData) e.getKey();
            Map m = (Map) e.getValue();
            deletes = (Collection) deleteMap.get(meta);
            if (deletes != null)
                for (Iterator iter2 = deletes.iterator(); iter2.hasNext();)
                    m.remove(((KodoStateManager) iter2.next()).getObjectId
                        (false, false));
            // The whole in-memory map is written; it stays cached as the current state for later
            // reads.
            _factory.getFileHandler(meta).store(meta, m.values());
        }
    }

    /**
     * Organize collection into a map of type metadata to set of
     * appropriate state managers.
     */
    private Map toMap(Collection states) {
        // An empty collection yields an empty map; the sets drop a state manager listed twice.
        Map stateMap = new HashMap();
        KodoStateManager sm;
        ClassMetaData meta;
        Set set;
        for (Iterator iter = states.iterator(); iter.hasNext();) {
            sm = (KodoStateManager) iter.next();
            meta = getLeastDerivedMetaData(sm.getMetaData());
            set = (Set) stateMap.get(meta);
            if (set == null)
                stateMap.put(meta, set = new HashSet());
            set.add(sm);
        }
        return stateMap;
    }

    /**
     * Create new data for each state in the map and insert it.
     */
    private void createAndPut(Map dataMap) {
        Map.Entry e;
        ClassMetaData meta;
        Map oidMap;
        for (Iterator iter = dataMap.entrySet().iterator(); iter.hasNext();) {
            e = (Map.Entry) iter.next();
            meta = (ClassMetaData) e.getKey();
            Set states = (Set) e.getValue();
            // Read from the file first, so that writing the map keeps what the file held.
            oidMap = getMap(meta);

            KodoStateManager sm;
            PCData data;
            for (Iterator iter2 = states.iterator(); iter2.hasNext();) {
                sm = (KodoStateManager) iter2.next();
                // An update stores into the existing record, which keeps the fields not loaded.
                data = (PCData) oidMap.get(sm.getObjectId(false, false));
                // Built with the instance's own metadata rather than the root's, so subclass
                // records keep their type while sharing the root's map.
                if (data == null)
                    data = new PCDataImpl(sm.getObjectId(false, false),
                        sm.getMetaData());
                data.store(sm);
                oidMap.put(data.getObjectId(), data);
            }
        }
    }

    /**
     * Return the metadata for the least-derived persistence-capable superclass
     * of the given metadata.
     */
    protected ClassMetaData getLeastDerivedMetaData(ClassMetaData meta) {
        // For B extending persistence-capable A, this returns A's metadata; a class with no such
        // superclass returns itself.
        while (meta.getPCSuperclass() != null)
            meta = meta.getPCSuperclassMetaData();
        return meta;
    }

    /**
     * Utility method for loading class.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            // Rethrown as an error so callers need not handle a checked exception.
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static Class storeClass;
}
