/*
 * Builds a DataSource-backed connector from a JDBC configuration and passes it to the
 * DataSourceConnector superclass along with a user name and password. A JDBCConfiguration is first
 * turned into an AbstractConnectionFactoryConfiguration, which copies its settings and may overlay
 * the secondary factory's settings. createConnectionFactory then picks a source from that
 * configuration, trying in order: a factory found under the configured factory name, a driver
 * class that is itself a DataSource when no URL is given, and a java.sql.Driver wrapped in a
 * DataSourceImpl. The Class objects it tests against are resolved on first use and cached in
 * static fields.
 */
package kodo.jdbc.migration.kodo2.schema;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import kodo.jdbc.migration.kodo2.conf.Configurations;
import kodo.jdbc.migration.kodo2.conf.ConnectionFactoryConfiguration;
import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.datasource.DataSourceImpl;
import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.FatalDataStoreException;
import kodo.jdbc.migration.kodo2.util.FatalUserException;
import kodo.jdbc.migration.kodo2.util.LoaderClassResolver;

import org.apache.commons.logging.LogFactory;

import serp.util.Localizer;

/**
 * Connection factory that uses {@link JDBCConfiguration}.
 */
public class ConfigurationConnector
    extends DataSourceConnector {

    /**
     * The Localizer is keyed by this class; the conditional resolves the class by name on first
     * use and stores it in configurationConnectorClass, so later lookups reuse the cached value.
     */
    private static Localizer _loc = Localizer.forPackage(
            (ConfigurationConnector.configurationConnectorClass == null ?  
            (ConfigurationConnector.configurationConnectorClass = 
            classForName("kodo.jdbc.migration.kodo2.schema.ConfigurationConnector")) :
            ConfigurationConnector.configurationConnectorClass)
            
    );
    
	//	 Utility methods
	static Class configurationConnectorClass;
	/**
	 * Cached Class objects for javax.sql.DataSource and java.sql.Driver, filled the first time
	 * createConnectionFactory tests a driver class against them.
	 */
	static Class dataSourceClass;
	static Class sqlDriverClass;
	
	/**
	 * Act like the Class.forName(), but translate the exception into
	 * a linkage error.
	 */
	static Class classForName(String className) {
		// A missing class surfaces as NoClassDefFoundError, which is an Error, so callers such as
		// the static initializer need no checked exception handling.
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException e) {
			throw new java.lang.NoClassDefFoundError(e.getMessage());
		}

	}

    /**
     * Uses the primary factory settings and a null resolver, which createConnectionFactory
     * replaces with one built on this class's loader.
     */
    public ConfigurationConnector(JDBCConfiguration config) {
        this(config, null, false);
    }

    public ConfigurationConnector(JDBCConfiguration config, ClassResolver resolver, boolean connectionFactory2) {
        this(getConnectionConfiguration(config, connectionFactory2), config, resolver);
    }

    public ConfigurationConnector(ConnectionFactoryConfiguration config, JDBCConfiguration jdbc,
                                  ClassResolver resolver) {
        // Credentials from the connection configuration win, and the user name and password each
        // fall back to the JDBC configuration only when that value is null; for example, a null
        // factory user name and a JDBC user name of app yield app.
        super(createConnectionFactory(config, resolver), 
        			config.getConnectionUserName() != null 
        				? config.getConnectionUserName() 
        				: jdbc.getConnectionUserName(),
        					config.getConnectionPassword() != null 
				? config.getConnectionPassword() 
				: jdbc.getConnectionPassword());
    }

    /**
     * Returns a new configuration on each call, so its setters change only that object's fields.
     */
    public static ConnectionFactoryConfiguration getConnectionConfiguration(JDBCConfiguration base, boolean connectionFactory2) {
        return new AbstractConnectionFactoryConfiguration(base, connectionFactory2);
    }

    /**
     * Creates and returns a {@link DataSource} based on the given
     * configuration.
     */
    public static DataSource createConnectionFactory(ConnectionFactoryConfiguration conf,
                                                     ClassResolver resolver) {
        // default to a resolver using this class's loader
        if (resolver == null) {
        	// Without a resolver, driver classes are loaded through the class loader that loaded
        	// ConfigurationConnector.
        	Class curr = (configurationConnectorClass == null ?
                    (configurationConnectorClass = classForName("kodo.jdbc.migration.kodo2.schema.ConfigurationConnector")) :
                     configurationConnectorClass);
            resolver = new LoaderClassResolver(curr.getClassLoader());
        }
        
        String cfn = conf.getConnectionFactoryName();
        // A non-empty factory name is tried before the driver settings; if Configurations.lookup
        // returns null for it, the code falls through to building a source from the driver name.
        if (cfn != null && cfn.length() > 0) {
            // try by name
            Object factory = Configurations.lookup(cfn);
            if (factory != null)
                return (DataSource) factory;
        }

        try {
            String driverName = conf.getConnectionDriverName();
            // A null or empty driver name at this point is reported as a user configuration error
            // with the not-driver message.
            if (driverName == null || driverName.length() == 0)
                throw new FatalUserException(_loc.get("not-driver",
                    driverName));

            Class driverClass = resolver.resolveClass(driverName);

            String url = conf.getConnectionURL();
            DataSource source;
            // A driver class that implements DataSource is instantiated directly only when no URL
            // is set; if a URL is present, the class must also be a java.sql.Driver, or the final
            // branch rejects it.
            if (
            		(dataSourceClass == null ?
                    (dataSourceClass = classForName("javax.sql.DataSource")) :
                     dataSourceClass).isAssignableFrom(
                    driverClass)
                 && (url == null || url.length() == 0)) {
                // The DataSource is created from the driver class name, configured from the raw
                // connection properties string and loaded through the thread's context class
                // loader rather than the resolver.
                source = (DataSource) Configurations.createInstance(
                    driverClass.getName(), conf.getConnectionProperties(),
                    Thread.currentThread().getContextClassLoader());
            } else if ( (sqlDriverClass == null ?
            		(sqlDriverClass = classForName("java.sql.Driver")) :
            			sqlDriverClass).isAssignableFrom(driverClass)) {
                // A java.sql.Driver is wrapped in a DataSourceImpl that carries the URL, the
                // credentials, the parsed driver properties, the pool bounds and the cache
                // settings from the configuration.
                DataSourceImpl ds = new DataSourceImpl();
                ds.setConnectionURL(conf.getConnectionURL());
                ds.setConnectionDriverName(conf.getConnectionDriverName());
                ds.setConnectionDriverClass(driverClass);
                ds.setConnectionUserName(conf.getConnectionUserName());
                ds.setConnectionPassword(conf.getConnectionPassword());
                ds.setDriverProperties(conf.getConnectionPropertiesProps());
                ds.setMinPool(conf.getMinPool());
                ds.setMaxPool(conf.getMaxPool());
                // The wait is in milliseconds but the login timeout is in seconds; integer
                // division truncates, so 2500 ms becomes 2, and anything under 1000 ms becomes 0.
                ds.setLoginTimeout(conf.getMsWait() / 1000);
                ds.setConnectionTestTimeout(conf.getConnectionTestTimeout());
                ds.setStatementCacheMax(conf.getStatementCacheMaxSize());
				LogFactory.getFactory();
				// SQL text and JDBC activity go to the separate commons-logging categories
				// kodo.jdbc.SQL and kodo.jdbc.JDBC.
				ds.setSQLLog(LogFactory.getLog("kodo.jdbc.SQL"));
				LogFactory.getFactory();
				ds.setJDBCLog(LogFactory.getLog("kodo.jdbc.JDBC"));
                source = ds;
            } else
                throw new FatalUserException(_loc.get("not-driver",
                    driverClass));
            return source;
        } catch (SQLException se) {
            // Any SQLException raised while building or configuring the source is rethrown as a
            // FatalDataStoreException with the original exception passed along; this type must be
            // unchecked, since the method declares no throws clause.
            throw new FatalDataStoreException(se.toString(), se);
        }
    }

    /**
     * Mutable bean holding the settings of one connection factory; its fields start as copies of a
     * JDBC configuration and can then be overwritten through the setters.
     */
    public static class AbstractConnectionFactoryConfiguration
        implements ConnectionFactoryConfiguration {

        private String  connectionUserName;
        private String  connectionPassword;
        private String  connectionURL;
        private String  connectionDriverName;
        private String  connectionFactoryName;
        private int     maxPool;
        private int     minPool;
        private int     msWait;
        private int     statementExecutionTimeout;
        private String  connectionProperties;
        private int     connectionTestTimeout;
        private int     statementCacheMaxSize;

        /**
         * Initialise the configuration based on an existing JDBC config.
         */
        public AbstractConnectionFactoryConfiguration (JDBCConfiguration conf, boolean connectionFactory2) {
            // use the JDBC ones as defaults
            setConnectionUserName(conf.getConnectionUserName());
            setConnectionPassword(conf.getConnectionPassword());
            setConnectionURL(conf.getConnectionURL());
            setConnectionDriverName(conf.getConnectionDriverName());
            setConnectionFactoryName(connectionFactory2 ? conf.getConnectionFactory2Name() : conf.getConnectionFactoryName());
            setMaxPool(conf.getMaxPool());
            setMinPool(conf.getMinPool());
            setMsWait(conf.getMsWait());
            setStatementExecutionTimeout(conf.getStatementExecutionTimeout());
            setConnectionProperties(conf.getConnectionProperties());
            setConnectionTestTimeout(conf.getConnectionTestTimeout());
            setStatementCacheMaxSize(conf.getStatementCacheMaxSize());
            
            // When the secondary factory is selected, its property string is applied to this
            // object through Configurations.configureInstance, overriding the values copied above.
            if (connectionFactory2 && conf.getConnectionFactory2Properties() != null) {
                // overload with the Factory2 ones
                Configurations.configureInstance(this,
                        conf.getConnectionFactory2Properties());
            }

            // If neither a driver name nor a factory name is set, for example because the
            // secondary factory has no name and its properties set no driver, the primary factory
            // name is used so that a source can still be found.
            if (getConnectionDriverName() == null
             && getConnectionFactoryName() == null)
                // if we didn't configure a driver specifically, just grab
                // the whole factory
                setConnectionFactoryName(conf.getConnectionFactoryName());
        }

        /**
         * Utility method to get the properties.
         */
        public Properties getConnectionPropertiesProps () {
            // Returns null rather than an empty Properties when no properties string is set;
            // otherwise the string is parsed by Configurations.parseOptions and copied into a new
            // Properties.
            String propStr = getConnectionProperties();
            if (propStr == null || propStr.length() == 0)
                return null;

            Properties props = new Properties();
            props.putAll(Configurations.parseOptions(propStr));
            return props;
        }

        public void setConnectionUserName (String connectionUserName) {
            this.connectionUserName = connectionUserName;
        }

        public String getConnectionUserName () {
            return connectionUserName;
        }

        public void setConnectionPassword (String connectionPassword) {
            this.connectionPassword = connectionPassword;
        }

        public String getConnectionPassword () {
            return connectionPassword;
        }

        public void setConnectionURL (String connectionURL) {
            this.connectionURL = connectionURL;
        }

        public String getConnectionURL () {
            return connectionURL;
        }

        public void setConnectionDriverName (String connectionDriverName) {
            this.connectionDriverName = connectionDriverName;
        }

        public String getConnectionDriverName () {
            return connectionDriverName;
        }

        public void setConnectionFactoryName (String connectionFactoryName) {
            this.connectionFactoryName = connectionFactoryName;
        }

        public String getConnectionFactoryName () {
            return connectionFactoryName;
        }

        public void setMaxPool (int maxPool) {
            this.maxPool = maxPool;
        }

        public int getMaxPool () {
            return maxPool;
        }

        public void setMinPool (int minPool) {
            this.minPool = minPool;
        }

        public int getMinPool () {
            return minPool;
        }

        public void setMsWait (int msWait) {
            this.msWait = msWait;
        }

        public int getMsWait () {
            return msWait;
        }

        public void setStatementExecutionTimeout (int statementExecutionTimeout) {
            this.statementExecutionTimeout = statementExecutionTimeout;
        }

        public int getStatementExecutionTimeout () {
            return statementExecutionTimeout;
        }

        public void setConnectionProperties (String connectionProperties) {
            this.connectionProperties = connectionProperties;
        }

        public String getConnectionProperties () {
            return connectionProperties;
        }

        public void setConnectionTestTimeout(int connectionTestTimeout) {
            this.connectionTestTimeout = connectionTestTimeout;
        }

        public int getConnectionTestTimeout() {
            return connectionTestTimeout;
        }

        public void setStatementCacheMaxSize(int statementCacheMaxSize) {
            this.statementCacheMaxSize = statementCacheMaxSize;
        }
        
        public int getStatementCacheMaxSize() {
            return statementCacheMaxSize;
        }
    }
}
