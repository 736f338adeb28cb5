package kodo.jdbc.migration.kodo2.conf;

import kodo.jdbc.migration.kodo2.schema.Connector;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;

/**
 * Configuration for JDBC data stores.
 *
 */
public interface JDBCConfiguration extends Configuration,
        ConnectionFactoryConfiguration {

    /**
     * Logging channel for SQL.
     */
    public static final String LOG_SQL = "kodo.jdbc.SQL";

    /**
     * Logging channel for JDBC.
     */
    public static final String LOG_JDBC = "kodo.jdbc.JDBC";

    /**
     * Logging channel for schema operations.
     */
    public static final String LOG_SCHEMA = "kodo.jdbc.Schema";

    /**
     * The connection test timeout.
     *
     * @see #setConnectionTestTimeout
     */
    public int getConnectionTestTimeout();

    /**
     * The connection test timeout.
     */
    public void setConnectionTestTimeout(int timeoutMillis);

    /**
     * The connection test timeout.
     */
    public void setConnectionTestTimeout(Integer timeoutMillis);

    /**
     * The name of the target DB dictionary class.
     *
     * @see #setDictionaryClass
     */
    public String getDictionaryClass();

    /**
     * The name of the target DB dictionary class.
     */
    public void setDictionaryClass(String dictionaryClass);

    /**
     * The properties of the target DB dictionary.
     *
     * @see #setDictionaryProperties
     */
    public String getDictionaryProperties();

    /**
     * The properties of the target DB dictionary.
     */
    public void setDictionaryProperties(String props);

    /**
     * Return the DB dictionary for the given connector.
     */
    public DBDictionary getDictionary(Connector dataSource);

    /**
     * Set the DB dictionary directly.
     */
    public void setDictionary(DBDictionary dict);

    /**
     * The name of the default subclass provider class.
     *
     * @see #setDefaultSubclassProviderClass
     */
    public String getDefaultSubclassProviderClass();

    /**
     * The name of the default subclass provider class.
     */
    public void setDefaultSubclassProviderClass(String cls);

    /**
     * The properties of the default subclass provider.
     *
     * @see #setDefaultSubclassProviderProperties
     */
    public String getDefaultSubclassProviderProperties();

    /**
     * The properties of the default subclass provider.
     */
    public void setDefaultSubclassProviderProperties(String props);

    /**
     * The name of the default class mapping class.
     */
    public String getDefaultClassMappingClass();

    /**
     * The name of the default class mapping class.
     */
    public void setDefaultClassMappingClass(String cls);

    /**
     * Whether to use the flat-inheritance mapping strategy.
     */
    public boolean getFlatInheritanceMapping();

    /**
     * Whether to use the flat-inheritance mapping strategy.
     */
    public void setFlatInheritanceMapping(boolean flat);

    /**
     * Whether to use the flat-inheritance mapping strategy.
     */
    public void setFlatInheritanceMapping(Boolean flat);

    /**
     * Maximum number of entries in the statement cache.
     */
    public int getStatementCacheMaxSize();
    /**
     * Sets the statement cache maximum from a primitive int.
     */
    public void setStatementCacheMaxSize(int statementCacheMaxSize);
    /**
     * Boxed overload of the statement cache maximum setter, following the Integer pattern used by
     * setConnectionTestTimeout.
     */
    public void setStatementCacheMaxSize(Integer statementCacheMaxSize);
    /**
     * Statement execution timeout, in milliseconds as the parameter name indicates.
     */
    public void setStatementExecutionTimeout(int timeoutMillis);
    /**
     * Boxed overload of the statement execution timeout setter.
     */
    public void setStatementExecutionTimeout(Integer timeoutMillis);
    /**
     * Returns the statement execution timeout in milliseconds.
     */
    public int getStatementExecutionTimeout();
}
