/*
 * Holds the JDBC-specific settings and lazily builds the JDBC plugin objects and data sources from
 * them. Each setting is a typed value registered with the parent configuration, with alias tables
 * that map short names to constants or class names, and each is set through string or typed
 * setters that first check the configuration is not frozen. The plugin getters create their
 * instances on first use, cache them in protected fields, and keep them until a typed setter
 * replaces them. The dictionary, mapping factory and schema factory getters first build the main
 * connection factory, because the dictionary is created from a data source. Connection credentials
 * fall back to those captured from the first persistence manager created.
 */
package kodo.jdbc.conf;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.Configurations;
import com.belridex.conf.IntValue;
import com.belridex.conf.PluginListValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.StringListValue;
import com.belridex.conf.StringValue;
import com.belridex.jdbc.ConnectionDecorator;
import com.belridex.jdbc.JDBCListener;
import com.belridex.license.License;

import java.sql.Connection;
import java.sql.ResultSet;

import javax.sql.DataSource;

import kodo.conf.JDOConfigurationImpl;
import kodo.jdbc.meta.ClassIndicator;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.VersionIndicator;
import kodo.jdbc.runtime.JDBCFetchConfigurationImpl;
import kodo.jdbc.runtime.UpdateManager;
import kodo.jdbc.schema.DataSourceFactory;
import kodo.jdbc.schema.SchemaFactory;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.DBDictionaryFactory;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoHelper;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.PersistenceManagerImpl;

/**
 * JDBC-specific configuration.
 *
 */
