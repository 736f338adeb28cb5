/*
 * Holds the settings for a persistence runtime as named, typed values registered with the parent
 * configuration, and turns plugin settings into live objects on demand. The constructor gives many
 * values aliases and defaults before loading defaults, so the string and typed views of a setting
 * agree from the start. Setters check the frozen state first and report a violation as a user
 * error. Instance getters build their object once under this object's lock and cache it, while the
 * newXInstance methods build a fresh object on each call. Freezing also builds the management
 * server and UI, and close shuts down only those managers that were actually built.
 */
package kodo.conf;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.ConfigurationImpl;
import com.belridex.conf.Configurations;
import com.belridex.conf.IntValue;
import com.belridex.conf.PluginListValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.StringListValue;
import com.belridex.conf.StringValue;
import com.belridex.license.License;
import com.belridex.manage.Manager;
import com.belridex.manage.ManagerServer;
import com.belridex.manage.ManagerUI;

import kodo.datacache.DataCache;
import kodo.datacache.DataCacheManager;
import kodo.datacache.QueryCache;
import kodo.ee.ManagedRuntime;
import kodo.event.RemoteCommitEventManager;
import kodo.event.RemoteCommitProvider;
import kodo.manage.KodoTimeWatchManager;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;
import kodo.query.AggregateListener;
import kodo.query.FilterListener;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.FetchConfigurationImpl;
import kodo.runtime.PersistenceManagerImpl;
import kodo.util.ClassResolver;
import kodo.util.ProxyManager;
import kodo.util.UserException;

/**
 * <P>Standard implementation of configuration used by Kodo
 * JDO.</P>
 *
 * @see JDOConfiguration
 */
