/*
 * Holds the JDBC-specific settings of a configuration on top of the general settings inherited
 * from its superclass. Each setting is a typed value object that the constructor registers under a
 * property key, with a default, a category and a flag, and typed getters and setters read and
 * write it. Every setter consults checkFrozen before changing anything. A database dictionary is
 * built lazily from a connector and then cached. The driver and URL lists merge factory-known
 * entries, and for drivers the service-registered implementors, into sorted arrays without
 * duplicates.
 */
package kodo.jdbc.migration.kodo2.conf;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import kodo.jdbc.migration.kodo2.schema.Connector;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.DBDictionaryFactory;
import kodo.jdbc.migration.kodo2.util.FatalInternalException;

import serp.util.Localizer;
import serp.util.Services;

/**
 * Simple JDBC-binding configuration implementation.
 *
 */
public class JDBCSimpleConfiguration
    extends SimpleConfiguration
    implements JDBCConfiguration {
    
    /**
     * Resolves the class through the shared cache field. That field has no initializer of its own,
     * so the value stored here is not reset later in static initialization.
     */
    private static Localizer _loc = Localizer.forPackage(JDBCSimpleConfiguration.jdbcSimpleConfigurationClass == null ? (JDBCSimpleConfiguration.jdbcSimpleConfigurationClass = classForName("kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration")):JDBCSimpleConfiguration.jdbcSimpleConfigurationClass);

    /**
     * Transient, so it is left out of Java serialization. After deserialization it is null again
     * and is rebuilt on the next getDictionary call.
     */
    private transient DBDictionary dict;

    private final IntegerValue connectionTestTimeout;
    private final StringValue dictionaryClass;
    private final StringValue dictionaryProperties;
    /**
     * This field initializer runs after super(load) and before the rest of the constructor body.
     * That order is why the constructor can already adjust this value at its first statement.
     */
    private final ClassValue defaultSubclassProviderClass = addValue
            ("com.belridex.kodo.impl.jdbc.DefaultSubclassProviderClass",
                    jdbcSimpleConfigurationClass == null ? (jdbcSimpleConfigurationClass = classForName("kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration")):jdbcSimpleConfigurationClass,
                    (subclassProviderImplClass == null ? (subclassProviderImplClass = classForName("kodo.jdbc.migration.kodo2.ormapping.SubclassProviderImpl")):subclassProviderImplClass).getName(),
                    subclassProviderClass == null ? (subclassProviderClass = classForName("kodo.jdbc.migration.kodo2.ormapping.SubclassProvider")):subclassProviderClass, "config-general", true);
    private final StringValue defaultSubclassProviderProperties;
    private final ClassValue defaultClassMappingClass;
    private final BooleanValue flatInheritanceMapping;
    private final IntegerValue statementCacheMaxSize;
    private final IntegerValue statementExecutionTimeout;
    /**
     * Lazily filled caches of resolved classes. Each use checks for null, calls classForName once
     * and stores the result, and later uses reuse the stored Class.
     */
    static Class jdbcSimpleConfigurationClass;
    static Class subclassProviderImplClass;
    static Class subclassProviderClass;
    static Class classMappingClass;
    static Class dbDictionaryClass;
    static Class driverClass;

    /**
     * Uses the load flag true. The Properties constructor passes false instead.
     */
    public JDBCSimpleConfiguration() {
        this(true);
    }

    public JDBCSimpleConfiguration(boolean load) {
        super(load);
        defaultSubclassProviderClass.setSetEmpty((short) 4);
        // Each addValue call passes the property key, the owning class, the default, for
        // class-typed values the required type, a category name and a flag. The setting being
        // registered is assigned to its final field.
        defaultSubclassProviderProperties = addValue
                ("com.belridex.kodo.impl.jdbc.DefaultSubclassProviderProperties",
                        jdbcSimpleConfigurationClass == null ? (jdbcSimpleConfigurationClass = classForName("kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration")):jdbcSimpleConfigurationClass, null, "config-general", true);
        defaultClassMappingClass = addValue
                ("com.belridex.kodo.impl.jdbc.DefaultClassMappingClass",
                        jdbcSimpleConfigurationClass == null ? (jdbcSimpleConfigurationClass = classForName("kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration")):jdbcSimpleConfigurationClass,
                        (classMappingClass == null ? (classMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.ClassMapping")):classMappingClass).getName(),
                        classMappingClass == null ? (classMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.ClassMapping")):classMappingClass, "config-general", true);
        defaultClassMappingClass.setSetEmpty((short) 4);
        // Default test timeout is 10. Statement cache size defaults to 70 and statement execution
        // timeout to -1.
        connectionTestTimeout = addValue
                ("com.belridex.kodo.impl.jdbc.ConnectionTestTimeout",
                        jdbcSimpleConfigurationClass == null ? (jdbcSimpleConfigurationClass = classForName("kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration")):jdbcSimpleConfigurationClass, 10, "config-connecting", false);
        dictionaryClass = addValue
                ("com.belridex.kodo.impl.jdbc.DictionaryClass",
                        jdbcSimpleConfigurationClass == null ? (jdbcSimpleConfigurationClass = classForName("kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration")):jdbcSimpleConfigurationClass, null,
                        dbDictionaryClass == null ? (dbDictionaryClass = classForName("kodo.jdbc.migration.kodo2.schema.DBDictionary")):dbDictionaryClass, "config-connecting", false);
        dictionaryClass.setGetEmpty((short) 1);
        dictionaryProperties = addValue
                ("com.belridex.kodo.impl.jdbc.DictionaryProperties",
                        jdbcSimpleConfigurationClass == null ? (jdbcSimpleConfigurationClass = classForName("kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration")):jdbcSimpleConfigurationClass, null, "config-connecting", false);
        flatInheritanceMapping = addValue
                ("com.belridex.kodo.impl.jdbc.FlatInheritanceMapping",
                        jdbcSimpleConfigurationClass == null ? (jdbcSimpleConfigurationClass = classForName("kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration")):jdbcSimpleConfigurationClass, true, "config-optimization", true);
        statementCacheMaxSize = addValue
                ("com.belridex.kodo.impl.jdbc.StatementCacheMaxSize",
                        jdbcSimpleConfigurationClass == null ? (jdbcSimpleConfigurationClass = classForName("kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration")):jdbcSimpleConfigurationClass, 70, "config-optimization", true);
        statementExecutionTimeout = addValue
                ("com.belridex.kodo.impl.jdbc.StatementExecutionTimeout",
                        jdbcSimpleConfigurationClass == null ? (jdbcSimpleConfigurationClass = classForName("kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration")):jdbcSimpleConfigurationClass, -1, "config-connecting", true);

        // Runs only after all the values above are registered.
        initDefaults();
    }

    public JDBCSimpleConfiguration(InputStream props)
            throws IOException {
        // Reads the stream into Properties first and then delegates, so the stream is fully
        // consumed before any configuration state exists.
        this(loadProperties(props));
    }

    public JDBCSimpleConfiguration(Properties props) {
        // Registers every value with its default, then overlays the supplied properties, so a key
        // missing from props keeps its default.
        this(false);
        fromProperties(props);
    }

    protected static Properties loadProperties(InputStream props)
            throws IOException {
        Properties p = new Properties();
        p.load(props);
        // The stream is closed here, so a caller cannot read it again after this returns.
        props.close();
        return p;
    }


    public void setConnectionDriverName(String driver) {
        // The superclass stores the name before any load attempt, so the name is kept even when
        // the class cannot be found.
        super.setConnectionDriverName(driver);
        if (driver != null) {
            // loading the driver here is best effort only
            try {
                // Initializing the class runs its static initializer, through which JDBC drivers
                // commonly register themselves. It uses the thread's context class loader. Any
                // Exception, such as ClassNotFoundException, is swallowed, so a wrong name
                // surfaces only later when a connection is made.
                Class.forName(driver, true, Thread.currentThread().getContextClassLoader());
            } catch (Exception e) {
            }
        }
    }

    public void setConnectionTestTimeout(int timeout) {
        checkFrozen();
        connectionTestTimeout.set(timeout);
    }

    /**
     * A null argument is ignored and leaves the current value in place. The Boolean and other
     * Integer overloads below work the same way.
     */
    public void setConnectionTestTimeout(Integer timeout) {
        if (timeout != null)
            setConnectionTestTimeout(timeout.intValue());
    }

    public int getConnectionTestTimeout() {
        return connectionTestTimeout.get();
    }

    public void setDictionaryClass(String dictionaryClass) {
        checkFrozen();
        this.dictionaryClass.set(dictionaryClass);
    }

    public String getDictionaryClass() {
        return dictionaryClass.get();
    }

    public void setDictionaryProperties(String dictionaryProperties) {
        checkFrozen();
        this.dictionaryProperties.set(dictionaryProperties);
    }

    public String getDictionaryProperties() {
        return dictionaryProperties.get();
    }

    /**
     * Setting a dictionary here bypasses the factory, because getDictionary only builds one when
     * this field is null.
     */
    public void setDictionary(DBDictionary dict) {
        checkFrozen();
        this.dict = dict;
    }

    public DBDictionary getDictionary(Connector connector) {

        // Rejects a null connector even when a dictionary is already cached.
        if (connector == null)
            throw new FatalInternalException("connector == null");
        if (dict == null) {
            // Only the first call with a null field builds the dictionary. Later calls return the
            // cached one even if a different connector is passed.
            dict = DBDictionaryFactory.getDictionary(connector, this);
        }

        // Covers a factory that returns null, so callers never get a null dictionary.
        if (dict == null)
            throw new FatalInternalException("dict == null");
        return dict;
    }

    public void setDefaultSubclassProviderClass(String subclassProviderClass) {
        checkFrozen();
        defaultSubclassProviderClass.set(subclassProviderClass);
    }

    public String getDefaultSubclassProviderClass() {
        return defaultSubclassProviderClass.get();
    }

    public void setDefaultSubclassProviderProperties(String subclassProviderProperties) {
        checkFrozen();
        defaultSubclassProviderProperties.set(subclassProviderProperties);
    }

    public String getDefaultSubclassProviderProperties() {
        return defaultSubclassProviderProperties.get();
    }

    public void setDefaultClassMappingClass(String classMappingClass) {
        checkFrozen();
        defaultClassMappingClass.set(classMappingClass);
    }

    public String getDefaultClassMappingClass() {
        return defaultClassMappingClass.get();
    }

    public void setFlatInheritanceMapping(boolean flatInheritanceMapping) {
        checkFrozen();
        this.flatInheritanceMapping.set(flatInheritanceMapping);
    }

    public void setFlatInheritanceMapping(Boolean flatInheritanceMapping) {
        if (flatInheritanceMapping != null)
            setFlatInheritanceMapping(flatInheritanceMapping.booleanValue());
    }

    public boolean getFlatInheritanceMapping() {
        return flatInheritanceMapping.get();
    }

    public void setStatementCacheMaxSize(int size) {
        checkFrozen();
        statementCacheMaxSize.set(size);
    }

    public void setStatementCacheMaxSize(Integer size) {
        if (size != null)
            setStatementCacheMaxSize(size.intValue());
    }

    public int getStatementCacheMaxSize() {
        return statementCacheMaxSize.get();
    }

    public void setStatementExecutionTimeout(int timeout) {
        checkFrozen();
        statementExecutionTimeout.set(timeout);
    }

    public void setStatementExecutionTimeout(Integer timeout) {
        if (timeout != null)
            setStatementExecutionTimeout(timeout.intValue());
    }

    public int getStatementExecutionTimeout() {
        return statementExecutionTimeout.get();
    }

    protected String[] getKnownDriverList() {
        // Collects the factory's known drivers and the implementors of java.sql.Driver found
        // through Services into one list.
        String[] drivers = DBDictionaryFactory.getKnownDriverList();
        // The TreeSet sorts the entries by natural String order and drops duplicates. For example,
        // factory drivers {b, a} and implementors {a, c} give [a, b, c].
        Set dlist = new TreeSet(Arrays.asList(drivers));
        dlist.addAll(Arrays.asList(Services.getImplementors(driverClass == null ? (driverClass = classForName("java.sql.Driver")):driverClass)));
        return (String[]) dlist.toArray(new String[dlist.size()]);
    }

    protected String[] getKnownConnectionURLList() {
        String[] urls = DBDictionaryFactory.getKnownConnectionURLList();
        // Sorted and de-duplicated the same way as the driver list, but with no service lookup
        // added.
        Set ulist = new TreeSet(Arrays.asList(urls));
        return (String[]) ulist.toArray(new String[ulist.size()]);
    }

    /**
     * Resolves a class by name for the cached class references above.
     */
    static Class classForName(String className) {
        // Turns a missing class into NoClassDefFoundError, an Error rather than a checked
        // exception. Callers in field initializers and static initialization therefore need no try
        // block, and a missing class fails loudly instead of being cached as null.
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
