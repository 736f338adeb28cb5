/*
 * Serves persistence managers from a Store shared by the factory, which maps each class's object
 * ids to PCData. Within a datastore transaction, flush only records the touched state managers.
 * commit sorts them by JDO state into new, dirty and deleted sets and passes those to Store.flush,
 * while rollback discards them. Loading reads PCData from the store map, and versions are not
 * tracked, so version checks report no difference. Datastore ids are Id objects typed by the
 * least-derived persistent class, numbered by the configured sequence factory.
 */
package kodo.flatfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.jdo.JDOException;
import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.query.JDOQLQuery;
import kodo.query.KodoQuery;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.JDOState;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.runtime.PCData;
import kodo.runtime.SequenceGenerator;
import kodo.runtime.StoreManager;
import kodo.util.FatalInternalException;
import kodo.util.Id;
import kodo.util.ImplHelper;

/**
 *  StoreManager implementation brokering between PersistenceManagers
 *  and the underlying flat-file data stores.
 *
 *  <p>Once the {@link #commit} method has returned successfully, the in-memory
 *  data will be written to the appropriate files. If there is an error at any
 *  point along the way, the data in these files should be considered corrupt.</p>
 *
 */
public class FlatFileStoreManager
    implements StoreManager
{
    private KodoPersistenceManager _pm;
    private Store _store;
    /**
     * State managers flushed since begin; null outside a transaction.
     */
    private Set _touchedStates;
    private boolean _active;
    /**
     * Lock flag from begin, reported by isLocking.
     */
    private boolean _lock;

    protected FlatFileStoreManager(Store store)
    {
        _store = store;
    }

    public void setPersistenceManager(KodoPersistenceManager pm)
    {
        _pm = pm;
    }

    public void beginOptimistic()
    {
        throw new FatalInternalException();
    }

    public void begin(boolean lock)
    {
        _active = true;
        _lock = lock;
        // A fresh set per transaction, so states from an earlier transaction are not committed
        // again.
        _touchedStates = new HashSet();
    }

    public void commit()
    {
        try {
            // Sized to the touched set, since each state lands in at most one of the three sets.
            Collection adds = new HashSet(_touchedStates.size());
            Collection updates = new HashSet(_touchedStates.size());
            Collection deletes = new HashSet(_touchedStates.size());

            Iterator iter = _touchedStates.iterator();
            while (iter.hasNext()) {
                KodoStateManager sm = (KodoStateManager) iter.next();

                JDOState state = sm.getJDOState();
                // States other than new, dirty or deleted, such as clean or hollow, are skipped,
                // so Store.flush receives only changes.
                if (state == JDOState.PNEW) {
                    adds.add(sm);
                } else if (state == JDOState.PDIRTY) {
                    updates.add(sm);
                } else if (state == JDOState.PDELETED
                    || state == JDOState.PDELETEDFLUSHED) {
                    deletes.add(sm);
                }
            }

            _store.flush(adds, updates, deletes);
        } catch (Exception e) {
            rollback();
            if (!(e instanceof JDOException))
                throw Exceptions.handle(e, true);
            throw (JDOException) e;
        } finally {
            _touchedStates = null;
            _active = false;
        }
    }

    public void rollback()
    {
        _touchedStates = null;
        _active = false;
    }

    public boolean isActive()
    {
        return _active;
    }

    public boolean isLocking()
    {
        return _lock;
    }

    public Object getConnection()
    {
        // There is no connection object for the in-memory store, while hasConnection reports one
        // as present.
        return null;
    }

    public boolean hasConnection()
    {
        return true;
    }

    public void closeConnection(Object conn)
    {
    }

    public boolean exists(KodoStateManager sm, Object connection)
    {
        // An object exists when its id is a key in its class's map in the store.
        return _store.getMap(sm.getMetaData()).containsKey(sm.getObjectId(false,
            false));
    }

    //////////////////////
    // Version Handling //
    //////////////////////

    public boolean synchVersion(KodoStateManager sm, Object connection)
    {
        // Versions are not tracked: synchVersion reports success, detach and attach give null, and
        // compareVersion reports VERSION_SAME.
        return true;
    }

    public Serializable detachVersion(KodoStateManager state)
    {
        return null;
    }

    public Object attachVersion(KodoStateManager state, Serializable version)
    {
        return null;
    }

    public int compareVersion(KodoStateManager state, Object v1, Object v2)
    {
        return VERSION_SAME;
    }

    ////////////////
    // Data Input //
    ////////////////

    public boolean initialize(KodoStateManager sm, JDOState state,
        FetchConfiguration fetch, Object connection)
    {
        // The instance is created from the stored data's type, which may be a subclass of the
        // requested metadata, before its fields are loaded per the fetch configuration.
        if (exists(sm, null)) {
            Object oid = sm.getObjectId(false, false);
            PCData data = (PCData) _store.getMap(sm.getMetaData()).get(oid);
            sm.initialize(ImplHelper.getJDOHelper().newInstance(data
                .getType(), sm, oid), state);
            data.load(sm, fetch, null);
            return true;
        }
        return false;
    }

    public boolean load(KodoStateManager sm, Collection fields,
        FetchConfiguration fetch, Object connection)
    {
        if (!exists(sm, null))
            return false;

        Object oid = sm.getObjectId(false, false);
        PCData data = (PCData) _store.getMap(sm.getMetaData()).get(oid);
        // Only the requested fields are copied from the stored data into the state manager.
        data.load(sm, fields, fetch, null);
        return true;
    }

    public Collection loadAll(Collection sms, JDOState state, int load,
        FetchConfiguration fetch, Object connection)
    {
        Collection failed = null;
        Iterator itr = sms.iterator();
        while (itr.hasNext()) {
            KodoStateManager sm = (KodoStateManager) itr.next();
            // With no instance yet, the object must be created; hollow objects or a load mode other
            // than FORCE_LOAD_NONE need fields loaded; otherwise only existence is checked.
            if (sm.getPersistenceCapable() == null) {
                if (!initialize(sm, state, fetch, connection))
                    failed = addFailedObjectId(sm, failed);
            } else if (load != FORCE_LOAD_NONE || sm.getJDOState() == JDOState.HOLLOW) {
                if (!load(sm, sm.getUnloadedFields(fetch), fetch, connection))
                    failed = addFailedObjectId(sm, failed);
            } else {
                if (!exists(sm, connection))
                    failed = addFailedObjectId(sm, failed);
            }
        }
        // Returns the ids of objects not found in the store, or an empty list when all were found.
        return (failed == null) ? Collections.EMPTY_LIST : failed;
    }

    private Collection addFailedObjectId(KodoStateManager sm, Collection failed)
    {
        if (failed == null)
            failed = new ArrayList();
        failed.add(sm.getObjectId(false, true));
        return failed;
    }

    public void changeJDOState(KodoStateManager sm, JDOState fromState,
        JDOState toState)
    {
    }

    ////////////////
    // Data Store //
    ////////////////

    public Collection flush(Collection states)
    {
        // Nothing is written here; commit sorts these states and passes them to Store.flush.
        _touchedStates.addAll(states);

        // This store manager does not support optimistic txns, so since we
        // flush nothing in a datastore transaction, we can return an empty
        // set here.
        return Collections.EMPTY_SET;
    }

    //////////////
    // Identity //
    //////////////

    /**
     * Returns the persistence-capable class of a datastore {@link Id} oid,
     * or null for any other oid.
     */
    public Class getPersistenceCapableClass(Object oid)
    {
        if (oid instanceof Id)
            return ((Id) oid).type;
        else
            return null;
    }

    public Class getDataStoreIdClass(ClassMetaData meta)
    {
        // The Id class is resolved once and cached in the static idClass.
        return (idClass == null) ? (idClass =
            classForName("kodo.util.Id")) : idClass;
    }

    public Object copyDataStoreId(Object oid, ClassMetaData meta)
    {
        Id id = (Id) oid;
        return new Id(id.id, id.type);
    }

    public Object newDataStoreId(PersistenceCapable pc, ClassMetaData meta)
    {
        // The number comes from the sequence factory for the class's hierarchy; a failure becomes
        // a fatal JDO exception.
        SequenceFactory seq = getConfiguration()
                                   .getSequenceFactoryInstance(meta);
        long id = 0;
        try {
            id = seq.getNext(meta);
        } catch (Exception e) {
            throw Exceptions.handle(e, true);
        }
        // The Id is typed with the root class, so all classes in a hierarchy share one id space,
        // in step with the per-root sequence factory.
        while (meta.getPCSuperclass() != null)
            meta = meta.getPCSuperclassMetaData();
        return new Id(id, meta.getDescribedType());
    }

    public Object newDataStoreId(String name, ClassMetaData meta)
    {
        // String ids get the same root-class typing as numeric ones.
        while (meta.getPCSuperclass() != null)
            meta = meta.getPCSuperclassMetaData();
        return new Id(name, meta.getDescribedType());
    }

    public SequenceGenerator getSequenceGenerator(Class forClass)
    {
        // Returns null; datastore ids come from newDataStoreId and the sequence factory.
        return null;
    }

    ///////////////
    // Instances //
    ///////////////

    public KodoExtent newExtent(Class cls, boolean subclasses)
    {
        return new FlatFileExtent(_pm, cls, subclasses, this);
    }

    public KodoQuery newQuery(String language, Object template)
    {
        // The language argument is ignored; every query is a JDOQL query on this manager.
        return new JDOQLQuery(_pm, template);
    }

    //////////////
    // Cleanup //
    //////////////

    public void close()
    {
    }

    //////////
    // Util //
    //////////

    protected FlatFileConfiguration getConfiguration()
    {
        // Requires the persistence manager's configuration to be a FlatFileConfiguration.
        return (FlatFileConfiguration) _pm.getConfiguration();
    }

    protected KodoPersistenceManager getPersistenceManager()
    {
        return _pm;
    }

    protected Store getStore()
    {
        return _store;
    }

    static Class idClass;
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