public class JDBCConfigurationImpl
    extends JDOConfigurationImpl
    implements JDBCConfiguration
{
    /**
     * Cached plugin instances: each stays null until its instance getter builds it or a typed
     * setter assigns it, and is then reused.
     */
    protected DBDictionary dbdictionary = null;
    protected SequenceFactory sequenceFactory = null;
    protected MappingFactory mappingFactory = null;
    protected SchemaFactory schemaFactory = null;
    protected UpdateManager updateManager = null;
    protected JDBCListener[] jdbcListeners = null;
    protected ConnectionDecorator[] connectionDecorators = null;

    /**
     * Option values registered with the parent configuration; every getter and setter in this
     * class reads or writes through them.
     */
    private final StringListValue schemas;
    private final IntValue transactionIsolation;
    private final IntValue resultSetType;
    private final IntValue fetchDirection;
    private final IntValue lrsSize;
    private final BooleanValue foreignKeyConstraints;
    private final BooleanValue autoIncrementConstraints;
    private final BooleanValue dataSourceMode;
    private final PluginListValue jdbcListenerPlugins;
    private final PluginListValue connectionDecoratorPlugins;
    private final PluginValue dbdictionaryPlugin;
    private final PluginValue sequenceFactoryPlugin;
    private final PluginValue updateManagerPlugin;
    private final PluginValue mappingFactoryPlugin;
    private final PluginValue schemaFactoryPlugin;
    private final StringValue versionIndicator;
    private final StringValue classIndicator;
    private final StringValue subclassMapping;

    /**
     * User name and password passed to the first persistence manager created; used when neither
     * the configuration nor a persistence manager supplies credentials.
     */
    private String firstPMUser = null;
    private String firstPMPass = null;
    /**
     * Configured wrappers around the raw connection factories; a non-null value means the matching
     * factory has already been set up.
     */
    private DataSource dataSource = null;
    private DataSource dataSource2 = null;

    public JDBCConfigurationImpl() {
        this(true);
    }

    public JDBCConfigurationImpl(boolean loadProps) {
        // Passes false to the parent and loads defaults only at the end of this constructor, after
        // every value below has been registered.
        super(false);

        schemas = addStringList("kodo.jdbc.Schemas");

        transactionIsolation = addInt("kodo.jdbc.TransactionIsolation");
        // Alias tables alternate name and value, so even slots are names and odd slots are their
        // values; "default" maps to -1, which is none of the JDBC isolation constants.
        String[] aliases = new String[]{
            "default", String.valueOf(-1),
            "none", String.valueOf(Connection.TRANSACTION_NONE),
            "read-committed", String.valueOf
                (Connection.TRANSACTION_READ_COMMITTED),
            "read-uncommitted", String.valueOf
                (Connection.TRANSACTION_READ_UNCOMMITTED),
            "repeatable-read", String.valueOf
                (Connection.TRANSACTION_REPEATABLE_READ),
            "serializable", String.valueOf
                (Connection.TRANSACTION_SERIALIZABLE)
        };
        transactionIsolation.setAliases(aliases);
        // The default is the alias name, and the value is set to -1 to match it.
        transactionIsolation.setDefault(aliases[0]);
        transactionIsolation.set(-1);

        resultSetType = addInt("kodo.jdbc.ResultSetType");
        // Maps the names to the java.sql.ResultSet type constants; the default is forward-only.
        aliases = new String[]{
            "forward-only", String.valueOf(ResultSet.TYPE_FORWARD_ONLY),
            "scroll-sensitive", String.valueOf(ResultSet.TYPE_SCROLL_SENSITIVE),
            "scroll-insensitive", String.valueOf(ResultSet.TYPE_SCROLL_INSENSITIVE)
        };
        resultSetType.setAliases(aliases);
        resultSetType.setDefault(aliases[0]);
        resultSetType.set(ResultSet.TYPE_FORWARD_ONLY);

        fetchDirection = addInt("kodo.jdbc.FetchDirection");
        // Maps the names to the ResultSet fetch-direction constants; the default is forward.
        aliases = new String[]{
            "forward", String.valueOf(ResultSet.FETCH_FORWARD),
            "reverse", String.valueOf(ResultSet.FETCH_REVERSE),
            "unknown", String.valueOf(ResultSet.FETCH_UNKNOWN)
        };
        fetchDirection.setAliases(aliases);
        fetchDirection.setDefault(aliases[0]);
        fetchDirection.set(ResultSet.FETCH_FORWARD);

        lrsSize = addInt("kodo.jdbc.LRSSize");
        // Here "query" maps to 2, "unknown" to 0 and "last" to 1; the default is "query", so the
        // initial value is 2.
        aliases = new String[]{
            "query", String.valueOf(2),
            "unknown", String.valueOf(0),
            "last", String.valueOf(1)
        };
        lrsSize.setAliases(aliases);
        lrsSize.setDefault(aliases[0]);
        lrsSize.set(2);

        foreignKeyConstraints = addBoolean("kodo.jdbc.ForeignKeyConstraints");
        autoIncrementConstraints = addBoolean("kodo.jdbc.AutoIncrementConstraints");
        dataSourceMode = addBoolean("kodo.jdbc.DataSourceMode");
        // Maps "local" to false and "enlisted" to true; the default is "local", and no explicit
        // value is set.
        aliases = new String[]{
            "local", "false",
            "enlisted", "true",
        };
        dataSourceMode.setAliases(aliases);
        dataSourceMode.setDefault(aliases[0]);

        jdbcListenerPlugins = addPluginList("kodo.jdbc.JDBCListeners");
        connectionDecoratorPlugins = addPluginList
            ("kodo.jdbc.ConnectionDecorators");
        dbdictionaryPlugin = addPlugin("kodo.jdbc.DBDictionary");
        // The dictionary plugin gets only aliases here, with no default and no class name, so
        // getDBDictionaryInstance passes DBDictionaryFactory whatever class name has been
        // configured.
        aliases = new String[]{
            "access", "kodo.jdbc.sql.AccessDictionary",
            "db2", "kodo.jdbc.sql.DB2Dictionary",
            "hsql", "kodo.jdbc.sql.HSQLDictionary",
            "informix", "kodo.jdbc.sql.InformixDictionary",
            "jdatastore", "kodo.jdbc.sql.JDataStoreDictionary",
            "foxpro", "kodo.jdbc.sql.FoxProDictionary",
            "mysql", "kodo.jdbc.sql.MySQLDictionary",
            "oracle", "kodo.jdbc.sql.OracleDictionary",
            "pointbase", "kodo.jdbc.sql.PointbaseDictionary",
            "postgres", "kodo.jdbc.sql.PostgresDictionary",
            "sqlserver", "kodo.jdbc.sql.SQLServerDictionary",
            "sybase", "kodo.jdbc.sql.SybaseDictionary",
        };
        dbdictionaryPlugin.setAliases(aliases);

        sequenceFactoryPlugin = addPlugin("kodo.jdbc.SequenceFactory");
        aliases = new String[]{
            "db", "kodo.jdbc.schema.DBSequenceFactory",
            "db-class", "kodo.jdbc.schema.ClassDBSequenceFactory",
            "native", "kodo.jdbc.schema.ClassSequenceFactory",
            "sjvm", "kodo.jdbc.schema.SimpleSequenceFactory"
        };
        sequenceFactoryPlugin.setAliases(aliases);
        sequenceFactoryPlugin.setDefault(aliases[0]);
        // aliases[1] is the class paired with the default alias "db", so the plugin starts out
        // with that class.
        sequenceFactoryPlugin.setClassName(aliases[1]);

        updateManagerPlugin = addPlugin("kodo.jdbc.UpdateManager");
        aliases = new String[]{
            "default", "kodo.jdbc.runtime.UpdateManagerImpl"
        };
        updateManagerPlugin.setAliases(aliases);
        updateManagerPlugin.setDefault(aliases[0]);
        // Only one alias exists, so the default and the class name both come from the single pair.
        updateManagerPlugin.setClassName(aliases[1]);

        mappingFactoryPlugin = addPlugin("kodo.jdbc.MappingFactory");
        aliases = new String[]{
            "file", "kodo.jdbc.meta.FileMappingFactory",
            "metadata", "kodo.jdbc.meta.MetaDataMappingFactory",
            "db", "kodo.jdbc.meta.DBMappingFactory",
        };
        mappingFactoryPlugin.setAliases(aliases);
        mappingFactoryPlugin.setDefault(aliases[0]);
        // The default alias is "file" and the class name comes from the same first pair.
        mappingFactoryPlugin.setClassName(aliases[1]);

        schemaFactoryPlugin = addPlugin("kodo.jdbc.SchemaFactory");
        aliases = new String[]{
            "native", "kodo.jdbc.schema.LazySchemaFactory",
            "dynamic", "kodo.jdbc.schema.DynamicSchemaFactory",
            "file", "kodo.jdbc.schema.FileSchemaFactory",
            "db", "kodo.jdbc.schema.DBSchemaFactory",
        };
        schemaFactoryPlugin.setAliases(aliases);
        schemaFactoryPlugin.setDefault(aliases[0]);
        // The default alias is "native" and the class name comes from the same first pair.
        schemaFactoryPlugin.setClassName(aliases[1]);

        versionIndicator = addString("kodo.jdbc.VersionIndicator");
        VersionIndicator[] versions = VersionIndicator.getDefaults();
        // Two slots beyond the defaults' pairs are reserved for a "none" entry; with three
        // defaults the array has 8 slots, pairs fill 0 to 5, "none" goes in slot 6, and slot 7 is
        // left null.
        aliases = new String[versions.length * 2 + 2];
        for (int i = 0; i < versions.length; i++) {
            // Each default indicator contributes its mapping type as the alias and its own runtime
            // class name as the value.
            aliases[i * 2] = versions[i].getMappingType();
            aliases[(i * 2) + 1] = versions[i].getClass().getName();
        }
        aliases[aliases.length - 2] = "none";
        versionIndicator.setAliases(aliases);
        versionIndicator.setDefault("version-number");
        // The value is set to a full class name, while the default is the alias name.
        versionIndicator.set("kodo.jdbc.meta.NumberVersionIndicator");

        classIndicator = addString("kodo.jdbc.ClassIndicator");
        ClassIndicator[] clss = ClassIndicator.getDefaults();
        // Built the same way as the version-indicator table, with two extra slots for the "none"
        // entry.
        aliases = new String[clss.length * 2 + 2];
        for (int i = 0; i < clss.length; i++) {
            aliases[i * 2] = clss[i].getMappingType();
            aliases[(i * 2) + 1] = clss[i].getClass().getName();
        }
        aliases[aliases.length - 2] = "none";
        classIndicator.setAliases(aliases);
        classIndicator.setDefault("in-class-name");
        classIndicator.set("kodo.jdbc.meta.InClassNameClassIndicator");

        subclassMapping = addString("kodo.jdbc.SubclassMapping");
        ClassMapping[] cls = ClassMapping.getDefaults();
        // No extra slots are reserved here, so subclass mapping has no "none" alias.
        aliases = new String[cls.length * 2];
        for (int i = 0; i < cls.length; i++) {
            aliases[i * 2] = cls[i].getMappingType();
            aliases[(i * 2) + 1] = cls[i].getClass().getName();
        }
        subclassMapping.setAliases(aliases);
        subclassMapping.setDefault("flat");
        subclassMapping.set("kodo.jdbc.meta.FlatClassMapping");


        // Looks up the JDBC persistence-manager factory class once and stores it in the static
        // field, then reuses it; its name becomes the factory class setting.
        setPersistenceManagerFactoryClass((jdbcPersistenceManagerFactoryClass
            = (jdbcPersistenceManagerFactoryClass != null)
            ? jdbcPersistenceManagerFactoryClass
            : classForName("kodo.jdbc.runtime.JDBCPersistenceManagerFactory"))
            .getName());

        // Loading defaults here, after every value is registered, lets the loaded properties reach
        // the values above.
        if (loadProps)
            loadDefaults();
    }

    /**
     * Sets the schema list from a single string, which the string-list value parses into the
     * entries returned by getSchemasList.
     */
    public void setSchemas(String schemas) {
        assertNotFrozen();
        this.schemas.setString(schemas);
    }

    public String getSchemas() {
        return schemas.getString();
    }

    /**
     * Sets the schema list directly from an array of entries.
     */
    public void setSchemas(String[] schemas) {
        assertNotFrozen();
        this.schemas.set(schemas);
    }

    public String[] getSchemasList() {
        return schemas.get();
    }


    public void setTransactionIsolation(String transactionIsolation) {
        assertNotFrozen();
        this.transactionIsolation.setString(transactionIsolation);
    }

    public String getTransactionIsolation() {
        return transactionIsolation.getString();
    }

    /**
     * Takes the raw int; the string form is derived from the alias table.
     */
    public void setTransactionIsolation(int transactionIsolation) {
        assertNotFrozen();
        this.transactionIsolation.set(transactionIsolation);
    }

    /**
     * Returns the int value; -1 when the "default" alias is in effect.
     */
    public int getTransactionIsolationConstant() {
        return transactionIsolation.get();
    }

    public void setResultSetType(String resultSetType) {
        assertNotFrozen();
        this.resultSetType.setString(resultSetType);
    }

    public String getResultSetType() {
        return resultSetType.getString();
    }

    public void setResultSetType(int resultSetType) {
        assertNotFrozen();
        this.resultSetType.set(resultSetType);
    }

    /**
     * Returns one of the ResultSet type constants when an alias was used.
     */
    public int getResultSetTypeConstant() {
        return resultSetType.get();
    }

    public void setFetchDirection(String fetchDirection) {
        assertNotFrozen();
        this.fetchDirection.setString(fetchDirection);
    }

    public String getFetchDirection() {
        return fetchDirection.getString();
    }

    public void setFetchDirection(int fetchDirection) {
        assertNotFrozen();
        this.fetchDirection.set(fetchDirection);
    }

    public int getFetchDirectionConstant() {
        return fetchDirection.get();
    }

    public void setLRSSize(String lrsSize) {
        assertNotFrozen();
        this.lrsSize.setString(lrsSize);
    }

    public String getLRSSize() {
        return lrsSize.getString();
    }

    public void setLRSSize(int lrsSize) {
        assertNotFrozen();
        this.lrsSize.set(lrsSize);
    }

    /**
     * Returns 2, 0 or 1 when the "query", "unknown" or "last" alias is in effect.
     */
    public int getLRSSizeConstant() {
        return lrsSize.get();
    }

    public void setForeignKeyConstraints(boolean foreignKeyConstraints) {
        assertNotFrozen();
        this.foreignKeyConstraints.set(foreignKeyConstraints);
    }

    /**
     * A null argument is ignored and leaves the current value unchanged, so the frozen check is
     * skipped as well.
     */
    public void setForeignKeyConstraints(Boolean foreignKeyConstraints) {
        if (foreignKeyConstraints != null)
            setForeignKeyConstraints(foreignKeyConstraints.booleanValue());
    }

    public boolean getForeignKeyConstraints() {
        return foreignKeyConstraints.get();
    }

    public void setAutoIncrementConstraints(boolean autoIncrementConstraints) {
        assertNotFrozen();
        this.autoIncrementConstraints.set(autoIncrementConstraints);
    }

    /**
     * A null argument is ignored, as in setForeignKeyConstraints(Boolean).
     */
    public void setAutoIncrementConstraints(Boolean autoIncrementConstraints) {
        if (autoIncrementConstraints != null)
            setAutoIncrementConstraints(autoIncrementConstraints.booleanValue());
    }

    public boolean getAutoIncrementConstraints() {
        return autoIncrementConstraints.get();
    }

    public String getDataSourceMode() {
        return dataSourceMode.getString();
    }

    public void setDataSourceMode(String mode) {
        assertNotFrozen();
        dataSourceMode.setString(mode);
    }

    /**
     * Returns true when the mode is "enlisted" and false when it is "local".
     */
    public boolean isDataSourceModeEnlisted() {
        return dataSourceMode.get();
    }

    public void setDataSourceModeEnlisted(boolean enlisted) {
        assertNotFrozen();
        dataSourceMode.set(enlisted);
    }

    public void setJDBCListeners(String jdbcListeners) {
        assertNotFrozen();
        jdbcListenerPlugins.setString(jdbcListeners);
    }

    public String getJDBCListeners() {
        return jdbcListenerPlugins.getString();
    }

    /**
     * Replaces the cached listener array, which the instance getter then returns instead of
     * building one from the plugin string.
     */
    public synchronized void setJDBCListeners(JDBCListener[] listeners) {
        assertNotFrozen();
        this.jdbcListeners = listeners;
    }

    /**
     * Builds the listeners once from the plugin class names and their matching property strings,
     * loading each with the class loader of the JDBCListener interface; an empty plugin list
     * yields a zero-length array.
     */
    public synchronized JDBCListener[] getJDBCListenerInstances() {
        // Once built, the array is reused; only setJDBCListeners(JDBCListener[]) replaces it, and
        // changing the string setting afterwards does not rebuild it.
        if (jdbcListeners == null) {
            String[] names = jdbcListenerPlugins.getClassNames();
            String[] props = jdbcListenerPlugins.getProperties();
            // names and props are read as parallel arrays, so props[i] configures the instance
            // created from names[i].
            jdbcListeners = new JDBCListener[names.length];
            for (int i = 0; i < names.length; i++)
                jdbcListeners[i] = (JDBCListener) Configurations.createInstance
                    (names[i], props[i], this,
                        ((jdbcListenerClass != null) ? jdbcListenerClass
                            : (jdbcListenerClass =
                        classForName("com.belridex.jdbc.JDBCListener"))).getClassLoader());
        }
        return jdbcListeners;
    }

    public void setConnectionDecorators(String connectionDecorators) {
        assertNotFrozen();
        connectionDecoratorPlugins.setString(connectionDecorators);
    }

    public String getConnectionDecorators() {
        return connectionDecoratorPlugins.getString();
    }

    public synchronized void setConnectionDecorators(ConnectionDecorator[]
        decorators) {
        assertNotFrozen();
        this.connectionDecorators = decorators;
    }

    /**
     * Builds the decorators once, the same way as the listeners, using the ConnectionDecorator
     * interface's class loader.
     */
    public synchronized ConnectionDecorator[] getConnectionDecoratorInstances() {
        if (connectionDecorators == null) {
            String[] names = connectionDecoratorPlugins.getClassNames();
            String[] props = connectionDecoratorPlugins.getProperties();
            connectionDecorators = new ConnectionDecorator[names.length];
            for (int i = 0; i < names.length; i++)
                connectionDecorators[i] = (ConnectionDecorator) Configurations.
                    createInstance(names[i], props[i], this,
                        ((connectionDecoratorClass != null)
                            ? connectionDecoratorClass
                            : (connectionDecoratorClass =
                        classForName("com.belridex.jdbc.ConnectionDecorator"))).getClassLoader());
        }
        return connectionDecorators;
    }

    public void setDBDictionary(String dbdictionary) {
        assertNotFrozen();
        dbdictionaryPlugin.setString(dbdictionary);
    }

    public String getDBDictionary() {
        return dbdictionaryPlugin.getString();
    }

    /**
     * Refuses a new dictionary once either connection factory exists, and this check comes before
     * the frozen check.
     */
    public synchronized void setDBDictionary(DBDictionary dbdictionary) {
        if (connectionFactory != null || connectionFactory2 != null)
            throw new IllegalStateException();
        assertNotFrozen();
        this.dbdictionary = dbdictionary;
    }

    /**
     * Creating the dictionary first ensures the raw main connection factory exists, then hands the
     * factory a data source that carries default credentials.
     */
    public synchronized DBDictionary getDBDictionaryInstance() {
        if (dbdictionary == null) {
            // Builds or fetches the raw main factory, which the dictionary needs as its data
            // source.
            createConnectionFactory();
            // Uses the raw connectionFactory, not the configured dataSource, and resolves
            // credentials as for a null persistence manager: the configured user and password,
            // each falling back to the first persistence manager's.
            dbdictionary = DBDictionaryFactory.getDBDictionary
                (this, dbdictionaryPlugin.getClassName(), dbdictionaryPlugin.
                    getProperties(), getDataSource(null,
                    (DataSource) connectionFactory));
        }
        return dbdictionary;
    }

    public void setSequenceFactory(String sequenceFactory) {
        assertNotFrozen();
        sequenceFactoryPlugin.setString(sequenceFactory);
    }

    public String getSequenceFactory() {
        return sequenceFactoryPlugin.getString();
    }

    public synchronized void setSequenceFactory(SequenceFactory sequenceFactory)
    {
        assertNotFrozen();
        this.sequenceFactory = sequenceFactory;
    }

    /**
     * Creates the sequence factory once from the plugin class name and properties, using the
     * SequenceFactory interface's class loader; by default this is the class for the "db" alias.
     */
    public synchronized SequenceFactory getSequenceFactoryInstance() {
        if (sequenceFactory == null) {
            sequenceFactory = (SequenceFactory) Configurations.createInstance
                (sequenceFactoryPlugin.getClassName(),
                    sequenceFactoryPlugin.getProperties(), this,
                    ((sequenceFactoryClass != null) ? sequenceFactoryClass
                        : (sequenceFactoryClass =
                    classForName("kodo.jdbc.schema.SequenceFactory"))).getClassLoader());
        }
        return sequenceFactory;
    }

    public void setUpdateManager(String updateManager) {
        assertNotFrozen();
        updateManagerPlugin.setString(updateManager);
    }

    public String getUpdateManager() {
        return updateManagerPlugin.getString();
    }

    public synchronized void setUpdateManager(UpdateManager updateManager) {
        assertNotFrozen();
        this.updateManager = updateManager;
    }

    /**
     * Creates the update manager once; unless configured otherwise it is the class paired with the
     * "default" alias.
     */
    public synchronized UpdateManager getUpdateManagerInstance() {
        if (updateManager == null) {
            updateManager = (UpdateManager) Configurations.createInstance
                (updateManagerPlugin.getClassName(),
                    updateManagerPlugin.getProperties(), this,
                    ((updateManagerClass != null) ? updateManagerClass
                        : (updateManagerClass =
                    classForName("kodo.jdbc.runtime.UpdateManager"))).getClassLoader());
        }
        return updateManager;
    }

    public void setMappingFactory(String mappingFactory) {
        assertNotFrozen();
        mappingFactoryPlugin.setString(mappingFactory);
    }

    public String getMappingFactory() {
        return mappingFactoryPlugin.getString();
    }

    public synchronized void setMappingFactory(MappingFactory mappingFactory) {
        assertNotFrozen();
        this.mappingFactory = mappingFactory;
    }

    /**
     * Creating the mapping factory also forces the dictionary and therefore the main connection
     * factory into existence.
     */
    public synchronized MappingFactory getMappingFactoryInstance() {
        if (mappingFactory == null) {
            mappingFactory = (MappingFactory) Configurations.createInstance
                (mappingFactoryPlugin.getClassName(),
                    mappingFactoryPlugin.getProperties(), this,
                    ((mappingFactoryClass != null) ? mappingFactoryClass
                        : (mappingFactoryClass =
                    classForName("kodo.jdbc.meta.MappingFactory"))).getClassLoader());
            // The dictionary may return a different mapping factory in place of the configured
            // one, and whatever it returns is cached.
            mappingFactory = getDBDictionaryInstance().
                replaceMappingFactory(mappingFactory);
        }
        return mappingFactory;
    }

    public void setSchemaFactory(String schemaFactory) {
        assertNotFrozen();
        schemaFactoryPlugin.setString(schemaFactory);
    }

    public String getSchemaFactory() {
        return schemaFactoryPlugin.getString();
    }

    public synchronized void setSchemaFactory(SchemaFactory schemaFactory) {
        assertNotFrozen();
        this.schemaFactory = schemaFactory;
    }

    /**
     * Built like the mapping factory: the plugin instance is created and then passed through the
     * dictionary, whose result is cached.
     */
    public synchronized SchemaFactory getSchemaFactoryInstance() {
        if (schemaFactory == null) {
            schemaFactory = (SchemaFactory) Configurations.createInstance
                (schemaFactoryPlugin.getClassName(),
                    schemaFactoryPlugin.getProperties(), this,
                    ((schemaFactoryClass != null) ? schemaFactoryClass
                        : (schemaFactoryClass =
                    classForName("kodo.jdbc.schema.SchemaFactory"))).getClassLoader());
            schemaFactory = getDBDictionaryInstance().
                replaceSchemaFactory(schemaFactory);
        }
        return schemaFactory;
    }

    public void setVersionIndicator(String versionIndicator) {
        assertNotFrozen();
        this.versionIndicator.setString(versionIndicator);
    }

    public String getVersionIndicator() {
        return versionIndicator.getString();
    }

    public void setClassIndicator(String classIndicator) {
        assertNotFrozen();
        this.classIndicator.setString(classIndicator);
    }

    public String getClassIndicator() {
        return classIndicator.getString();
    }

    public void setSubclassMapping(String subclassMapping) {
        assertNotFrozen();
        this.subclassMapping.setString(subclassMapping);
    }

    public String getSubclassMapping() {
        return subclassMapping.getString();
    }

    /**
     * Casts the repository from getMetaDataRepository, which this class always builds as a
     * MappingRepository.
     */
    public MappingRepository getMappingRepository() {
        return (MappingRepository) getMetaDataRepository();
    }

    /**
     * Builds the license once from the configured key with JDBC capabilities and caches it in the
     * inherited field.
     */
    public synchronized License getLicense() {
        if (license == null)
            license = new License(getLicenseKey(), new JDBCCapabilities());
        return license;
    }

    public FetchConfiguration newFetchConfigurationInstance() {
        return new JDBCFetchConfigurationImpl(this);
    }

    /**
     * Creates a MappingRepository on first use, so getMappingRepository's cast holds unless a
     * subclass changes this method.
     */
    public synchronized JDOMetaDataRepository getMetaDataRepository() {
        if (metaRepos == null)
            metaRepos = new MappingRepository(this);
        return metaRepos;
    }

    /**
     * Returns the configured main data source, building the raw factory and then configuring it on
     * the first call; later calls return the cached wrapper.
     */
    public synchronized Object getConnectionFactory() {
        if (dataSource == null) {
            createConnectionFactory();
            // Passes false here and true for the second factory.
            dataSource = DataSourceFactory.configureDataSource((DataSource)
                connectionFactory, this, false);
        }
        return dataSource;
    }

    public synchronized void setConnectionFactory(Object factory) {
        // Setting the same object again returns early, before the frozen check.
        if (factory == connectionFactory) return;

        assertNotFrozen();
        connectionFactory = factory;
        // Passing null clears the raw factory but leaves any configured dataSource in place, so
        // getConnectionFactory keeps returning it.
        if (connectionFactory != null) {
            dataSource = DataSourceFactory.configureDataSource((DataSource)
                connectionFactory, this, false);
        }
    }

    /**
     * Resolves the second factory in order: the parent's setting, then a new data source when a
     * second driver name is non-empty; it returns null when neither applies.
     */
    public synchronized Object getConnectionFactory2() {
        if (dataSource2 == null) {
            // Runs on each call while dataSource2 is null, so a factory set on the parent is
            // picked up once it appears.
            connectionFactory2 = super.getConnectionFactory2();
            if (connectionFactory2 == null) {
                String driver = getConnection2DriverName();
                if (driver != null && driver.length() > 0)
                    connectionFactory2 = DataSourceFactory.createDataSource
                        (this, true);
            }
            // if still null, default is get non-tx connection from data source
            if (connectionFactory2 != null) {
                dataSource2 = DataSourceFactory.configureDataSource((DataSource)
                    connectionFactory2, this, true);
            }
        }
        return dataSource2;
    }

    /**
     * Mirrors setConnectionFactory for the second factory: the same object returns early, and null
     * clears the raw factory but not dataSource2.
     */
    public synchronized void setConnectionFactory2(Object factory) {
        if (factory == connectionFactory2) return;

        assertNotFrozen();
        connectionFactory2 = factory;
        if (connectionFactory2 != null) {
            dataSource2 = DataSourceFactory.configureDataSource((DataSource)
                connectionFactory2, this, true);
        }
    }

    /**
     * Construct the cached main connection data source.
     */
    private void createConnectionFactory() {
        // Does nothing once a raw factory exists, so getConnectionFactory and
        // getDBDictionaryInstance share one instance.
        if (connectionFactory != null)
            return;

        // A factory from the parent configuration takes priority; a new data source is created
        // only when the parent has none.
        connectionFactory = super.getConnectionFactory();
        if (connectionFactory == null)
            connectionFactory = DataSourceFactory.createDataSource(this, false);
    }

    /**
     * Resolves credentials through getDataSource(pm, ds), over the configured main data source.
     */
    public synchronized DataSource getDataSource(KodoPersistenceManager pm) {
        return getDataSource(pm, (DataSource) getConnectionFactory());
    }

    /**
     * With no second factory, falls back to the main data source and its credential rules.
     */
    public synchronized DataSource getDataSource2(KodoPersistenceManager pm) {
        DataSource ds = (DataSource) getConnectionFactory2();
        if (ds == null)
            return getDataSource(pm);

        String user = getConnection2UserName();
        String pass = getConnection2Password();
        // The persistence manager's credentials are used only when both second-connection settings
        // are null; if only one is set, the other stays null.
        if (user == null && pass == null) {
            // With no persistence manager, the first persistence manager's credentials are used,
            // which are null if none has been created.
            if (pm == null) {
                user = firstPMUser;
                pass = firstPMPass;
            } else {
                user = pm.getConnectionUserName();
                pass = pm.getConnectionPassword();
            }
        }
        return DataSourceFactory.defaultsDataSource(ds, user, pass);
    }

    /**
     * Picks credentials for the given data source: a persistence manager's own when one is given,
     * otherwise the configured ones, each falling back on its own to the first persistence
     * manager's.
     */
    private DataSource getDataSource(KodoPersistenceManager pm,
        DataSource ds) {
        String user, pass;
        if (pm == null) {
            user = getConnectionUserName();
            if (user == null)
                user = firstPMUser;
            pass = getConnectionPassword();
            if (pass == null)
                pass = firstPMPass;
        } else {
            user = pm.getConnectionUserName();
            pass = pm.getConnectionPassword();
        }

        return DataSourceFactory.defaultsDataSource(ds, user, pass);
    }

    /**
     * Delegates creation to the parent, then records the credentials the first time a non-null
     * user name is seen.
     */
    public PersistenceManagerImpl newPersistenceManagerImplInstance(String user,
        String pass) {
        PersistenceManagerImpl pm =
            super.newPersistenceManagerImplInstance(user, pass);

        // capture user/pass from first pm
        if (firstPMUser == null) {
            firstPMUser = user;
            firstPMPass = pass;
        }
        return pm;
    }

    /**
     * Closes the parent first, then each connection factory, preferring its configured wrapper
     * over the raw factory.
     */
    public void close() {
        super.close();

        // When no wrapper was built, the raw factory is closed through the helper, and any
        // exception it throws is swallowed.
        if (dataSource != null)
            DataSourceFactory.closeDataSource(dataSource);
        else if (connectionFactory != null)
            try {
                KodoHelper.close(connectionFactory);
            } catch (Exception e) {}

        // Same order for the second factory: the wrapper if it exists, otherwise the raw factory
        // with exceptions ignored.
        if (dataSource2 != null)
            DataSourceFactory.closeDataSource(dataSource2);
        else if (connectionFactory2 != null)
            try {
                KodoHelper.close(connectionFactory2);
            } catch (Exception e) {}
    }

    /**
     * Turns a checked ClassNotFoundException into a NoClassDefFoundError, so the lazy lookups can
     * run inside expressions without try blocks.
     */
    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    /**
     * Class objects looked up on first use through classForName and then reused; the plugin
     * getters take their class loaders from these.
     */
    static Class jdbcPersistenceManagerFactoryClass,
        jdbcListenerClass, connectionDecoratorClass, sequenceFactoryClass,
        updateManagerClass, mappingFactoryClass, schemaFactoryClass;
}
