/*
 * Declares every setting of a JDO runtime as accessor pairs on top of the base Configuration. Most
 * plugin properties have a string setter and getter, and some add a typed setter with a
 * get...Instance getter or a new...Instance factory. Modes also have an int setter and a
 * get...Constant getter, and list properties have an array setter and a get...List getter. The
 * metadata repository, data cache manager and remote commit event manager are set and read as
 * objects. DataCacheManager builds caches through newDataCacheInstance and newQueryCacheInstance,
 * and DataCacheStoreManager reaches the query cache through getDataCacheManager.
 */
package kodo.conf;

import com.belridex.conf.Configuration;
import com.belridex.license.License;
import com.belridex.manage.Manager;

import kodo.datacache.DataCache;
import kodo.datacache.DataCacheManager;
import kodo.datacache.QueryCache;
import kodo.ee.ManagedRuntime;
import kodo.event.RemoteCommitEventManager;
import kodo.event.RemoteCommitProvider;
import kodo.manage.KodoTimeWatchManager;
import kodo.meta.JDOMetaDataRepository;
import kodo.query.AggregateListener;
import kodo.query.FilterListener;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.PersistenceManagerImpl;
import kodo.util.ClassResolver;
import kodo.util.ProxyManager;

/**
 * The settings of a JDO runtime: plugin names and their instances, the
 * standard JDO options and the shared singletons. Each property has a
 * string setter for properties files and typed forms for code.
 *
 * @see JDOConfigurationImpl
 */
