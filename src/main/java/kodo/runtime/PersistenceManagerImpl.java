/*
 * Implements the persistence manager, its single Transaction object and the JTA Synchronization in
 * one class. Managed instances are tracked in _cache, which maps oid to state manager, and in
 * _transactional, the set of state managers in a transactional state; stateChanged keeps both in
 * step on each transition and reports it to the store. Lifecycle calls find an instance's state
 * manager and delegate to it, while lookups create state managers and let the store initialize
 * them. A local commit runs beforeCompletion (events, preflush, store flush and commit), then
 * afterCompletion (events, then each instance's commit or rollback transition); under JTA the
 * transaction manager drives completion instead. Locking happens only when multithreaded.
 */
package kodo.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.TransactionManager;

import kodo.conf.JDOConfiguration;
import kodo.ee.ManagedRuntime;
import kodo.event.TransactionEvent;
import kodo.event.TransactionEventManager;
import kodo.event.TransactionListener;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.util.FatalException;
import kodo.util.ImplHelper;
import kodo.util.ObjectNotFoundException;
import kodo.util.OptimisticVerificationException;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;
import serp.util.ThreadLock;

/**
 * The persistence manager, which is also its own transaction and the
 * JTA synchronization of managed transactions.
 */
public class PersistenceManagerImpl
    implements KodoPersistenceManager, Transaction, Synchronization
{
    private static final Localizer _loc = Localizer.forPackage
        (PersistenceManagerImpl.class);

    /**
     * Query language handed to the store by the newQuery overloads that name none.
     */
    private static final String JDOQL = "javax.jdo.query.JDOQL";

    private PersistenceManagerFactoryImpl _factory;
    private JDOConfiguration _conf;
    private StoreManager _store;
    private String _user;
    private String _pass;
    private boolean _managed;
    private int _connRetainMode;
    private ClassLoader _loader;
    private FetchConfiguration _fetch;
    private TransactionEventManager _events;
    /**
     * Acquired and released only while _multithreaded is true; see lock and unlock.
     */
    private final ThreadLock _lock = new ThreadLock ();

    // oid -> state manager of every managed instance
    private final Map _cache = new HashMap ();
    // state managers of the transactional instances
    private final Set _transactional = new LinkedHashSet ();

    private boolean _optimistic;
    private boolean _retainValues;
    private boolean _restoreValues;
    private boolean _ntRead;
    private boolean _ntWrite;
    private boolean _ignoreCache;
    private boolean _multithreaded;
    /**
     * True from beginInternal until afterCompletion. close, commit, rollback, flush, setOptimistic
     * and setRestoreValues all check it.
     */
    private boolean _active;
    private boolean _closed;
    /**
     * Set by close while a managed transaction is active; afterCompletion then completes the
     * close.
     */
    private boolean _closePending;
    /**
     * Optional user synchronization, called from inside beforeCompletion and afterCompletion.
     */
    private Synchronization _sync;
    private Object _userObject;

    /**
     * Instances come from the configuration's plugin; see {@link #initialize}.
     */
    public PersistenceManagerImpl ()
    {
    }

    /**
     * Set up this manager; the transaction flags default to the
     * configuration's for the options the factory supports.
     */
    public void initialize (PersistenceManagerFactoryImpl factory,
        StoreManager store, String user, String pw, boolean managed,
        int connRetainMode)
    {
        _factory = factory;
        _conf = factory.getConfiguration ();
        _store = store;
        _user = user;
        _pass = pw;
        _managed = managed;
        _connRetainMode = connRetainMode;
        // Uses the thread's context loader, falling back to the loader of this class when the
        // thread has none.
        _loader = Thread.currentThread ().getContextClassLoader ();
        if (_loader == null)
            _loader = getClass ().getClassLoader ();
        _fetch = _conf.newFetchConfigurationInstance ();
        _events = new TransactionEventManager (_conf);

        // Each flag is on only if the factory supports the option and the configuration asks for
        // it. For example, Optimistic configured true but unsupported yields false, with no error.
        // IgnoreCache and Multithreaded are copied from the configuration unchecked.
        _optimistic = supports ("Optimistic") && _conf.getOptimistic ();
        _retainValues = supports ("RetainValues") && _conf.getRetainValues ();
        _restoreValues = supports ("RestoreValues")
            && _conf.getRestoreValues ();
        _ntRead = supports ("NontransactionalRead")
            && _conf.getNontransactionalRead ();
        _ntWrite = supports ("NontransactionalWrite")
            && _conf.getNontransactionalWrite ();
        _ignoreCache = _conf.getIgnoreCache ();
        _multithreaded = _conf.getMultithreaded ();

        // The store learns its manager before any managed join, because joining runs
        // beginInternal, which begins the store transaction.
        store.setPersistenceManager (this);
        // Joins a JTA transaction already under way without starting one; when
        // synchWithManagedTransaction returns false the manager stays inactive.
        if (managed)
            joinManaged (false);
    }

    private boolean supports (String option)
    {
        // Options are looked up by full name; for example, "Optimistic" is checked as
        // javax.jdo.option.Optimistic.
        return _factory.supportedOptions ().contains
            ("javax.jdo.option." + option);
    }

    /**
     * Throw if the factory does not support the given option.
     */
    private void assertSupported (String option)
    {
        if (!supports (option))
            throw new UnsupportedOptionException (_loc.get ("no-option",
                "javax.jdo.option." + option));
    }

    ///////////////////////////
    // KodoPersistenceManager
    ///////////////////////////

    public JDOConfiguration getConfiguration ()
    {
        return _conf;
    }

    public ClassLoader getClassLoader ()
    {
        return _loader;
    }

    public String getConnectionUserName ()
    {
        return _user;
    }

    public String getConnectionPassword ()
    {
        return _pass;
    }

    public int getConnectionRetainMode ()
    {
        return _connRetainMode;
    }

    public boolean isManaged ()
    {
        return _managed;
    }

    /**
     * The runtime that supplies the JTA transaction manager.
     */
    public ManagedRuntime getManagedRuntime ()
    {
        return _conf.getManagedRuntimeInstance ();
    }

    public FetchConfiguration getFetchConfiguration ()
    {
        return _fetch;
    }

    public StoreManager getStoreManager (boolean innermost)
    {
        // Same unwrapping as DelegatingStoreManager.getInnermostDelegate, but starting from this
        // manager's own store, which is returned when it is not a wrapper.
        if (!innermost)
            return _store;
        StoreManager store = _store;
        while (store instanceof DelegatingStoreManager)
            store = ((DelegatingStoreManager) store).getDelegate ();
        return store;
    }

    public void lock ()
    {
        // lock and unlock do nothing when not multithreaded, so the multithreaded flag must not
        // change between a lock and its matching unlock or the two no longer pair.
        if (_multithreaded)
            _lock.lock ();
    }

    public void unlock ()
    {
        if (_multithreaded)
            _lock.unlock ();
    }

    public void registerListener (TransactionListener listener)
    {
        _events.registerListener (listener);
    }

    public boolean removeListener (TransactionListener listener)
    {
        return _events.removeListener (listener);
    }

    public KodoStateManager getState (Object oid)
    {
        if (oid == null)
            return null;
        return (KodoStateManager) _cache.get (oid);
    }

    public Object getCachedObjectById (Object oid)
    {
        KodoStateManager sm = getState (oid);
        // Only consults the cache: an oid with no cached entry answers null and nothing is loaded.
        return (sm == null) ? null : sm.getPersistenceCapable ();
    }

    /**
     * Return the state manager of the given instance, which must be
     * managed by this manager.
     */
    public StateManagerImpl assertManaged (Object pc)
    {
        StateManagerImpl sm = stateOf (pc);
        if (sm == null)
            throw new UserException (_loc.get ("not-managed", pc), pc);
        return sm;
    }

    /**
     * Return the state manager of the given instance if this manager
     * manages it, else null.
     */
    private StateManagerImpl stateOf (Object obj)
    {
        if (!(obj instanceof PersistenceCapable))
            return null;
        PersistenceCapable pc = (PersistenceCapable) obj;
        // Null, non-persistence-capable objects, and instances with no manager or another manager
        // all answer null.
        if (pc.jdoGetPersistenceManager () != this)
            return null;
        StateManagerImpl sm = (StateManagerImpl) getState
            (pc.jdoGetObjectId ());
        // The cached entry counts only if it manages this very object, because the same oid may
        // map to a different instance.
        if (sm != null && sm.getPersistenceCapable () == pc)
            return sm;
        // transient transactional and embedded instances
        for (Iterator itr = _transactional.iterator (); itr.hasNext ();)
        {
            // Linear scan of the transactional set. An instance found neither in the cache nor in
            // this set answers null.
            sm = (StateManagerImpl) itr.next ();
            if (sm.getPersistenceCapable () == pc)
                return sm;
        }
        return null;
    }

    /**
     * Called by state managers on each lifecycle transition.
     */
    void stateChanged (StateManagerImpl sm, JDOState from, JDOState to)
    {
        // Membership in _transactional follows the new state: the state manager is added when that
        // state is transactional and removed otherwise, including when to is null.
        if (to != null && to.isTransactional ())
            _transactional.add (sm);
        else
            _transactional.remove (sm);
        // Moving to TRANSIENT also drops the cache entry, but only if the entry still points at
        // this state manager, so a newer manager cached under the same oid is kept.
        if (to == JDOState.TRANSIENT)
        {
            Object oid = sm.getObjectId (false, false);
            if (oid != null && _cache.get (oid) == sm)
                _cache.remove (oid);
        }
        // The store hears of every transition after the manager's own bookkeeping is done.
        _store.changeJDOState (sm, from, to);
    }

    public KodoStateManager makeEmbedded (Object obj, KodoStateManager owner,
        int field)
    {
        ClassMetaData meta = _conf.getMetaDataRepository ().
            getEmbeddedMetaData (owner.getMetaData (), field);
        // A fresh Object serves as the embedded instance's cache key, so it is unique and equals
        // no store oid.
        Object oid = new Object ();
        StateManagerImpl sm = new StateManagerImpl (oid, meta, this);
        sm.setOwner ((StateManagerImpl) owner, field);

        // a value managed elsewhere is copied into a new instance
        PersistenceCapable pc = (PersistenceCapable) obj;
        KodoStateManager from = null;
        // An instance already managed elsewhere is not reused. Its state manager is kept as the
        // source of values, and a new instance is created to hold them.
        if (pc != null && pc.jdoGetPersistenceManager () != null)
        {
            from = ImplHelper.getState (pc);
            pc = null;
        }
        if (pc == null)
            pc = ImplHelper.getJDOHelper ().newInstance
                (meta.getDescribedType (), sm);

        boolean trans = owner.isTransactional ();
        // Not transactional owner gives PNONTRANS; transactional owner with no value given (obj
        // null) gives PCLEAN; a given value gives PNEW. The test uses obj, not pc, so a managed
        // value that was copied still counts as given and gets PNEW.
        JDOState state = (!trans) ? JDOState.PNONTRANS
            : (obj == null) ? JDOState.PCLEAN : JDOState.PNEW;
        _cache.put (oid, sm);
        sm.initialize (pc, state);
        // Values are copied one field at a time only after initialize. When from is null the loop
        // does not run.
        for (int i = 0; from != null && i < meta.getFields ().length; i++)
            sm.storeField (i, from.fetchField (i, false));
        // Also added directly to the transactional set; a LinkedHashSet ignores the duplicate if
        // the state manager is already there.
        if (sm.isTransactional ())
            _transactional.add (sm);
        return sm;
    }

    //////////////
    // Lookups
    //////////////

    public Object getObjectById (Object oid, boolean validate)
    {
        // Uses this manager's own fetch configuration and passes no extra data to the store.
        return getObjectById (oid, validate, _fetch, null);
    }

    public Object getObjectById (Object oid, FetchConfiguration fetch,
        Object edata)
    {
        // This overload never validates a cached instance against the store.
        return getObjectById (oid, false, fetch, edata);
    }

    private Object getObjectById (Object oid, boolean validate,
        FetchConfiguration fetch, Object edata)
    {
        assertOpen ();
        if (oid == null)
            return null;
        // assertOpen runs before locking, and a null oid answers null without taking the lock.
        lock ();
        try
        {
            StateManagerImpl sm = (StateManagerImpl) _cache.get (oid);
            if (sm != null)
            {
                // Validation asks the store only about cached instances that are neither new nor
                // transactional; a missing one is dropped from the cache and reported as not
                // found.
                if (validate && !sm.isNew () && !sm.isTransactional ()
                    && !_store.exists (sm, edata))
                {
                    _cache.remove (oid);
                    throw new ObjectNotFoundException (_loc.get ("not-found",
                        oid), oid);
                }
                return sm.getPersistenceCapable ();
            }

            ClassMetaData meta = getMetaData (oid);
            sm = new StateManagerImpl (oid, meta, this);
            // The state manager is cached before the store initializes it and removed again if
            // initialization throws or finds nothing, so a failed lookup leaves no cache entry
            // behind.
            _cache.put (oid, sm);
            boolean found;
            try
            {
                // An active datastore transaction loads the object as PCLEAN; an optimistic
                // transaction or no transaction loads it as PNONTRANS.
                found = _store.initialize (sm, (_active && !_optimistic)
                    ? JDOState.PCLEAN : JDOState.PNONTRANS, fetch, edata);
            }
            catch (RuntimeException re)
            {
                _cache.remove (oid);
                throw re;
            }
            if (!found)
            {
                _cache.remove (oid);
                throw new ObjectNotFoundException (_loc.get ("not-found",
                    oid), oid);
            }
            if (sm.isTransactional ())
                _transactional.add (sm);
            return sm.getPersistenceCapable ();
        }
        finally
        {
            unlock ();
        }
    }

    /**
     * Return the objects of the given oids; the failure of missing ones
     * nests an {@link ObjectNotFoundException} for each.
     */
    public Object[] getObjectsById (Object[] oids, boolean validate)
    {
        // Each oid is tried in turn, and a missing one does not stop the rest. If any failed, a
        // single exception nests every failure and no array is returned. For example, with three
        // oids where the second is missing, the first and third are still loaded and the exception
        // carries one cause.
        Object[] pcs = new Object[oids.length];
        List failed = null;
        for (int i = 0; i < oids.length; i++)
        {
            try
            {
                pcs[i] = getObjectById (oids[i], validate);
            }
            catch (ObjectNotFoundException onfe)
            {
                if (failed == null)
                    failed = new ArrayList ();
                failed.add (onfe);
            }
        }
        if (failed != null)
            throw new JDOObjectNotFoundException (_loc.get ("nested-exceps"),
                (Throwable[]) failed.toArray (new Throwable[failed.size ()]));
        return pcs;
    }

    /**
     * Metadata of the class of the given oid.
     */
    private ClassMetaData getMetaData (Object oid)
    {
        JDOMetaDataRepository repos = _conf.getMetaDataRepository ();
        // The store names the class when it can; otherwise the repository resolves the metadata
        // from the oid itself, and metadata that is still unknown raises a UserException.
        Class cls = _store.getPersistenceCapableClass (oid);
        ClassMetaData meta = (cls == null)
            ? repos.getMetaData (oid, _loader, false)
            : repos.getMetaData (cls, _loader, false);
        if (meta == null)
            throw new UserException (_loc.get ("bad-oid", oid), oid);
        return meta;
    }

    private ClassMetaData getMetaData (Class cls)
    {
        return _conf.getMetaDataRepository ().getMetaData (cls, _loader, true);
    }

    public Object getObjectId (Object pc)
    {
        if (!(pc instanceof PersistenceCapable))
            return null;
        return ((PersistenceCapable) pc).jdoGetObjectId ();
    }

    public Object getTransactionalObjectId (Object pc)
    {
        if (!(pc instanceof PersistenceCapable))
            return null;
        return ((PersistenceCapable) pc).jdoGetTransactionalObjectId ();
    }

    public Object newObjectIdInstance (Class cls, String str)
    {
        ClassMetaData meta = getMetaData (cls);
        // Datastore-identity classes get their id from the store; other classes get an instance of
        // their application id class through the JDO helper.
        if (meta.getIdentityType () == ClassMetaData.ID_DATASTORE)
            return _store.newDataStoreId (str, meta);
        return ImplHelper.getJDOHelper ().newObjectIdInstance (cls, str);
    }

    public Class getObjectIdClass (Class cls)
    {
        if (cls == null)
            return null;
        ClassMetaData meta = getMetaData (cls);
        if (meta.getIdentityType () == ClassMetaData.ID_DATASTORE)
            return _store.getDataStoreIdClass (meta);
        return meta.getObjectIdClass ();
    }

    ////////////////////////
    // Lifecycle operations
    ////////////////////////

    public void makePersistent (Object obj)
    {
        assertWrite ();
        // The null check comes after assertWrite, so even a null argument needs an active
        // transaction or nontransactional writes.
        if (obj == null)
            return;
        PersistenceCapable pc = assertPC (obj);
        PersistenceManager other = pc.jdoGetPersistenceManager ();
        // An instance already managed here is left alone, whatever its state.
        if (other == this)
            return;
        if (other != null)
            throw new UserException (_loc.get ("other-pm", obj), obj);

        lock ();
        try
        {
            ClassMetaData meta = getMetaData (pc.getClass ());
            Object oid;
            if (meta.getIdentityType () == ClassMetaData.ID_DATASTORE)
                oid = _store.newDataStoreId (pc, meta);
            else
            {
                // For application identity the oid is built from the key fields now, so those
                // fields must be set before makePersistent.
                oid = pc.jdoNewObjectIdInstance ();
                pc.jdoCopyKeyFieldsToObjectId (oid);
                StateManagerImpl old = (StateManagerImpl) _cache.get (oid);
                // A cached instance with the same oid blocks this unless it is deleted; in that
                // case the put below replaces its cache entry.
                if (old != null && !old.isDeleted ())
                    throw new UserException (_loc.get ("dup-oid", oid), obj);
            }
            StateManagerImpl sm = new StateManagerImpl (oid, meta, this);
            _cache.put (oid, sm);
            sm.initialize (pc, JDOState.PNEW);
            _transactional.add (sm);
        }
        finally
        {
            unlock ();
        }
    }

    public void makePersistentAll (Object[] pcs)
    {
        // Elements are persisted one by one, so an exception on one leaves the earlier ones
        // persisted and skips the rest.
        for (int i = 0; pcs != null && i < pcs.length; i++)
            makePersistent (pcs[i]);
    }

    public void makePersistentAll (Collection pcs)
    {
        if (pcs != null)
            makePersistentAll (pcs.toArray ());
    }

    public void deletePersistent (Object pc)
    {
        assertWrite ();
        if (pc == null)
            return;
        // assertManaged throws for an object this manager does not manage, unlike makeTransient,
        // evict, refresh and retrieve, which ignore such objects.
        assertManaged (pc).deletePersistent ();
    }

    public void deletePersistentAll (Object[] pcs)
    {
        for (int i = 0; pcs != null && i < pcs.length; i++)
            deletePersistent (pcs[i]);
    }

    public void deletePersistentAll (Collection pcs)
    {
        if (pcs != null)
            deletePersistentAll (pcs.toArray ());
    }

    public void makeTransient (Object pc)
    {
        assertOpen ();
        StateManagerImpl sm = stateOf (pc);
        if (sm != null)
            sm.makeTransient ();
    }

    public void makeTransientAll (Object[] pcs)
    {
        for (int i = 0; pcs != null && i < pcs.length; i++)
            makeTransient (pcs[i]);
    }

    public void makeTransientAll (Collection pcs)
    {
        if (pcs != null)
            makeTransientAll (pcs.toArray ());
    }

    public void makeTransactional (Object obj)
    {
        assertOpen ();
        if (obj == null)
            return;
        PersistenceCapable pc = assertPC (obj);
        StateManagerImpl sm = stateOf (pc);
        if (sm != null)
        {
            sm.makeTransactional ();
            return;
        }
        // Reached only for an instance with no state manager here. One owned by another manager is
        // rejected; a transient one gets a state manager with no oid, so it never enters _cache
        // and stateOf finds it only through the transactional set.
        if (pc.jdoGetPersistenceManager () != null)
            throw new UserException (_loc.get ("other-pm", obj), obj);

        // transient instances become transient-clean
        sm = new StateManagerImpl (null, getMetaData (pc.getClass ()), this);
        sm.initialize (pc, JDOState.TCLEAN);
        _transactional.add (sm);
    }

    public void makeTransactionalAll (Object[] pcs)
    {
        for (int i = 0; pcs != null && i < pcs.length; i++)
            makeTransactional (pcs[i]);
    }

    public void makeTransactionalAll (Collection pcs)
    {
        if (pcs != null)
            makeTransactionalAll (pcs.toArray ());
    }

    public void makeNontransactional (Object pc)
    {
        assertOpen ();
        if (pc != null)
            assertManaged (pc).makeNontransactional ();
    }

    public void makeNontransactionalAll (Object[] pcs)
    {
        for (int i = 0; pcs != null && i < pcs.length; i++)
            makeNontransactional (pcs[i]);
    }

    public void makeNontransactionalAll (Collection pcs)
    {
        if (pcs != null)
            makeNontransactionalAll (pcs.toArray ());
    }

    public void evict (Object pc)
    {
        assertOpen ();
        StateManagerImpl sm = stateOf (pc);
        if (sm != null)
            sm.evict ();
    }

    public void evictAll (Object[] pcs)
    {
        for (int i = 0; pcs != null && i < pcs.length; i++)
            evict (pcs[i]);
    }

    public void evictAll (Collection pcs)
    {
        if (pcs != null)
            evictAll (pcs.toArray ());
    }

    /**
     * Evict all clean instances.
     */
    public void evictAll ()
    {
        assertOpen ();
        // Iterates over a snapshot of the cache so changes made by evict do not disturb the loop;
        // dirty instances are skipped.
        Object[] sms = _cache.values ().toArray ();
        for (int i = 0; i < sms.length; i++)
            if (!((StateManagerImpl) sms[i]).isDirty ())
                ((StateManagerImpl) sms[i]).evict ();
    }

    public void refresh (Object pc)
    {
        assertOpen ();
        StateManagerImpl sm = stateOf (pc);
        if (sm != null)
            sm.refresh ();
    }

    public void refreshAll (Object[] pcs)
    {
        for (int i = 0; pcs != null && i < pcs.length; i++)
            refresh (pcs[i]);
    }

    public void refreshAll (Collection pcs)
    {
        if (pcs != null)
            refreshAll (pcs.toArray ());
    }

    /**
     * Refresh all transactional instances.
     */
    public void refreshAll ()
    {
        assertOpen ();
        // Only instances currently in the transactional set are refreshed, again from a snapshot.
        Object[] sms = _transactional.toArray ();
        for (int i = 0; i < sms.length; i++)
            ((StateManagerImpl) sms[i]).refresh ();
    }

    public void retrieve (Object pc)
    {
        assertOpen ();
        StateManagerImpl sm = stateOf (pc);
        if (sm != null)
            sm.retrieve ();
    }

    public void retrieveAll (Collection pcs)
    {
        if (pcs != null)
            retrieveAll (pcs.toArray ());
    }

    public void retrieveAll (Object[] pcs)
    {
        for (int i = 0; pcs != null && i < pcs.length; i++)
            retrieve (pcs[i]);
    }

    /**
     * dfgOnly is ignored; this overload and the next behave exactly like their one-argument forms.
     */
    public void retrieveAll (Collection pcs, boolean dfgOnly)
    {
        retrieveAll (pcs);
    }

    public void retrieveAll (Object[] pcs, boolean dfgOnly)
    {
        retrieveAll (pcs);
    }

    ///////////////////////////
    // Detach and attach
    ///////////////////////////

    public Object detach (Object pc)
    {
        assertOpen ();
        // A new DetachManager is created for each call.
        return new DetachManager (this).detach (pc);
    }

    public Collection detachAll (Collection pcs)
    {
        assertOpen ();
        return new DetachManager (this).detachAll (pcs);
    }

    public Object attach (Object pc)
    {
        // Attach needs a write context like makePersistent, while detach needs only an open
        // manager.
        assertWrite ();
        return new AttachManager (this).attach (pc);
    }

    public Collection attachAll (Collection pcs)
    {
        assertWrite ();
        return new AttachManager (this).attachAll (pcs);
    }

    ///////////////////////////
    // Queries and extents
    ///////////////////////////

    public Extent getExtent (Class cls, boolean subclasses)
    {
        assertOpen ();
        return _store.newExtent (cls, subclasses);
    }

    public Query newQuery ()
    {
        return newQuery (JDOQL, null);
    }

    public Query newQuery (Object compiled)
    {
        return newQuery (JDOQL, compiled);
    }

    public Query newQuery (String language, Object query)
    {
        assertOpen ();
        return _store.newQuery (language, query);
    }

    /**
     * The candidates are the extent of the class with subclasses.
     */
    public Query newQuery (Class cls)
    {
        // The candidate extent always includes subclasses.
        Query q = newQuery ();
        q.setClass (cls);
        q.setCandidates (getExtent (cls, true));
        return q;
    }

    public Query newQuery (Extent extent)
    {
        Query q = newQuery ();
        q.setCandidates (extent);
        return q;
    }

    public Query newQuery (Class cls, Collection cln)
    {
        Query q = newQuery (cls);
        // The candidate collection replaces the extent that newQuery(cls) set.
        q.setCandidates (cln);
        return q;
    }

    public Query newQuery (Class cls, String filter)
    {
        Query q = newQuery (cls);
        q.setFilter (filter);
        return q;
    }

    public Query newQuery (Class cls, Collection cln, String filter)
    {
        Query q = newQuery (cls, cln);
        q.setFilter (filter);
        return q;
    }

    public Query newQuery (Extent extent, String filter)
    {
        Query q = newQuery (extent);
        q.setFilter (filter);
        return q;
    }

    /////////////////////
    // Manager settings
    /////////////////////

    public Transaction currentTransaction ()
    {
        assertOpen ();
        // The manager itself is the transaction.
        return this;
    }

    public PersistenceManagerFactory getPersistenceManagerFactory ()
    {
        return _factory;
    }

    public void setUserObject (Object obj)
    {
        _userObject = obj;
    }

    public Object getUserObject ()
    {
        return _userObject;
    }

    public void setMultithreaded (boolean multithreaded)
    {
        _multithreaded = multithreaded;
    }

    public boolean getMultithreaded ()
    {
        return _multithreaded;
    }

    public void setIgnoreCache (boolean ignoreCache)
    {
        _ignoreCache = ignoreCache;
    }

    public boolean getIgnoreCache ()
    {
        return _ignoreCache;
    }

    public boolean isClosed ()
    {
        return _closed;
    }

    /**
     * Close this manager; a managed one with a transaction under way
     * closes once the transaction completes.
     */
    public void close ()
    {
        // Closing again is a no-op.
        if (_closed)
            return;
        // With a transaction under way, an unmanaged manager refuses to close. A managed one marks
        // the close as pending and lets afterCompletion finish it.
        if (_active)
        {
            if (!_managed)
                throw new UserException (_loc.get ("active-close"), this);
            _closePending = true;
            return;
        }
        // Marks the manager closed, drops all tracked instances and closes the store, then tells
        // the factory.
        _closed = true;
        _cache.clear ();
        _transactional.clear ();
        _store.close ();
        _factory.closed (this);
    }

    private void assertOpen ()
    {
        if (_closed)
            throw new UserException (_loc.get ("closed"));
    }

    /**
     * Writes need a transaction unless nontransactional writes are on.
     */
    private void assertWrite ()
    {
        assertOpen ();
        // A managed manager with no transaction first tries to join a JTA transaction, without
        // starting one.
        if (!_active && _managed)
            joinManaged (false);
        // Fails only if there is still no transaction and nontransactional writes are off.
        if (!_active && !_ntWrite)
            throw new UserException (_loc.get ("not-active"));
    }

    private PersistenceCapable assertPC (Object obj)
    {
        // Callers check for null first, since obj.getClass() needs a non-null object.
        if (!(obj instanceof PersistenceCapable))
            throw new UserException (_loc.get ("not-pc", obj.getClass ()),
                obj);
        return (PersistenceCapable) obj;
    }

    //////////////////
    // Transaction
    //////////////////

    public PersistenceManager getPersistenceManager ()
    {
        return this;
    }

    public boolean isActive ()
    {
        return _active;
    }

    /**
     * Join the current managed transaction, starting one if begin is
     * true; return whether this manager is now in a transaction.
     */
    private boolean joinManaged (boolean begin)
    {
        if (!_factory.synchWithManagedTransaction (this, begin))
            return false;
        beginInternal ();
        return true;
    }

    public void begin ()
    {
        assertOpen ();
        // Calling begin while a transaction is active throws.
        if (_active)
            throw new UserException (_loc.get ("trans-active"));
        // A managed manager begins through the factory with begin set to true; beginInternal runs
        // only if synchWithManagedTransaction returns true.
        if (_managed)
            joinManaged (true);
        else
            beginInternal ();
    }

    private void beginInternal ()
    {
        // Optimistic transactions use beginOptimistic; datastore transactions call begin(true).
        if (_optimistic)
            _store.beginOptimistic ();
        else
            _store.begin (true);
        _active = true;
        fire (TransactionEvent.AFTER_BEGIN, false);
    }

    public void commit ()
    {
        assertOpen ();
        if (!_active)
            throw new UserException (_loc.get ("not-active"));
        // Under JTA the commit goes to the transaction manager and none of the local completion
        // below runs here. JDO exceptions pass through unchanged, and any other failure is wrapped
        // in a FatalException.
        if (_managed)
        {
            try
            {
                transactionManager ().commit ();
            }
            catch (JDOException je)
            {
                throw je;
            }
            catch (Exception e)
            {
                throw new FatalException (e.toString (), e);
            }
            return;
        }

        try
        {
            // beforeCompletion flushes and commits the store. If it throws, the store is rolled
            // back, every transactional instance takes its rollback transition, and the original
            // exception is rethrown.
            beforeCompletion ();
        }
        catch (RuntimeException re)
        {
            // rollbackInternal logs store failures instead of throwing, so the exception reported
            // is the one from beforeCompletion.
            rollbackInternal ();
            afterCompletion (Status.STATUS_ROLLEDBACK);
            throw re;
        }
        afterCompletion (Status.STATUS_COMMITTED);
    }

    public void rollback ()
    {
        assertOpen ();
        if (!_active)
            throw new UserException (_loc.get ("not-active"));
        if (_managed)
        {
            try
            {
                transactionManager ().rollback ();
            }
            catch (Exception e)
            {
                throw new FatalException (e.toString (), e);
            }
            return;
        }
        rollbackInternal ();
        afterCompletion (Status.STATUS_ROLLEDBACK);
    }

    private TransactionManager transactionManager ()
        throws Exception
    {
        return getManagedRuntime ().getTransactionManager ();
    }

    private void rollbackInternal ()
    {
        try
        {
            // A failing store rollback is logged as a warning, not thrown, so afterCompletion
            // still moves every instance.
            _store.rollback ();
        }
        catch (RuntimeException re)
        {
            _conf.getLog ("kodo.Runtime").warn (re, re);
        }
    }

    /**
     * Flush and commit the data store; also called by JTA.
     */
    public void beforeCompletion ()
    {
        // Does nothing when no transaction is active.
        if (!_active)
            return;
        lock ();
        try
        {
            // Order: user synchronization, BEFORE_COMMIT with change lists, preflush and store
            // flush, then store commit. A failure at any step skips the remaining steps.
            if (_sync != null)
                _sync.beforeCompletion ();
            fire (TransactionEvent.BEFORE_COMMIT, true);
            flush (true);
            _store.commit ();
        }
        catch (RuntimeException re)
        {
            // Under JTA, a failure marks the transaction rollback-only before the exception is
            // rethrown.
            if (_managed)
                markManagedRollback ();
            throw re;
        }
        finally
        {
            unlock ();
        }
    }

    private void markManagedRollback ()
    {
        try
        {
            transactionManager ().setRollbackOnly ();
        }
        catch (Exception e)
        {
            // A failure to mark rollback-only is only logged, so the original exception still
            // propagates.
            _conf.getLog ("kodo.Runtime").warn (e, e);
        }
    }

    /**
     * End the transaction: fire the commit or rollback event and move
     * the transactional instances to their next state; also called by JTA.
     */
    public void afterCompletion (int status)
    {
        if (!_active)
            return;
        lock ();
        try
        {
            // Any status other than STATUS_COMMITTED is handled as a rollback.
            boolean commit = status == Status.STATUS_COMMITTED;
            // In the local case commit and rollback already rolled the store back before calling
            // here; under JTA the store rollback happens here.
            if (!commit && _managed)
                rollbackInternal ();
            // AFTER_COMMIT carries the change lists, built while the instances are still in the
            // transactional set, before the transitions below.
            if (commit)
                fire (TransactionEvent.AFTER_COMMIT, true);
            else
                fire (TransactionEvent.AFTER_ROLLBACK, false);

            // The set is emptied before the transitions, and each state manager then reports its
            // new state through stateChanged.
            _active = false;
            Object[] sms = _transactional.toArray ();
            _transactional.clear ();
            // Every instance is transitioned even if some throw. Only the first exception is kept,
            // and it is rethrown after AFTER_STATE_TRANSITIONS and the user synchronization have
            // run.
            RuntimeException err = null;
            for (int i = 0; i < sms.length; i++)
            {
                try
                {
                    if (commit)
                        ((StateManagerImpl) sms[i]).commit ();
                    else
                        ((StateManagerImpl) sms[i]).rollback ();
                }
                catch (RuntimeException re)
                {
                    if (err == null)
                        err = re;
                }
            }
            fire (TransactionEvent.AFTER_STATE_TRANSITIONS, false);
            if (_sync != null)
                _sync.afterCompletion (status);
            if (err != null)
                throw err;
        }
        finally
        {
            unlock ();
            // A pending close runs after the lock is released, in the finally block, so it happens
            // even if a transition threw.
            if (_closePending)
            {
                _closePending = false;
                close ();
            }
        }
    }

    public void flush ()
    {
        assertOpen ();
        // Outside a transaction flush does nothing.
        if (!_active)
            return;
        lock ();
        try
        {
            flush (false);
        }
        finally
        {
            unlock ();
        }
    }

    /**
     * Run preflush on the transactional instances (which may persist
     * more by reachability), then hand the dirty ones to the store.
     */
    private void flush (boolean commit)
    {
        fire (TransactionEvent.BEFORE_FLUSH, false);
        Set done = new HashSet ();
        Collection dirty = new ArrayList ();
        // Each pass runs beforeFlush on transactional instances not yet seen. Preflush can bring
        // in new instances, so passes repeat until one finds none. Example: A's preflush persists
        // B; pass one runs A, pass two runs B, and pass three finds nothing new and stops.
        for (boolean more = true; more;)
        {
            more = false;
            Object[] sms = _transactional.toArray ();
            for (int i = 0; i < sms.length; i++)
            {
                // done makes sure each instance's beforeFlush runs at most once in a flush.
                if (!done.add (sms[i]))
                    continue;
                more = true;
                ((StateManagerImpl) sms[i]).beforeFlush ();
            }
        }
        for (Iterator itr = _transactional.iterator (); itr.hasNext ();)
        {
            StateManagerImpl sm = (StateManagerImpl) itr.next ();
            // Only dirty instances that are not embedded are handed to the store.
            if (sm.isDirty () && !sm.isEmbedded ())
                dirty.add (sm);
        }

        Collection failed = _store.flush (dirty);
        // afterFlush runs only for a plain flush, not for the flush inside commit.
        if (!commit)
            for (Iterator itr = dirty.iterator (); itr.hasNext ();)
                ((StateManagerImpl) itr.next ()).afterFlush ();
        // AFTER_FLUSH fires before any store failures are thrown.
        fire (TransactionEvent.AFTER_FLUSH, false);

        // Each failure the store reports is an exception or a state manager; a state manager is
        // turned into an OptimisticVerificationException for its instance, and all of them are
        // thrown nested in one.
        if (failed != null && !failed.isEmpty ())
        {
            Throwable[] t = new Throwable[failed.size ()];
            Iterator itr = failed.iterator ();
            for (int i = 0; i < t.length; i++)
            {
                Object o = itr.next ();
                if (o instanceof KodoStateManager)
                    o = ((KodoStateManager) o).getPersistenceCapable ();
                t[i] = (o instanceof Throwable) ? (Throwable) o
                    : new OptimisticVerificationException (_loc.get
                    ("opt-lock", JDOHelper.getObjectId (o)), o);
            }
            throw new OptimisticVerificationException (_loc.get
                ("nested-exceps"), t);
        }
    }

    /**
     * Fire a transaction event; oids are given only with the changes.
     */
    private void fire (int type, boolean changes)
    {
        // With no listeners nothing is built and no event is fired.
        if (!_events.hasListeners ())
            return;
        Collection added = Collections.EMPTY_LIST;
        Collection updated = Collections.EMPTY_LIST;
        Collection deleted = Collections.EMPTY_LIST;
        Collection classes = Collections.EMPTY_LIST;
        if (changes)
        {
            added = new ArrayList ();
            updated = new ArrayList ();
            deleted = new ArrayList ();
            classes = new HashSet ();
            for (Iterator itr = _transactional.iterator (); itr.hasNext ();)
            {
                StateManagerImpl sm = (StateManagerImpl) itr.next ();
                Object oid = sm.getObjectId (false, false);
                // Instances with no oid, embedded instances and those no longer persistent are
                // skipped.
                if (oid == null || sm.isEmbedded () || !sm.isPersistent ())
                    continue;
                // New and not deleted gives added; deleted and not new gives deleted; dirty and
                // not new gives updated. Anything else, such as an instance made persistent and
                // deleted in the same transaction, appears in no list and adds no class.
                if (sm.isNew () && !sm.isDeleted ())
                    added.add (oid);
                else if (sm.isDeleted () && !sm.isNew ())
                    deleted.add (oid);
                else if (sm.isDirty () && !sm.isNew ())
                    updated.add (oid);
                else
                    continue;
                classes.add (sm.getMetaData ().getDescribedType ());
            }
        }
        _events.fireEvent (new TransactionEvent (this, type, added, updated,
            deleted, classes));
    }

    public void setNontransactionalRead (boolean flag)
    {
        // Only switching an option on needs factory support; switching it off is always allowed.
        if (flag)
            assertSupported ("NontransactionalRead");
        _ntRead = flag;
    }

    public boolean getNontransactionalRead ()
    {
        return _ntRead;
    }

    public void setNontransactionalWrite (boolean flag)
    {
        if (flag)
            assertSupported ("NontransactionalWrite");
        _ntWrite = flag;
    }

    public boolean getNontransactionalWrite ()
    {
        return _ntWrite;
    }

    public void setRetainValues (boolean flag)
    {
        if (flag)
            assertSupported ("RetainValues");
        _retainValues = flag;
    }

    public boolean getRetainValues ()
    {
        return _retainValues;
    }

    public void setRestoreValues (boolean flag)
    {
        if (flag)
            assertSupported ("RestoreValues");
        // Restore values, like optimistic below, cannot change during a transaction; retain values
        // and the nontransactional flags can.
        if (_active)
            throw new UserException (_loc.get ("trans-active"));
        _restoreValues = flag;
    }

    public boolean getRestoreValues ()
    {
        return _restoreValues;
    }

    /**
     * Choose optimistic or datastore transactions for the next begin.
     */
    public void setOptimistic (boolean flag)
    {
        if (flag)
            assertSupported ("Optimistic");
        if (_active)
            throw new UserException (_loc.get ("trans-active"));
        _optimistic = flag;
    }

    public boolean getOptimistic ()
    {
        return _optimistic;
    }

    public void setSynchronization (Synchronization sync)
    {
        _sync = sync;
    }

    public Synchronization getSynchronization ()
    {
        return _sync;
    }
}
