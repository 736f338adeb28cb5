package kodo.runtime;

import com.belridex.license.License;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.jdo.JDOException;
import javax.jdo.PersistenceManager;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import kodo.conf.JDOConfiguration;
import kodo.datacache.DataCacheStoreManager;
import kodo.event.RemoteCommitEventManager;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.util.FatalException;
import kodo.util.FatalUserException;
import kodo.util.ImplHelper;
import kodo.util.UserException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

import serp.util.Localizer;
import serp.util.ReferenceCollection;
import serp.util.ThreadLock;

/**
 * An abstract factory for creating {@link PersistenceManager}s.
 */
public abstract class PersistenceManagerFactoryImpl
    implements KodoPersistenceManagerFactory {

    /**
     * Resolves the message keys used below, such as "closed-pmf", "active" and "nested-exceps".
     */
    private static final Localizer _loc =
        Localizer.forPackage (PersistenceManagerFactoryImpl.class);

    // pool of factories keyed by their configuration properties
    private static final Map _pool = Collections.synchronizedMap (new HashMap ());

    private final JDOConfiguration _conf;
    private transient boolean _frozen = false;
    private final ThreadLock _lock = new ThreadLock ();

    // cache for the supported options
    private transient Collection _supportedOptions = null;

    // managed transactions mapped to the persistence managers enlisted in
    // them (synch on _transactional for exclusive access)
    private transient Map _transactional = new HashMap ();
    /**
     * Every manager handed out is added here so close() can close them; closed() takes each one
     * out again.
     */
    private transient Collection _pms = new ReferenceCollection (2);

    // if this factory is closed, this is the exception that signaled so
    private transient UserException _closed = null;

    /**
     * @param properties the properties of the settings for the
     *    configuration this factory represents. Must not be null.
     * @return a factory with the given configuration properties, if there
     *    is one in the pool, otherwise null
     */
    protected static PersistenceManagerFactoryImpl getPooledFactory 
        (Properties properties) {
        // Properties is a Hashtable, so lookup matches on equal entries, not on the same instance.
        return (PersistenceManagerFactoryImpl) _pool.get (properties);
    }

    protected PersistenceManagerFactoryImpl (JDOConfiguration conf) {
        _conf = conf;
    }

    public JDOConfiguration getConfiguration () {
        return _conf;
    }

    public PersistenceManager getPersistenceManager () {
        // Uses the credentials held by the configuration.
        return getPersistenceManager (getConnectionUserName (),
            getConnectionPassword ());
    }

    public PersistenceManager getPersistenceManager (String userName,
        String password) {
        // Takes the managed flag and connection-retain mode from the configuration.
        return getPersistenceManager (userName, password,
            _conf.isTransactionModeManaged (),
            _conf.getConnectionRetainModeConstant ());
    }

    public KodoPersistenceManager getPersistenceManager (boolean managed,
        int connRetainMode) {
        return getPersistenceManager (getConnectionUserName (),
            getConnectionPassword (), managed, connRetainMode);
    }

    public KodoPersistenceManager getPersistenceManager (String userName,
        String password, boolean managed, int connRetainMode) {
        // Runs under the factory lock, so it cannot interleave with close() or closed().
        lock ();
        try {
            assertOpen ();
            // The first call freezes the configuration, so subclass setup runs before any store
            // manager is built.
            freeze ();

            // pull from pool either here or from the subclass
            PersistenceManagerImpl pm = findPersistenceManager (userName,
                password, managed);

            // Only a newly created manager gets a store manager, listeners and class loading; a
            // reused one comes back as it is.
            if (pm == null) {
                StoreManager sm = newStoreManager ();
                // The data cache wraps the raw store manager.
                if (_conf.getDataCacheManager ().isCachingEnabled ())
                    sm = new DataCacheStoreManager (sm);
                // ROPStoreManager goes outermost, so it sees a result object provider connection
                // before the data cache does.
                if (_conf.getLicense ().hasCapabilities (8192))
                    sm = new ROPStoreManager (sm);

                pm = newPersistenceManager (userName, password, sm,
                    managed, connRetainMode);

                RemoteCommitEventManager remote =
                    _conf.getRemoteCommitEventManager ();
                if (remote.areRemoteEventsEnabled ())
                    pm.registerListener (remote);

                // Loads the listed classes with the new manager's loader, after freeze() has run.
                loadPersistentClasses (pm.getClassLoader ());
            }

            _pms.add (pm);
            return pm;
        } catch (JDOException e) {
            throw e;
        } catch (RuntimeException e) {
            throw new FatalException (e.toString (), e);
        } finally {
            unlock ();
        }
    }

    /**
     * Load the persistent classes listed in the configuration
     * using the configured class resolver.
     */
    private void loadPersistentClasses (ClassLoader loader) {
        // grab any listed persistent classes
        String[] classes = _conf.getPersistentClassesList ();
        // With no listed classes, the class resolver is never consulted.
        if (classes.length == 0)
            return;

        // The configured resolver picks the loader, which may differ from the manager's own
        // loader.
        loader = _conf.getClassResolverInstance ().getClassLoader 
            (getClass (), loader);
        for (int i = 0; i < classes.length; i++) {
            try {
                // Passing true runs each class's static initializer, not just a lookup.
                Class.forName (classes[i], true, loader);
            } catch (Throwable t) {
                _conf.getLog ("kodo.Runtime").
                    warn (t, t);
            }
        }
    }

    public void close () {
        lock ();
        try {
            // Fails before any manager is closed if a managed transaction still has managers
            // enlisted.
            assertNoActiveTransaction ();

            // close all PMs; be sure to use an array to prevent concurrent
            // modification exceptions, since the PM close methods remove
            // themselves from this factory
            Object[] pms = _pms.toArray ();
            for (int i = 0; i < pms.length; i++)
                ((PersistenceManager) pms[i]).close ();

            // remove from pool
            Properties props = _conf.toProperties ();
            // Holding the map's own monitor makes the check and the remove one step.
            synchronized (_pool) {
                // Removes the entry only if it maps to this factory; a different factory with
                // equal properties keeps its entry.
                if (_pool.get (props) == this)
                    _pool.remove (props);
            }

            _conf.close ();
            // Set last; assertOpen chains this exception as the cause of later failures.
            _closed = new UserException ();
        } finally {
            unlock ();
        }
    }

    /**
     * Throw an exception if this factory has been closed.
     */
    private void assertOpen () {
        // Every setter and every getPersistenceManager call fails here once close() has finished.
        if (_closed != null)
            throw new UserException (_loc.get ("closed-pmf"), _closed);
    }

    /**
     * Assert that this factory does not have any managed transaction
     * instances active.
     *
     * @throws UserException with a list of the nested exceptions if there
     *     is an active transaction.
     */
    private void assertNoActiveTransaction () {
        // Builds one exception per enlisted manager while holding the map lock, then throws
        // outside it.
        Collection excs = null;
        synchronized (_transactional) {
            if (_transactional.isEmpty ())
                return;

            excs = new ArrayList (_transactional.size ());
            for (Iterator transPMs = _transactional.values ().iterator ();
                transPMs.hasNext ();) {
                Collection pms = (Collection) transPMs.next ();
                for (Iterator itr = pms.iterator (); itr.hasNext ();)
                    excs.add (new UserException (_loc.get ("active"), itr.next ()));
            }
        }

        // The combined exception carries every nested exception, one for each enlisted manager.
        if (!excs.isEmpty ()) {
            throw new UserException (_loc.get ("nested-exceps"), (Throwable[])
                excs.toArray (new Throwable[excs.size ()]));
        }
    }

    public Properties getProperties () {
        Properties props = new Properties ();
        props.setProperty ("VendorName", "ExampleVendor");
        props.setProperty ("VersionNumber", "3.0.0");
        StringBuffer util = new StringBuffer ()
            .append ("kodojdo-3.0.0-20031107-1845")
            .append (" ").append (_conf.getLicense ());
        props.setProperty ("VersionId", util.toString ());
        return props;
    }

    public Collection supportedOptions () {
        // Built on the first call and reused after that, so removeUnsupportedOptions runs once per
        // instance.
        if (_supportedOptions != null)
            return _supportedOptions;

        Collection options = new HashSet ();
        options.add ("javax.jdo.option.TransientTransactional");
        options.add ("javax.jdo.option.NontransactionalRead");
        options.add ("javax.jdo.option.NontransactionalWrite");
        options.add ("javax.jdo.option.RetainValues");
        options.add ("javax.jdo.option.RestoreValues");
        options.add ("javax.jdo.option.Optimistic");
        options.add ("javax.jdo.option.ApplicationIdentity");
        options.add ("javax.jdo.option.DatastoreIdentity");
        options.add ("javax.jdo.option.ArrayList");
        options.add ("javax.jdo.option.HashMap");
        options.add ("javax.jdo.option.Hashtable");
        options.add ("javax.jdo.option.LinkedList");
        options.add ("javax.jdo.option.TreeMap");
        options.add ("javax.jdo.option.TreeSet");
        options.add ("javax.jdo.option.Vector");
        options.add ("javax.jdo.option.Map");
        options.add ("javax.jdo.option.List");
        options.add ("javax.jdo.option.Array");
        options.add ("javax.jdo.option.NullCollection");
        options.add ("javax.jdo.query.JDOQL");

        // allow subclasses to remove unsupported options
        removeUnsupportedOptions (options);
        // Unmodifiable, so callers cannot change the cached set.
        _supportedOptions = Collections.unmodifiableCollection (options);
        return _supportedOptions;
    }

    public String getConnectionUserName () {
        return _conf.getConnectionUserName ();
    }

    public void setConnectionUserName (String connectionUserName) {
        // Setters pass straight to the configuration and fail only once the factory is closed.
        assertOpen ();
        _conf.setConnectionUserName (connectionUserName);
    }

    public String getConnectionPassword () {
        return _conf.getConnectionPassword ();
    }

    public void setConnectionPassword (String connectionPassword) {
        assertOpen ();
        _conf.setConnectionPassword (connectionPassword);
    }

    public String getConnectionURL () {
        return _conf.getConnectionURL ();
    }

    public void setConnectionURL (String connectionURL) {
        assertOpen ();
        _conf.setConnectionURL (connectionURL);
    }

    public String getConnectionDriverName () {
        return _conf.getConnectionDriverName ();
    }

    public void setConnectionDriverName (String connectionDriverName) {
        assertOpen ();
        _conf.setConnectionDriverName (connectionDriverName);
    }

    public String getConnectionFactoryName () {
        return _conf.getConnectionFactoryName ();
    }

    public void setConnectionFactoryName (String connectionFactoryName) {
        assertOpen ();
        _conf.setConnectionFactoryName (connectionFactoryName);
    }

    public Object getConnectionFactory () {
        return _conf.getConnectionFactory ();
    }

    public void setConnectionFactory (Object connectionFactory) {
        assertOpen ();
        _conf.setConnectionFactory (connectionFactory);
    }

    public String getConnectionFactory2Name () {
        return _conf.getConnectionFactory2Name ();
    }

    public void setConnectionFactory2Name (String connectionFactory2Name) {
        assertOpen ();
        _conf.setConnectionFactory2Name (connectionFactory2Name);
    }

    public Object getConnectionFactory2 () {
        return _conf.getConnectionFactory2 ();
    }

    public void setConnectionFactory2 (Object connectionFactory2) {
        assertOpen ();
        _conf.setConnectionFactory2 (connectionFactory2);
    }

    public boolean getOptimistic () {
        return _conf.getOptimistic ();
    }

    public void setOptimistic (boolean optimistic) {
        assertOpen ();
        _conf.setOptimistic (optimistic);
    }

    public boolean getRetainValues () {
        return _conf.getRetainValues ();
    }

    public void setRetainValues (boolean retainValues) {
        assertOpen ();
        _conf.setRetainValues (retainValues);
    }

    public boolean getRestoreValues () {
        return _conf.getRestoreValues ();
    }

    public void setRestoreValues (boolean restoreValues) {
        assertOpen ();
        _conf.setRestoreValues (restoreValues);
    }

    public boolean getNontransactionalRead () {
        return _conf.getNontransactionalRead ();
    }

    public void setNontransactionalRead (boolean nontransactionalRead) {
        assertOpen ();
        _conf.setNontransactionalRead (nontransactionalRead);
    }

    public boolean getNontransactionalWrite () {
        return _conf.getNontransactionalWrite ();
    }

    public void setNontransactionalWrite (boolean nontransactionalWrite) {
        assertOpen ();
        _conf.setNontransactionalWrite (nontransactionalWrite);
    }

    public boolean getIgnoreCache () {
        return _conf.getIgnoreCache ();
    }

    public void setIgnoreCache (boolean ignoreCache) {
        assertOpen ();
        _conf.setIgnoreCache (ignoreCache);
    }

    public boolean getMultithreaded () {
        return _conf.getMultithreaded ();
    }

    public void setMultithreaded (boolean multithreaded) {
        assertOpen ();
        _conf.setMultithreaded (multithreaded);
    }

    /**
     * Return an instance with the same configuration as this one for
     * deserialization.
     */
    protected Object readResolve ()
        throws ObjectStreamException {
        // try to pull from pool
        PersistenceManagerFactoryImpl factory = getPooledFactory (
            _conf.toProperties ());
        // If an equal configuration is already pooled, deserialization returns that factory
        // instead of a copy.
        if (factory != null)
            return factory;

        // otherwise, reset transient collections
        _transactional = new HashMap ();
        _pms = new ReferenceCollection (2);
        // _frozen is transient and comes back false, so the configuration is frozen again.
        freeze ();
        return this;
    }

    /**
     * Create a store manager of the appropriate type.
     */
    protected abstract StoreManager newStoreManager ();

    /**
     * Retrieve a {@link PersistenceManagerImpl} from any pools.
     *
     * @param user the current user
     * @param pw the current password
     * @param managed whether the manager is managed or not
     */
    protected PersistenceManagerImpl findPersistenceManager (String user,
        String pw, boolean managed) {
        // Unmanaged requests never reuse a manager; a managed one may reuse a manager enlisted in
        // the current transaction.
        if (managed)
            return findTransactionalPersistenceManager (user, pw);
        else
            return null;
    }

    /**
     * Instantiate a new empty {@link PersistenceManagerImpl} and
     * initialize it with the given info.
     *
     * @param user the current user
     * @param pw the current password
     * @param store the {@link StoreManager} to use
     * @param managed whether the manager is managed or not
     * @param connRetainMode the constant for connection-retain-mode setting.
     */
    protected PersistenceManagerImpl newPersistenceManager (String user,
        String pw, StoreManager store, boolean managed, int connRetainMode) {
        PersistenceManagerImpl pm =
            _conf.newPersistenceManagerImplInstance (user, pw);
        // A null instance means the configured manager class could not be created.
        if (pm == null)
            throw new FatalUserException (_loc.get ("no-pm-class",
                _conf.getPersistenceManagerImpl ()));

        pm.initialize (this, store, user, pw, managed, connRetainMode);
        return pm;
    }

    /**
     * Hook for subclasses to setup the factory.
     */
    protected void setup () {
    }

    /**
     * Hook for subclasses to remove any unsupported options from the set
     * reported by {@link #supportedOptions}.
     */
    protected void removeUnsupportedOptions (Collection options) {
    }

    /**
     * Find a persistence manager bound to the
     * current user transaction matching the given user and password.
     */
    protected PersistenceManagerImpl findTransactionalPersistenceManager 
        (String user, String pw) {
        // look for a persistence manager for the current transaction
        Transaction trans = null;
        try {
            trans = _conf.getManagedRuntimeInstance ().getTransactionManager ().
                getTransaction ();
            // NO_TRANSACTION and UNKNOWN count as no transaction, so nothing is reused.
            if (trans == null
                || trans.getStatus () == Status.STATUS_NO_TRANSACTION
                || trans.getStatus () == Status.STATUS_UNKNOWN)
                return null;
        } catch (JDOException e) {
            throw e;
        } catch (Exception e) {
            throw new FatalException (e.toString (), e);
        }

        synchronized (_transactional) {
            Collection pms = (Collection) _transactional.get (trans);
            if (pms != null) {
                for (Iterator itr = pms.iterator (); itr.hasNext ();) {
                    PersistenceManagerImpl pm = (PersistenceManagerImpl)
                        itr.next ();
                    // StringUtils.equals treats two nulls as equal, so managers without
                    // credentials match a request without credentials.
                    if (StringUtils.equals (pm.getConnectionUserName (), user)
                        && StringUtils.equals (pm.getConnectionPassword (),
                        pw))
                        return pm;
                }
            }
        }
        return null;
    }

    /**
     * Configure the given persistence manager with per-factory settings.
     */
    protected void configurePersistenceManager (PersistenceManager pm) {
        // Copies the factory defaults onto the manager and its current transaction.
        javax.jdo.Transaction trans = pm.currentTransaction ();
        trans.setOptimistic (getOptimistic ());
        trans.setNontransactionalRead (getNontransactionalRead ());
        trans.setNontransactionalWrite (getNontransactionalWrite ());
        trans.setRetainValues (getRetainValues ());
        trans.setRestoreValues (getRestoreValues ());
        pm.setIgnoreCache (getIgnoreCache ());
        pm.setMultithreaded (getMultithreaded ());
    }

    /**
     * Lock this configuration.
     */
    protected void lock () {
        _lock.lock ();
    }

    /**
     * Unlock this configuration.
     */
    protected void unlock () {
        _lock.unlock ();
    }

    /**
     * Pool this configuration, meaning all future instances of
     * this factory with matching properties can be reused.
     * This method is also responsible for freezing the
     * configuration to prevent further state changes.
     */
    protected void pool () {
        // Frozen first, so the properties used as the key no longer change while this factory sits
        // in the pool.
        freeze ();
        _pool.put (_conf.toProperties (), this);
    }

    /**
     * Freeze the configuration. Subclasses should not override this method,
     * because it holds the lock while running. However, they may
     * override the {@link #setup} method while freezing the configuration.
     */
    protected void freeze () {
        // Avoids the lock once frozen; the second check under the lock lets only one thread run
        // the setup.
        if (_frozen)
            return;

        lock ();
        try {
            if (_frozen)
                return;
            // Set before the work below, so a nested freeze() call during setup returns at once.
            _frozen = true;

            // assert that the license isn't expired
            License license = _conf.getLicense ();
            license.assertNotExpired ();
            Log log = _conf.getLog ("kodo.Runtime");
            if (log.isDebugEnabled ())
                log.debug (license.toString ());

            // subclass setup
            setup ();

            // setup runtime metadata listeners and processors
            JDOMetaDataRepository repos = _conf.getMetaDataRepository ();
            repos.setValidate (ClassMetaData.VALIDATE_RUNTIME);
            ImplHelper.addRegisterClassListener (repos);
            // The configuration is marked frozen only after setup(), so subclass setup can still
            // change it.
            _conf.setFrozen (true);
        } finally {
            unlock ();
        }
    }

    /**
     * Synchronize with the managed transaction. If no transaction and
     * <code>begin</code>, then start a transaction. Return whether the
     * synch happened.
     */
    boolean synchWithManagedTransaction (PersistenceManagerImpl pm,
        boolean begin) {
        Transaction trans = null;
        try {
            TransactionManager tm =
                pm.getManagedRuntime ().getTransactionManager ();
            trans = tm.getTransaction ();
            // A transaction with status NO_TRANSACTION or UNKNOWN is handled as if there were
            // none.
            if (trans != null
                && (trans.getStatus () == Status.STATUS_NO_TRANSACTION
                || trans.getStatus () == Status.STATUS_UNKNOWN))
                trans = null;

            // With begin set and no transaction, a new one is started on the transaction manager.
            if (trans == null && begin) {
                tm.begin ();
                trans = tm.getTransaction ();
            } else if (trans == null)
                return false;

            // register with the transaction
            trans.registerSynchronization (pm);
            if (pm.isManaged ())
                _conf.getLicense ().assertCapabilities (256);

            // mark transaction as being associated with pm
            synchronized (_transactional) {
                Collection pms = (Collection) _transactional.get (trans);
                // Only the first manager enlisted in a transaction creates the list and registers
                // the cleanup synchronization; later ones join the list.
                if (pms == null) {
                    pms = new ArrayList (2);
                    _transactional.put (trans, pms);

                    // register a synchronization to drop the mapping once
                    // the transaction is done
                    trans.registerSynchronization (new RemoveTransactionSynch
                        (trans));
                }
                pms.add (pm);
            }

            return true;
        } catch (JDOException e) {
            throw e;
        } catch (Exception e) {
            throw new FatalException (e.toString (), e);
        }
    }

    /**
     * Called by a persistence manager when it closes.
     */
    void closed (PersistenceManagerImpl pm) {
        lock ();
        try {
            // Runs under the factory lock, so removal cannot interleave with the snapshot taken in
            // close().
            _pms.remove (pm);
        } finally {
            unlock ();
        }
    }

    /**
     * Synchronization to remove a mapping to a transaction once it is over.
     */
    private class RemoveTransactionSynch implements Synchronization {

        private final Transaction _trans;

        public RemoveTransactionSynch (Transaction trans) {
            _trans = trans;
        }

        public void beforeCompletion () {
        }

        /**
         * Runs for any outcome, commit or rollback, so assertNoActiveTransaction stops counting
         * the transaction.
         */
        public void afterCompletion (int status) {
            synchronized (_transactional) {
                _transactional.remove (_trans);
            }
        }
    }

}