public interface JDOConfiguration
    extends Configuration
{
    /**
     * The license key is held as a plain string, with no typed overload.
     */
    public void setLicenseKey (String licenseKey);
    public String getLicenseKey ();

    /**
     * DataCacheManager calls assertCapabilities with the data cache capability on this license
     * before it builds any cache.
     */
    public License getLicense ();

    /**
     * The string and ClassResolver setters set one property, and getClassResolverInstance returns
     * the object form.
     */
    public void setClassResolver (String classResolver);
    public String getClassResolver ();
    public void setClassResolver (ClassResolver classResolver);
    public ClassResolver getClassResolverInstance ();

    public void setPersistenceManagerImpl (String persistenceManager);
    public String getPersistenceManagerImpl ();
    /**
     * The user name and password are passed per call, so each persistence manager can connect as a
     * different user.
     */
    public PersistenceManagerImpl newPersistenceManagerImplInstance
        (String user, String pass);

    /**
     * DataCacheManager reads a null result from newDataCacheInstance as caching turned off. It
     * calls the factory again for each further named cache it creates.
     */
    public void setDataCache (String dataCache);
    public String getDataCache ();
    public DataCache newDataCacheInstance ();

    /**
     * The int and Integer overloads set one timeout, and getDataCacheTimeout always returns the
     * primitive form.
     */
    public void setDataCacheTimeout (int dataCacheTimeout);
    public void setDataCacheTimeout (Integer dataCacheTimeout);
    public int getDataCacheTimeout ();

    /**
     * newQueryCacheInstance is called once, by the DataCacheManager constructor, and only after a
     * data cache has been made.
     */
    public void setQueryCache (String queryCache);
    public String getQueryCache ();
    public QueryCache newQueryCacheInstance ();

    /**
     * The provider is named here, while the shared RemoteCommitEventManager is set further down.
     */
    public void setRemoteCommitProvider (String remoteCommitProvider);
    public String getRemoteCommitProvider ();
    public RemoteCommitProvider newRemoteCommitProviderInstance ();

    /**
     * The string mode and the managed flag below are two views of the transaction mode.
     */
    public void setTransactionMode (String transactionMode);
    public String getTransactionMode ();

    public void setTransactionModeManaged (boolean managed);
    public boolean isTransactionModeManaged ();

    /**
     * As with the class resolver, a named runtime or an instance can be set, and
     * getManagedRuntimeInstance returns the object.
     */
    public void setManagedRuntime (String managedRuntime);
    public String getManagedRuntime ();
    public void setManagedRuntime (ManagedRuntime managedRuntime);
    public ManagedRuntime getManagedRuntimeInstance ();

    public void setProxyManager (String proxyManager);
    public String getProxyManager ();
    public void setProxyManager (ProxyManager proxyManager);
    public ProxyManager getProxyManagerInstance ();

    /**
     * Connection and factory property lists are given as single strings.
     */
    public void setConnectionProperties (String connectionProperties);
    public String getConnectionProperties ();

    public void setConnectionFactoryProperties
        (String connectionFactoryProperties);
    public String getConnectionFactoryProperties ();

    /**
     * The Connection2 properties mirror the Connection properties below, each held as its own
     * string.
     */
    public void setConnection2UserName (String connection2UserName);
    public String getConnection2UserName ();

    public void setConnection2Password (String connection2Password);
    public String getConnection2Password ();

    public void setConnection2URL (String connection2URL);
    public String getConnection2URL ();

    public void setConnection2DriverName (String driverName);
    public String getConnection2DriverName ();

    public void setConnection2Properties (String connection2Properties);
    public String getConnection2Properties ();

    public void setConnectionFactory2Properties
        (String connectionFactory2Properties);
    public String getConnectionFactory2Properties ();

    public void setPersistenceManagerFactoryClass (String pmFactoryClass);
    public String getPersistenceManagerFactoryClass ();

    /**
     * Each standard JDO flag here has boolean and Boolean setters and a primitive getter.
     */
    public void setOptimistic (boolean optimistic);
    public void setOptimistic (Boolean optimistic);
    public boolean getOptimistic ();

    public void setRetainValues (boolean retainValues);
    public void setRetainValues (Boolean retainValues);
    public boolean getRetainValues ();

    public void setRestoreValues (boolean restoreValues);
    public void setRestoreValues (Boolean restoreValues);
    public boolean getRestoreValues ();

    public void setIgnoreCache (boolean ignoreCache);
    public void setIgnoreCache (Boolean ignoreCache);
    public boolean getIgnoreCache ();

    public void setNontransactionalRead (boolean nontransactionalRead);
    public void setNontransactionalRead (Boolean nontransactionalRead);
    public boolean getNontransactionalRead ();

    public void setNontransactionalWrite (boolean nontransactionalWrite);
    public void setNontransactionalWrite (Boolean nontransactionalWrite);
    public boolean getNontransactionalWrite ();

    public void setMultithreaded (boolean multithreaded);
    public void setMultithreaded (Boolean multithreaded);
    public boolean getMultithreaded ();

    public void setConnectionUserName (String connectionUserName);
    public String getConnectionUserName ();

    public void setConnectionPassword (String connectionPassword);
    public String getConnectionPassword ();

    public void setConnectionURL (String connectionURL);
    public String getConnectionURL ();

    public void setConnectionDriverName (String driverName);
    public String getConnectionDriverName ();

    public void setConnectionFactoryName (String connectionFactoryName);
    public String getConnectionFactoryName ();

    /**
     * The factory is typed as Object, so any kind of connection factory can be set directly. The
     * name setter above is the string form.
     */
    public void setConnectionFactory (Object connectionFactory);
    public Object getConnectionFactory ();

    public void setConnectionFactory2Name (String connectionFactory2Name);
    public String getConnectionFactory2Name ();

    public void setConnectionFactory2 (Object factory);
    public Object getConnectionFactory2 ();

    /**
     * getEagerFetchMode returns the string form and getEagerFetchModeConstant returns the int
     * form.
     */
    public void setEagerFetchMode (String eagerFetchMode);
    public String getEagerFetchMode ();
    public void setEagerFetchMode (int eagerFetchMode);
    public int getEagerFetchModeConstant ();

    public void setFetchBatchSize (int fetchBatchSize);
    public void setFetchBatchSize (Integer fetchBatchSize);
    public int getFetchBatchSize ();

    /**
     * The groups can be set as one string or as an array, and getFetchGroupsList returns them as
     * an array.
     */
    public void setFetchGroups (String fetchGroups);
    public String getFetchGroups ();
    public String[] getFetchGroupsList ();
    public void setFetchGroups (String[] fetchGroups);

    /**
     * Flush behaviour before queries follows the same string and int constant pairing as the eager
     * fetch mode.
     */
    public void setFlushBeforeQueries (String flush);
    public String getFlushBeforeQueries ();
    public void setFlushBeforeQueries (int flush);
    public int getFlushBeforeQueriesConstant ();

    public boolean getRestoreMutableValues ();
    public void setRestoreMutableValues (boolean restore);
    public void setRestoreMutableValues (Boolean restore);

    public boolean getRetainValuesInOptimistic ();
    public void setRetainValuesInOptimistic (boolean retain);
    public void setRetainValuesInOptimistic (Boolean retain);

    public boolean getCopyObjectIds ();
    public void setCopyObjectIds (boolean copy);
    public void setCopyObjectIds (Boolean copy);

    /**
     * The connection retain mode uses the same string and int constant pairing.
     */
    public void setConnectionRetainMode (String connectionRetainMode);
    public String getConnectionRetainMode ();
    public void setConnectionRetainMode (int connectionRetainMode);
    public int getConnectionRetainModeConstant ();

    /**
     * Listeners can be named in a string or given as instances, and getFilterListenerInstances
     * returns the instances.
     */
    public void setFilterListeners (String filterListeners);
    public String getFilterListeners ();
    public void setFilterListeners (FilterListener[] listeners);

    public FilterListener[] getFilterListenerInstances ();

    public void setAggregateListeners (String aggregateListeners);
    public String getAggregateListeners ();
    public void setAggregateListeners (AggregateListener[] list);

    public AggregateListener[] getAggregateListenerInstances ();

    /**
     * Persistent classes are given as one string or an array of names, and
     * getPersistentClassesList returns the array.
     */
    public void setPersistentClasses (String persistentClasses);
    public String getPersistentClasses ();
    public void setPersistentClasses (String[] persistentClasses);
    public String[] getPersistentClassesList ();

    /**
     * DataCacheManager walks getMetaDatas of this repository to map the changed class names of a
     * remote commit to Class objects.
     */
    public void setMetaDataRepository (JDOMetaDataRepository metaRepos);
    public JDOMetaDataRepository getMetaDataRepository ();

    /**
     * DataCacheStoreManager reads the query cache through this manager at the end of each commit.
     */
    public void setDataCacheManager (DataCacheManager dataCacheManager);
    public DataCacheManager getDataCacheManager ();

    /**
     * DataCacheManager registers itself here only when areRemoteEventsEnabled is true.
     */
    public void setRemoteCommitEventManager (RemoteCommitEventManager eventory);
    public RemoteCommitEventManager getRemoteCommitEventManager ();

    /**
     * A fresh FetchConfiguration is returned on each call.
     */
    public FetchConfiguration newFetchConfigurationInstance ();

    public void setManagementServer (String managementServer);
    public String getManagementServer ();

    public void setManagementUI (String managementUI);
    public String getManagementUI ();

    /**
     * DataCacheManager registers each cache that is Watchable with this Manager, under the key
     * DataCache followed by the cache name.
     */
    public Manager getManagerInstance ();

    public KodoTimeWatchManager getTimeWatchManager ();
}