public class JDOConfigurationImpl
    extends ConfigurationImpl
    implements JDOConfiguration
{
    // plugin instances; created lazily on first access or set directly.
    protected Object connectionFactory = null;
    /**
     * Filled by a lookup of its own name setting, separately from the first connection factory, so
     * each name resolves on its own.
     */
    protected Object connectionFactory2 = null;
    /**
     * The cached plugin instances below stay null until their getter builds them or a setter
     * assigns them. An assigned instance wins over the configured class name, because each getter
     * only builds when its field is null.
     */
    protected ProxyManager proxyManager = null;
    /**
     * Null means the array has not been built yet. A zero-length array means the list setting
     * names no listeners, and it is cached like any other array.
     */
    protected FilterListener[] filterListeners = null;
    protected AggregateListener[] aggregateListeners = null;
    protected JDOMetaDataRepository metaRepos = null;
    protected ClassResolver classResolver = null;
    protected License license = null;
    protected ManagedRuntime managedRuntime = null;
    protected DataCacheManager dataCacheManager = null;
    protected RemoteCommitEventManager remoteEventManager = null;
    /**
     * The Manager, its server and its UI are built together by getManagerInstance. close also
     * reads managerServer.
     */
    protected Manager managerInstance = null;
    protected ManagerServer managerServer = null;
    protected ManagerUI managerUI = null;
    /**
     * Built by getTimeWatchManager, which reads this field outside the lock on its first check.
     */
    protected KodoTimeWatchManager timeWatchManager = null;

    // values
    private final StringValue licenseKey = addString("kodo.LicenseKey");
    /**
     * Each addX call registers a value with the parent under its property key. As field
     * initializers, these run right after the parent constructor returns and before the rest of
     * this class's constructor body, so every value exists by the time the constructor sets
     * aliases and defaults.
     */
    private final PluginValue classResolverPlugin =
        addPlugin("kodo.ClassResolver");
    private final PluginValue pmPlugin = addPlugin("kodo.PersistenceManagerImpl");
    private final PluginValue dataCachePlugin = addPlugin("kodo.DataCache");
    private final IntValue dataCacheTimeout = addInt("kodo.DataCacheTimeout");
    private final PluginValue queryCachePlugin = addPlugin("kodo.QueryCache");
    private final PluginValue remoteProviderPlugin = addPlugin
        ("kodo.RemoteCommitProvider");
    private final PluginValue managedRuntimePlugin =
        addPlugin("kodo.ManagedRuntime");
    private final IntValue eagerFetchMode = addInt("kodo.EagerFetchMode");
    private final IntValue fetchBatchSize = addInt("kodo.FetchBatchSize");
    private final StringListValue fetchGroups =
        addStringList("kodo.FetchGroups");
    private final IntValue flushBeforeQueries = addInt
        ("kodo.FlushBeforeQueries");
    private final BooleanValue restoreMutableValues = addBoolean
        ("kodo.RestoreMutableValues");
    private final BooleanValue retainValuesInOptimistic = addBoolean
        ("kodo.RetainValuesInOptimistic");
    private final BooleanValue copyObjectIds = addBoolean
        ("kodo.CopyObjectIds");
    private final BooleanValue transactionMode =
        addBoolean("kodo.TransactionMode");
    private final IntValue connectionRetainMode =
        addInt("kodo.ConnectionRetainMode");
    private final PluginListValue filterListenerPlugins =
        addPluginList("kodo.FilterListeners");
    private final PluginListValue aggregateListenerPlugins =
        addPluginList("kodo.AggregateListeners");
    private final StringListValue persistentClasses =
        addStringList("kodo.PersistentClasses");
    private final PluginValue proxyManagerPlugin =
        addPlugin("kodo.ProxyManager");
    private final StringValue connectionProperties =
        addString("kodo.ConnectionProperties");
    private final StringValue connectionFactoryProperties =
        addString("kodo.ConnectionFactoryProperties");
    private final StringValue connection2UserName =
        addString("kodo.Connection2UserName");
    private final StringValue connection2Password =
        addString("kodo.Connection2Password");
    private final StringValue connection2URL = addString("kodo.Connection2URL");
    private final StringValue connection2DriverName =
        addString("kodo.Connection2DriverName");
    private final StringValue connection2Properties =
        addString("kodo.Connection2Properties");
    private final StringValue connectionFactory2Properties =
        addString("kodo.ConnectionFactory2Properties");
    private final PluginValue pmFactoryPlugin = addPlugin
        ("javax.jdo.PersistenceManagerFactoryClass");
    private final BooleanValue optimistic =
        addBoolean("javax.jdo.option.Optimistic");
    private final BooleanValue retainValues =
        addBoolean("javax.jdo.option.RetainValues");
    private final BooleanValue restoreValues =
        addBoolean("javax.jdo.option.RestoreValues");
    private final BooleanValue ignoreCache =
        addBoolean("javax.jdo.option.IgnoreCache");
    private final BooleanValue nontransactionalRead =
        addBoolean("javax.jdo.option.NontransactionalRead");
    private final BooleanValue nontransactionalWrite =
        addBoolean("javax.jdo.option.NontransactionalWrite");
    private final BooleanValue multithreaded =
        addBoolean("javax.jdo.option.Multithreaded");
    private final StringValue connectionUserName =
        addString("javax.jdo.option.ConnectionUserName");
    private final StringValue connectionPassword =
        addString("javax.jdo.option.ConnectionPassword");
    private final StringValue connectionURL =
        addString("javax.jdo.option.ConnectionURL");
    private final StringValue connectionDriverName =
        addString("javax.jdo.option.ConnectionDriverName");
    private final StringValue connectionFactoryName =
        addString("javax.jdo.option.ConnectionFactoryName");
    private final StringValue connectionFactory2Name =
        addString("javax.jdo.option.ConnectionFactory2Name");
    private final PluginValue managementServerPlugin =
        addPlugin("kodo.ManagementServer");
    private final PluginValue managementUIPlugin =
        addPlugin("kodo.ManagementUI");

    /**
     * Loads defaults at once, after every alias and default set by the other constructor is in
     * place.
     */
    public JDOConfigurationImpl() {
        this(true);
    }

    /**
     * When super(false) runs, the field initializers above have not yet run, so no value is
     * registered yet. Loading defaults at that point would find none of them.
     */
    public JDOConfigurationImpl(boolean loadDefaults) {
        // defer loading defaults until all values are registered
        super(false);

        // set plugin defaults
        String[] aliases = { "spec", "kodo.util.SpecClassResolver" };
        // Alias arrays alternate an alias with the value it stands for, so index 0 is the first
        // alias and index 1 its class. Using that pair for both the default and the class name
        // means a fresh configuration names "spec" with its matching class already chosen.
        this.classResolverPlugin.setAliases(aliases);
        this.classResolverPlugin.setDefault(aliases[0]);
        this.classResolverPlugin.setClassName(aliases[1]);

        // The assignment inside the argument replaces the local array first. The aliases[0] and
        // aliases[1] reads below therefore refer to the new pair, not to the class resolver's
        // pair.
        this.pmPlugin.setAliases(aliases = new String[] {
            "default", "kodo.runtime.PersistenceManagerImpl" });
        this.pmPlugin.setDefault(aliases[0]);
        this.pmPlugin.setClassName(aliases[1]);

        // Three alias pairs. The default alias "false" is the one paired with null, so by default
        // no cache class is named.
        this.dataCachePlugin.setAliases(aliases = new String[] {
            "false", null, "true", "kodo.datacache.CacheImpl", "tangosol", 
            "kodo.datacache.TangosolCache" });
        this.dataCachePlugin.setDefault(aliases[0]);
        // The default text and the current int are set to the same number. This keeps the string
        // and int views in agreement even before loadDefaults runs.
        this.dataCacheTimeout.setDefault("-1");
        this.dataCacheTimeout.set(-1);

        // Unlike the data cache, the default here is the alias paired with a class, and that class
        // is also set as the current class name.
        this.queryCachePlugin.setAliases(aliases = new String[] {
            "true", "kodo.datacache.QueryCacheImpl", "false", null });
        this.queryCachePlugin.setDefault(aliases[0]);
        this.queryCachePlugin.setClassName(aliases[1]);

        // Only aliases are given for the commit provider; this constructor sets no default or
        // class name for it.
        this.remoteProviderPlugin.setAliases(aliases = new String[] {
            "sjvm", "kodo.event.SingleJVMRemoteCommitProvider",
            "jms", "kodo.event.JMSRemoteCommitProvider",
            "tcp", "kodo.event.TCPRemoteCommitProvider" });

        // The default alias "auto" and its class are set as a pair, as with the class resolver.
        this.managedRuntimePlugin.setAliases(aliases = new String[] {
            "auto", "kodo.ee.AutomaticManagedRuntime",
            "jndi", "kodo.ee.JNDIManagedRuntime",
            "invocation", "kodo.ee.InvocationManagedRuntime" });
        this.managedRuntimePlugin.setDefault(aliases[0]);
        this.managedRuntimePlugin.setClassName(aliases[1]);

        // set value defaults
        this.eagerFetchMode.setAliases(aliases = new String[] {
            "multiple", String.valueOf(2),
            "single", String.valueOf(1),
            "none", String.valueOf(0) });
        // The default alias "multiple" is paired with 2, and 2 is also set as the current int, so
        // the string and int views start out matching. By the same table, "none" stands for 0.
        this.eagerFetchMode.setDefault(aliases[0]);
        this.eagerFetchMode.set(2);
        // Batch size has no aliases; its default text and its current int are both -1.
        this.fetchBatchSize.setDefault("-1");
        this.fetchBatchSize.set(-1);
        // In this table "true" stands for 0 and "false" for 1, so the int constant must not be
        // read as a boolean. The default "with-connection" stands for 2, which is also set as the
        // current int.
        this.flushBeforeQueries.setAliases(aliases = new String[] {
            "with-connection", String.valueOf(2),
            "true", String.valueOf(0),
            "false", String.valueOf(1) });
        this.flushBeforeQueries.setDefault(aliases[0]);
        this.flushBeforeQueries.set(2);

        // These aliases map to boolean text: "managed" stands for "true" and "local" for "false".
        // The default is "local".
        this.transactionMode.setAliases(aliases = new String[] {
            "local", "false", "managed", "true" });
        this.transactionMode.setDefault(aliases[0]);

        // The three modes are numbered 0 to 2 in the order listed. The default "on-demand" pairs
        // with 0, which is also set as the current int.
        this.connectionRetainMode.setAliases(aliases = new String[] {
            "on-demand", String.valueOf(0),
            "transaction", String.valueOf(1),
            "persistence-manager", String.valueOf(2) });
        this.connectionRetainMode.setDefault(aliases[0]);
        this.connectionRetainMode.set(0);

        // Same default-and-class pattern as the class resolver.
        this.proxyManagerPlugin.setAliases(aliases = new String[] {
            "default", "kodo.util.ProxyManagerImpl" });
        this.proxyManagerPlugin.setDefault(aliases[0]);
        this.proxyManagerPlugin.setClassName(aliases[1]);

        // Each option's default text and current value are set together. Of the JDO options
        // registered above, five default to true here. NontransactionalWrite and Multithreaded get
        // no default in this constructor.
        this.optimistic.setDefault("true");
        this.optimistic.set(true);
        this.retainValues.setDefault("true");
        this.retainValues.set(true);
        this.restoreValues.setDefault("true");
        this.restoreValues.set(true);
        this.ignoreCache.setDefault("true");
        this.ignoreCache.set(true);
        this.nontransactionalRead.setDefault("true");
        this.nontransactionalRead.set(true);

        // The default "false" pairs with null, so no server class is named unless one is
        // configured. getManagerInstance wires and starts a server only when an instance is
        // actually produced.
        this.managementServerPlugin.setAliases(aliases = new String[] {
            "false", null, "true", "com.belridex.manage.ManagerServerImpl"
        });
        this.managementServerPlugin.setDefault(aliases[0]);

        // The UI follows the same pattern: "none" pairs with null and "gui" with a class.
        this.managementUIPlugin.setAliases(aliases = new String[] {
            "none", null, "gui", "com.belridex.manage.ManagerUIImpl"
        });
        this.managementUIPlugin.setDefault(aliases[0]);

        // Runs last, after every alias and default above, so loading sees the complete alias
        // tables.
        if (loadDefaults)
            loadDefaults();
    }

    protected String getProductName() {
        return "kodo";
    }

    /**
     * Like every setter here that calls assertNotFrozen, this throws a UserException once the
     * configuration is frozen, before anything changes.
     */
    public void setLicenseKey(String licenseKey) {
        assertNotFrozen();
        this.licenseKey.setString(licenseKey);
    }

    public String getLicenseKey() {
        return licenseKey.getString();
    }

    /**
     * Built once from the key text that is current at the first call. A later setLicenseKey does
     * not rebuild a license already cached here. The method is synchronized, so concurrent first
     * calls build only one license.
     */
    public synchronized License getLicense() {
        if (license == null)
            license = new License(licenseKey.getString(),
                new JDOCapabilities());
        return license;
    }

    /**
     * Stores the alias or class text. The cached instance is not replaced by this call if one
     * already exists.
     */
    public void setClassResolver(String classResolver) {
        assertNotFrozen();
        classResolverPlugin.setString(classResolver);
    }

    public String getClassResolver() {
        return classResolverPlugin.getString();
    }

    /**
     * An instance set here is returned as is by getClassResolverInstance, because that getter only
     * builds when the field is null. Passing null makes the next getter call build from the plugin
     * setting again.
     */
    public synchronized void setClassResolver (ClassResolver classResolver) {
        assertNotFrozen();
        this.classResolver = classResolver;
    }

    /**
     * Builds from the plugin's class name and properties, passing this configuration and the class
     * loader of the ClassResolver type. The ternary loads that type once into a static field and
     * reuses it afterwards. If the build yields null, the field stays null and the next call tries
     * again.
     */
    public synchronized ClassResolver getClassResolverInstance() {
        if (classResolver == null)
            classResolver = (ClassResolver) Configurations.createInstance
                (classResolverPlugin.getClassName(),
                    classResolverPlugin.getProperties(),
                    this, ((classResolverClass == null) ?
                        (classResolverClass =
                            classForName("kodo.util.ClassResolver")) :
                        classResolverClass).getClassLoader());
        return classResolver;
    }

    public void setPersistenceManagerImpl(String persistenceManager) {
        assertNotFrozen();
        pmPlugin.setString(persistenceManager);
    }

    public String getPersistenceManagerImpl() {
        return pmPlugin.getString();
    }

    /**
     * Unlike the cached instance getters, this builds a new object on every call and keeps no
     * reference to it.
     */
    public PersistenceManagerImpl newPersistenceManagerImplInstance
        (String user, String pass) {
        return (PersistenceManagerImpl) Configurations.createInstance
            (pmPlugin.getClassName(),
                pmPlugin.getProperties(),
                this, ((persistenceManagerImplClass == null) ?
                    (persistenceManagerImplClass = classForName
                        ("kodo.runtime.PersistenceManagerImpl")) :
                    persistenceManagerImplClass).getClassLoader());
    }

    /**
     * Changes only the setting; caches already built by newDataCacheInstance keep their class.
     */
    public void setDataCache(String dataCache) {
        assertNotFrozen();
        dataCachePlugin.setString(dataCache);
    }

    public String getDataCache() {
        return dataCachePlugin.getString();
    }

    /**
     * Builds a fresh instance on every call, using the loader of the DataCache type.
     */
    public DataCache newDataCacheInstance() {
        return (DataCache) Configurations.createInstance(dataCachePlugin.
            getClassName(),
            dataCachePlugin.getProperties(),
            this, ((dataCacheClass == null) ?
                (dataCacheClass = classForName("kodo.datacache.DataCache"))
                : dataCacheClass).getClassLoader());
    }

    public void setDataCacheTimeout(int dataCacheTimeout) {
        assertNotFrozen();
        this.dataCacheTimeout.set(dataCacheTimeout);
    }

    /**
     * Wrapper overload: a null argument is ignored and leaves the current timeout. Otherwise the
     * int setter runs, including its frozen check.
     */
    public void setDataCacheTimeout(Integer dataCacheTimeout) {
        if (dataCacheTimeout != null)
            setDataCacheTimeout(dataCacheTimeout.intValue());
    }

    public int getDataCacheTimeout() {
        return dataCacheTimeout.get();
    }

    public void setQueryCache(String queryCache) {
        assertNotFrozen();
        queryCachePlugin.setString(queryCache);
    }

    public String getQueryCache() {
        return queryCachePlugin.getString();
    }

    /**
     * Builds a fresh query cache on every call; with the defaults from the constructor, the class
     * set at index 1 of its aliases is used.
     */
    public QueryCache newQueryCacheInstance () {
        return (QueryCache) Configurations.createInstance
            (queryCachePlugin.getClassName(),
                queryCachePlugin.getProperties(),
                this, ((queryCacheClass == null) ?
                    (queryCacheClass =
                        classForName("kodo.datacache.QueryCache")) :
                    queryCacheClass).getClassLoader());
    }

	public void setRemoteCommitProvider(String remoteCommitProvider) {
		assertNotFrozen();
        remoteProviderPlugin.setString(remoteCommitProvider);
	}

	public String getRemoteCommitProvider() {
        return remoteProviderPlugin.getString();
    }

	/**
	 * Builds a new provider on every call. This plugin has no default set in the constructor, so
	 * its class comes from whatever the configuration supplies.
	 */
	public RemoteCommitProvider newRemoteCommitProviderInstance () {
		return (RemoteCommitProvider) Configurations.createInstance
            (remoteProviderPlugin.getClassName(),
                remoteProviderPlugin.getProperties(),
                this, ((remoteCommitProviderClass == null) ?
                    (remoteCommitProviderClass =
                        classForName("kodo.event.RemoteCommitProvider")) :
                    remoteCommitProviderClass).getClassLoader());
	}

    public void setTransactionMode(String transactionMode) {
        assertNotFrozen();
        this.transactionMode.setString(transactionMode);
    }

    public String getTransactionMode() {
        return transactionMode.getString();
    }

    /**
     * Writes the boolean directly; getTransactionMode then gives the string form of that same
     * value.
     */
    public void setTransactionModeManaged(boolean managed) {
        assertNotFrozen();
        this.transactionMode.set(managed);
    }

    public boolean isTransactionModeManaged() {
        return transactionMode.get();
    }

    public void setManagedRuntime(String managedRuntime) {
        assertNotFrozen();
        this.managedRuntimePlugin.setString(managedRuntime);
    }

    public String getManagedRuntime() {
        return managedRuntimePlugin.getString();
    }

    public synchronized void setManagedRuntime(ManagedRuntime managedRuntime) {
        assertNotFrozen();
        this.managedRuntime = managedRuntime;
    }

    /**
     * Uses the same build-once-and-cache rule as the class resolver. The lock keeps two threads
     * from building two runtimes.
     */
    public synchronized ManagedRuntime getManagedRuntimeInstance() {
        if (managedRuntime == null) {
            managedRuntime = (ManagedRuntime) Configurations.createInstance
                (managedRuntimePlugin.getClassName(),
                    managedRuntimePlugin.getProperties(),
                    this, ((managedRuntimeClass == null) ?
                        (managedRuntimeClass =
                            classForName("kodo.ee.ManagedRuntime")) :
                        managedRuntimeClass).getClassLoader());
        }
        return managedRuntime;
    }

    public void setProxyManager(String proxyManager) {
        assertNotFrozen();
        this.proxyManagerPlugin.setString(proxyManager);
    }

    public String getProxyManager() {
        return proxyManagerPlugin.getString();
    }

    public synchronized void setProxyManager(ProxyManager proxyManager) {
        assertNotFrozen();
        this.proxyManager = proxyManager;
    }

    /**
     * Same build-once rule, using the loader of the ProxyManager type.
     */
    public synchronized ProxyManager getProxyManagerInstance() {
        if (proxyManager == null) {
            proxyManager = (ProxyManager) Configurations.createInstance
                (proxyManagerPlugin.getClassName(),
                    proxyManagerPlugin.getProperties(),
                    this, ((proxyManagerClass == null) ?
                        (proxyManagerClass =
                            classForName("kodo.util.ProxyManager")) :
                        proxyManagerClass).getClassLoader());
        }
        return proxyManager;
    }

    /**
     * This connection text and the ones below are stored as text only; nothing in this class
     * parses them.
     */
    public void setConnectionProperties(String connectionProperties) {
        assertNotFrozen();
        this.connectionProperties.setString(connectionProperties);
    }

    public String getConnectionProperties() {
        return connectionProperties.getString();
    }

    public void setConnectionFactoryProperties(String connectionFactoryProperties) {
        assertNotFrozen();
        this.connectionFactoryProperties.setString(connectionFactoryProperties);
    }

    public String getConnectionFactoryProperties() {
        return connectionFactoryProperties.getString();
    }

    public void setConnection2UserName(String connection2UserName) {
        assertNotFrozen();
        this.connection2UserName.setString(connection2UserName);
    }

    public String getConnection2UserName() {
        return connection2UserName.getString();
    }

    public void setConnection2Password(String connection2Password) {
        assertNotFrozen();
        this.connection2Password.setString(connection2Password);
    }

    public String getConnection2Password() {
        return connection2Password.getString();
    }

    public void setConnection2URL(String connection2URL) {
        assertNotFrozen();
        this.connection2URL.setString(connection2URL);
    }

    public String getConnection2URL() {
        return connection2URL.getString();
    }

    public void setConnection2DriverName(String driverName) {
        assertNotFrozen();
        this.connection2DriverName.setString(driverName);
    }

    public String getConnection2DriverName() {
        return connection2DriverName.getString();
    }

    public void setConnection2Properties(String connection2Properties) {
        assertNotFrozen();
        this.connection2Properties.setString(connection2Properties);
    }

    public String getConnection2Properties() {
        return connection2Properties.getString();
    }

    public void setConnectionFactory2Properties(String
        connectionFactory2Properties) {
        assertNotFrozen();
        this.connectionFactory2Properties.setString
            (connectionFactory2Properties);
    }

    public String getConnectionFactory2Properties() {
        return connectionFactory2Properties.getString();
    }

    /**
     * Stored as a plugin value, but this class never builds an instance of it.
     */
    public void setPersistenceManagerFactoryClass(String pmFactoryClass) {
        assertNotFrozen();
        pmFactoryPlugin.setString(pmFactoryClass);
    }

    public String getPersistenceManagerFactoryClass() {
        return pmFactoryPlugin.getString();
    }

    public void setOptimistic(boolean optimistic) {
        assertNotFrozen();
        this.optimistic.set(optimistic);
    }

    /**
     * A null Boolean is ignored, so an unset wrapper does not clear the option. The other wrapper
     * overloads below follow the same rule.
     */
    public void setOptimistic(Boolean optimistic) {
        if (optimistic != null)
            setOptimistic(optimistic.booleanValue());
    }

    public boolean getOptimistic() {
        return optimistic.get();
    }

    public void setRetainValues(boolean retainValues) {
        assertNotFrozen();
        this.retainValues.set(retainValues);
    }

    public void setRetainValues(Boolean retainValues) {
        if (retainValues != null)
            setRetainValues(retainValues.booleanValue());
    }

    public boolean getRetainValues() {
        return retainValues.get();
    }

    public void setRestoreValues(boolean restoreValues) {
        assertNotFrozen();
        this.restoreValues.set(restoreValues);
    }

    public void setRestoreValues(Boolean restoreValues) {
        if (restoreValues != null)
            setRestoreValues(restoreValues.booleanValue());
    }

    public boolean getRestoreValues() {
        return restoreValues.get();
    }

    public void setIgnoreCache(boolean ignoreCache) {
        assertNotFrozen();
        this.ignoreCache.set(ignoreCache);
    }

    public void setIgnoreCache(Boolean ignoreCache) {
        if (ignoreCache != null)
            setIgnoreCache(ignoreCache.booleanValue());
    }

    public boolean getIgnoreCache() {
        return ignoreCache.get();
    }

    public void setNontransactionalRead(boolean nontransactionalRead) {
        assertNotFrozen();
        this.nontransactionalRead.set(nontransactionalRead);
    }

    public void setNontransactionalRead(Boolean nontransactionalRead) {
        if (nontransactionalRead != null)
            setNontransactionalRead(nontransactionalRead.booleanValue());
    }

    public boolean getNontransactionalRead() {
        return nontransactionalRead.get();
    }

    public void setNontransactionalWrite(boolean nontransactionalWrite) {
        assertNotFrozen();
        this.nontransactionalWrite.set(nontransactionalWrite);
    }

    public void setNontransactionalWrite(Boolean nontransactionalWrite) {
        if (nontransactionalWrite != null)
            setNontransactionalWrite(nontransactionalWrite.booleanValue());
    }

    public boolean getNontransactionalWrite() {
        return nontransactionalWrite.get();
    }

    /**
     * Only stores the flag; nothing here changes locking based on it.
     */
    public void setMultithreaded(boolean multithreaded) {
        assertNotFrozen();
        this.multithreaded.set(multithreaded);
    }

    public void setMultithreaded(Boolean multithreaded) {
        if (multithreaded != null)
            setMultithreaded(multithreaded.booleanValue());
    }

    public boolean getMultithreaded() {
        return multithreaded.get();
    }

    public void setConnectionUserName(String connectionUserName) {
        assertNotFrozen();
        this.connectionUserName.setString(connectionUserName);
    }

    public String getConnectionUserName() {
        return connectionUserName.getString();
    }

    public void setConnectionPassword(String connectionPassword) {
        assertNotFrozen();
        this.connectionPassword.setString(connectionPassword);
    }

    public String getConnectionPassword() {
        return connectionPassword.getString();
    }

    public void setConnectionURL(String connectionURL) {
        assertNotFrozen();
        this.connectionURL.setString(connectionURL);
    }

    public String getConnectionURL() {
        return connectionURL.getString();
    }

    public void setConnectionDriverName(String driverName) {
        assertNotFrozen();
        this.connectionDriverName.setString(driverName);
    }

    public String getConnectionDriverName() {
        return connectionDriverName.getString();
    }

    public void setConnectionFactoryName(String connectionFactoryName) {
        assertNotFrozen();
        this.connectionFactoryName.setString(connectionFactoryName);
    }

    public String getConnectionFactoryName() {
        return connectionFactoryName.getString();
    }

    /**
     * There is no frozen check here. An object set here is returned by getConnectionFactory
     * without any lookup.
     */
    public synchronized void setConnectionFactory(Object connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * On the first call, looks the factory up by its configured name. If the lookup gives null,
     * the field stays null and every later call looks it up again.
     */
    public synchronized Object getConnectionFactory() {
        if (connectionFactory == null)
            connectionFactory = Configurations.lookup
                (getConnectionFactoryName());
        return connectionFactory;
    }

    public void setConnectionFactory2Name(String connectionFactory2Name) {
        assertNotFrozen();
        this.connectionFactory2Name.setString(connectionFactory2Name);
    }

    public String getConnectionFactory2Name() {
        return connectionFactory2Name.getString();
    }

    public synchronized void setConnectionFactory2(Object factory) {
        this.connectionFactory2 = factory;
    }

    /**
     * Follows the same lookup rule as the first factory, but keyed by the second name setting.
     */
    public synchronized Object getConnectionFactory2() {
        if (connectionFactory2 == null)
            connectionFactory2 = Configurations.lookup
                (getConnectionFactory2Name());
        return connectionFactory2;
    }

    /**
     * Accepts an alias or its number text. Under the constructor's table, "single" stands for 1,
     * and getEagerFetchModeConstant would then return 1.
     */
    public void setEagerFetchMode(String eagerFetchMode) {
        assertNotFrozen();
        this.eagerFetchMode.setString(eagerFetchMode);
    }

    public String getEagerFetchMode() {
        return eagerFetchMode.getString();
    }

    /**
     * Int form of the same value; for example, 0 corresponds to the alias "none".
     */
    public void setEagerFetchMode(int eagerFetchMode) {
        assertNotFrozen();
        this.eagerFetchMode.set(eagerFetchMode);
    }

    public int getEagerFetchModeConstant() {
        return eagerFetchMode.get();
    }
    
    public void setFetchBatchSize (int fetchBatchSize) {
        assertNotFrozen();
        this.fetchBatchSize.set(fetchBatchSize);
    }

    /**
     * A null argument is ignored and leaves the batch size unchanged.
     */
    public void setFetchBatchSize (Integer fetchBatchSize) {
        if (fetchBatchSize != null)
            setFetchBatchSize(fetchBatchSize.intValue());
    }

    public int getFetchBatchSize () {
        return fetchBatchSize.get();
    }

    public void setFetchGroups (String fetchGroups) {
        assertNotFrozen();
        this.fetchGroups.setString(fetchGroups);
    }

    public String getFetchGroups () {
        return fetchGroups.getString();
    }

    /**
     * Array view of the same setting whose text form getFetchGroups returns.
     */
    public String[] getFetchGroupsList () {
        return fetchGroups.get();
    }

    public void setFetchGroups (String[] fetchGroups) {
        this.fetchGroups.set(fetchGroups);
    }

    public void setFlushBeforeQueries(String flush) {
        assertNotFrozen();
        flushBeforeQueries.setString(flush);
    }

    public String getFlushBeforeQueries() {
        return flushBeforeQueries.getString();
    }

    /**
     * Takes the number directly: 0 corresponds to "true", 1 to "false" and 2 to "with-connection".
     */
    public void setFlushBeforeQueries(int flush) {
        assertNotFrozen();
        flushBeforeQueries.set(flush);
    }

    public int getFlushBeforeQueriesConstant() {
        return flushBeforeQueries.get();
    }

    public boolean getRestoreMutableValues() {
        return restoreMutableValues.get();
    }

    public void setRestoreMutableValues(boolean restore) {
        assertNotFrozen();
        this.restoreMutableValues.set(restore);
    }

    public void setRestoreMutableValues(Boolean restore) {
        if (restore != null)
            setRestoreMutableValues(restore.booleanValue());
    }

    public boolean getRetainValuesInOptimistic() {
        return retainValuesInOptimistic.get();
    }

    public void setRetainValuesInOptimistic(boolean retain) {
        assertNotFrozen();
        this.retainValuesInOptimistic.set(retain);
    }

    public void setRetainValuesInOptimistic(Boolean retain) {
        if (retain != null)
            setRetainValuesInOptimistic(retain.booleanValue());
    }

    public boolean getCopyObjectIds() {
        return copyObjectIds.get();
    }

    public void setCopyObjectIds(boolean copy) {
        assertNotFrozen();
        this.copyObjectIds.set(copy);
    }

    public void setCopyObjectIds(Boolean copy) {
        if (copy != null)
            setCopyObjectIds(copy.booleanValue());
    }

    public void setConnectionRetainMode(String connectionRetainMode) {
        assertNotFrozen();
        this.connectionRetainMode.setString(connectionRetainMode);
    }

    public String getConnectionRetainMode() {
        return connectionRetainMode.getString();
    }

    /**
     * Takes the number directly: 0 is on-demand, 1 is transaction and 2 is persistence-manager.
     */
    public void setConnectionRetainMode(int connectionRetainMode) {
        assertNotFrozen();
        this.connectionRetainMode.set(connectionRetainMode);
    }

    public int getConnectionRetainModeConstant() {
        return connectionRetainMode.get();
    }

    /**
     * Changing the list text does not rebuild listeners that are already cached.
     */
    public void setFilterListeners(String filterListeners) {
        assertNotFrozen();
        filterListenerPlugins.setString(filterListeners);
    }

    public String getFilterListeners() {
        return filterListenerPlugins.getString();
    }

    /**
     * A non-null array set here is used as is; the getter never rebuilds it from the plugin list.
     */
    public synchronized void setFilterListeners(FilterListener[] listeners) {
        assertNotFrozen();
        this.filterListeners = listeners;
    }

    /**
     * Built once from the plugin list. Class names and property strings are read as parallel
     * arrays, so entry i of each array belongs to the same listener.
     */
    public synchronized FilterListener[] getFilterListenerInstances() {
        if (filterListeners == null) {
            String[] classNames = filterListenerPlugins.getClassNames();
            String[] props = filterListenerPlugins.getProperties();
            // With an empty list this is a zero-length array. That array is non-null, so it is
            // cached and not rebuilt.
            filterListeners = new FilterListener[classNames.length];
            // Each listener is created with its own properties and the FilterListener type's
            // loader, which is loaded into the static field on the first pass.
            for (int i = 0; i < classNames.length; i++)
                filterListeners[i] = (FilterListener) Configurations.
                    createInstance(classNames[i], props[i], this,
                        ((filterListenerClass == null) ?
                            (filterListenerClass =
                                classForName("kodo.query.FilterListener")) :
                            filterListenerClass).getClassLoader());
        }
        return filterListeners;
    }

    public void setAggregateListeners(String aggregateListeners) {
        assertNotFrozen();
        this.aggregateListenerPlugins.setString(aggregateListeners);
    }

    public String getAggregateListeners() {
        return aggregateListenerPlugins.getString();
    }

    public synchronized void setAggregateListeners(AggregateListener[] list) {
        assertNotFrozen();
        this.aggregateListeners = list;
    }

    /**
     * Same build as the filter listeners, with AggregateListener in place of FilterListener.
     */
    public synchronized AggregateListener[] getAggregateListenerInstances() {
        if (aggregateListeners == null) {
            String[] classNames = aggregateListenerPlugins.getClassNames();
            String[] props = aggregateListenerPlugins.getProperties();
            aggregateListeners = new AggregateListener[classNames.length];
            for (int i = 0; i < classNames.length; i++)
                aggregateListeners[i] = (AggregateListener) Configurations.
                    createInstance(classNames[i], props[i], this,
                        ((aggregateListenerClass == null) ?
                            (aggregateListenerClass =
                                classForName("kodo.query.AggregateListener")) :
                            aggregateListenerClass).getClassLoader());
        }
        return aggregateListeners;
    }

    public void setPersistentClasses(String persistentClasses) {
        assertNotFrozen();
        this.persistentClasses.setString(persistentClasses);
    }

    public String getPersistentClasses() {
        return persistentClasses.getString();
    }

    /**
     * Array form of the setting; getPersistentClassesList reads it back as an array and
     * getPersistentClasses as text.
     */
    public void setPersistentClasses(String[] persistentClasses) {
        assertNotFrozen();
        this.persistentClasses.set(persistentClasses);
    }

    public String[] getPersistentClassesList() {
        return persistentClasses.get();
    }

    public synchronized void setMetaDataRepository(JDOMetaDataRepository
        metaRepos) {
        assertNotFrozen();
        this.metaRepos = metaRepos;
    }

    /**
     * Built on the first call with this configuration passed in, unless a repository was set
     * earlier, in which case that one is returned.
     */
    public synchronized JDOMetaDataRepository getMetaDataRepository() {
        if (metaRepos == null)
            metaRepos = new JDOMetaDataRepositoryImpl(this);
        return metaRepos;
    }

    /**
     * An instance set here is the one close later shuts down, since close reads this field.
     */
    public void setDataCacheManager(DataCacheManager dataCacheManager) {
        assertNotFrozen();
        this.dataCacheManager = dataCacheManager;
    }

    /**
     * Created lazily with this configuration; close only closes it if it has been created or set.
     */
    public synchronized DataCacheManager getDataCacheManager() {
        if (dataCacheManager == null)
            dataCacheManager = new DataCacheManager(this);
        return dataCacheManager;
    }

    public void setRemoteCommitEventManager(RemoteCommitEventManager eventory) {
        assertNotFrozen();
        this.remoteEventManager = eventory;
    }

    /**
     * Created lazily in the same way; close shuts it down only if it exists.
     */
    public synchronized RemoteCommitEventManager getRemoteCommitEventManager() {
        if (remoteEventManager == null)
            remoteEventManager = new RemoteCommitEventManager(this);
        return remoteEventManager;
    }

    /**
     * Returns a new fetch configuration bound to this configuration on each call; nothing is
     * cached.
     */
    public FetchConfiguration newFetchConfigurationInstance() {
        return new FetchConfigurationImpl(this);
    }

    /**
     * Takes effect only if set before the first getManagerInstance call, since the server is built
     * once.
     */
    public void setManagementServer(String managementServer) {
        assertNotFrozen();
        managementServerPlugin.setString(managementServer);
    }

    public String getManagementServer() {
        return managementServerPlugin.getString();
    }
    
    public void setManagementUI(String managementUI) {
        assertNotFrozen();
        managementUIPlugin.setString(managementUI);
    }
    
    public String getManagementUI() {
        return managementUIPlugin.getString();
    }
    
    /**
     * Built once: first the Manager, then the server and UI plugins, each wired to that same
     * Manager. managerInstance is assigned before the plugins are built. If building a plugin
     * throws, the Manager stays cached and later calls return it without retrying the plugins.
     */
    public synchronized Manager getManagerInstance() {
        if (managerInstance == null) {
            managerInstance = new Manager();
            managerServer = (ManagerServer) Configurations.createInstance
                (managementServerPlugin.getClassName(),
                    managementServerPlugin.getProperties(),
                    this, ((managerServerClass == null) ?
                    (managerServerClass =
                        classForName("com.belridex.manage.ManagerServer"))
                    : managerServerClass).getClassLoader());
            // Only a produced server is wired and started. It runs its run method on a new thread,
            // so this call returns without waiting for it.
            if(managerServer!=null) {
                managerServer.setManagerInstance(managerInstance);
                Thread t = new Thread(managerServer);
                t.start();
            }
            
            // The UI is built only after the server thread, if any, has started.
            managerUI = (ManagerUI) Configurations.createInstance
                (managementUIPlugin.getClassName(),
                    managementUIPlugin.getProperties(),
                    this, ((managerUIClass == null) ?
                    (managerUIClass =
                        classForName("com.belridex.manage.ManagerUI"))
                    : managerUIClass).getClassLoader());
            // init runs before the thread starts, so the UI is set up before its run method
            // begins.
            if(managerUI!=null) {
                managerUI.setManagerInstance(managerInstance);
                managerUI.init();
                Thread t = new Thread(managerUI);
                t.start();
            }
        }
        return managerInstance;
    }
    
    /**
     * The first check reads the field without the lock, so calls after creation skip
     * synchronization. The second check under the lock keeps two threads that both saw null from
     * creating two managers.
     */
    public KodoTimeWatchManager getTimeWatchManager() {
        if (timeWatchManager != null)
            return timeWatchManager;
        synchronized (this) {
            if (timeWatchManager == null)
                timeWatchManager = new KodoTimeWatchManager(this);
            return timeWatchManager;
        }
    }
    
    /**
     * Closes the parent first, then only the managers that exist. The fields are read directly
     * instead of through the lazy getters, so closing never creates a manager just to close it.
     */
    public void close() {
        super.close();
        
        // close up the data cache manager
        if (dataCacheManager != null)
            dataCacheManager.close();

        // close up the remote commit event manager
        if (remoteEventManager != null)
            remoteEventManager.close();

        // Closes the management server only if getManagerInstance built one.
        if(managerServer!=null)
            managerServer.close();
    }

    /**
     * Turns the parent's IllegalStateException into a UserException, with its toString text as the
     * message and the original exception as the cause. Setters therefore report a frozen
     * configuration as a user error.
     */
    protected void assertNotFrozen() {
        // re-throw exceptions at configuration phase as user errors
        try {
            super.assertNotFrozen();
        } catch (IllegalStateException ise) {
        	throw new UserException(ise.toString(), ise);
        }
    }

    /**
     * Calls getManagerInstance on every freeze or unfreeze, so management settings must be in
     * place before the first setFrozen call. Later calls find the Manager cached and do nothing
     * more.
     */
    public void setFrozen(boolean frozen) {
        super.setFrozen(frozen);
        // trigger creation of stuff affected by management properties
        getManagerInstance();
    }
    
    /**
     * Wraps the checked ClassNotFoundException in NoClassDefFoundError, an Error. This lets the
     * plugin getters call it inline inside expressions without handling checked exceptions.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
        }
    }
    
    // lazily loaded classes whose class loaders are used to create plugins
    static Class classResolverClass;
    /**
     * These fields are static, so each is filled the first time its plugin is built on any
     * instance and then reused by all later builds.
     */
    static Class persistenceManagerImplClass;
    static Class dataCacheClass;
    static Class queryCacheClass;
	static Class remoteCommitProviderClass;
    static Class managedRuntimeClass;
    static Class proxyManagerClass;
    static Class filterListenerClass;
    static Class aggregateListenerClass;
    /**
     * Filled on the first getManagerInstance call to supply class loaders for the management
     * plugins.
     */
    static Class managerServerClass;
    static Class managerUIClass;
}
