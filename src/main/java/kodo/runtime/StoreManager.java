package kodo.runtime;

import com.belridex.util.Closeable;

import java.io.Serializable;
import java.util.Collection;

import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.query.KodoQuery;

/**
 * Interface that provides data store-specific instances.
 *
 */
public interface StoreManager
    extends Closeable {

    /**
     * Results returned by compareVersion.
     */
    public static final int VERSION_LATER = 1;
    public static final int VERSION_EARLIER = 2;
    public static final int VERSION_SAME = 3;
    public static final int VERSION_DIFFERENT = 4;

    /**
     * Load mode constants.
     */
    public static final int FORCE_LOAD_NONE = 0;

    /**
     * Load modes are passed as the load argument of loadAll.
     */
    public static final int FORCE_LOAD_DFG = 1;

    public static final int FORCE_LOAD_ALL = 2;

    /**
     * Supplies the persistence manager that this store manager serves.
     */
    public void setPersistenceManager(KodoPersistenceManager broker);

    /**
     * Optimistic transactions start here, not through begin.
     */
    public void beginOptimistic();

    /** 
     * Begin a transaction.
     */
    public void begin(boolean broadcast);

    /** 
     * Commit a transaction.
     */
    public void commit();

    /** 
     * Rollback a transaction.
     */
    public void rollback();

    /** 
     * Check for active transactions.
     */
    public boolean isActive();

    /** 
     * Return true if this store manager uses locking.
     */
    public boolean isLocking();
    
    /**
     * Check if the given state manager's data store representation exists.
     */
    public boolean exists(KodoStateManager sm, Object edata);

    /**
     * Synchronize the version of the given state manager with the
     * data store.
     */
    public boolean synchVersion(KodoStateManager sm, Object edata);

    /** 
     * Initialize the state of the given hollow state manager from the data
     * store.
     *
     * @return <code>true</code> if the state manager was successfully
     * initialized, or <code>false</code> if no PC exists with the given oid.
     */
    public boolean initialize(KodoStateManager sm, JDOState state,
        FetchConfiguration fetch, Object edata);

    /** 
     * Load the given fields from the given hollow state manager.
     */
    public boolean load(KodoStateManager sm, Collection fields,
        FetchConfiguration fetch, Object edata);

    /** 
     * Load the given state managers.
     * 
     * @param sms The <code>StateManager</code>s to load.
     * @param state The state of newly-loaded state managers.
     * @param load The manner in which managed fields are to be loaded.
     * @param fetch The fetch configuration with which fields are to be
     * retrieved.
     */
    public Collection loadAll(Collection sms, JDOState state, int load,
        FetchConfiguration fetch, Object edata);

    /** 
     * Notification that the given state manager has changed from
     * one state to another.
     */
    public void changeJDOState(KodoStateManager sm, JDOState from, JDOState to);

    /** 
     * Process the given state managers as part of a flush operation. 
     */
    public Collection flush(Collection sms);

    /**
     * Return the PC class for the given object.
     */
    public Class getPersistenceCapableClass(Object oid);

    /**
     * Return the type of the data store id for objects of the given type.
     */
    public Class getDataStoreIdClass(ClassMetaData meta);

    /**
     * Copy the given oid, whose type should be that returned by
     * {@link #getDataStoreIdClass}, for the given metadata.
     */
    public Object copyDataStoreId(Object oid, ClassMetaData meta);

    /**
     * Return a new data store identity for the given PC.
     */
    public Object newDataStoreId(PersistenceCapable o, ClassMetaData meta);

    /**
     * Return a new data store identity from its string form.
     */
    public Object newDataStoreId(String str, ClassMetaData meta);

    /** 
     * Return the database connection. 
     */
    public Object getConnection();
    
    /**
     * Return true if we already have a database connection.
     */
    public boolean hasConnection();

    /**
     * Close the given connection. 
     */
    public void closeConnection(Object conn);

    /** 
     * Return a new extent for the given type.
     */
    public KodoExtent newExtent(Class type, boolean subs);

    /** 
     * Create a new single-string query.  
     */
    public KodoQuery newQuery(String lang, Object query);

    /** 
     * Close internal connections, resources, etc. 
     */
    public void close();

    /**
     * Return a serializable representation of the state manager's
     * version.
     */
    public Serializable detachVersion(KodoStateManager sm);

    /**
     * Return a version suitable for affixing to the given state manager
     * from a previous call to {@link #detachVersion}.
     */
    public Object attachVersion(KodoStateManager sm, Serializable val);

    /**
     * Return an ordering value for the two given versions.
     */
    public int compareVersion(KodoStateManager sm, Object v1, Object v2);

    /**
     * Return a generator for the given type.
     */
    public SequenceGenerator getSequenceGenerator(Class type);
}
