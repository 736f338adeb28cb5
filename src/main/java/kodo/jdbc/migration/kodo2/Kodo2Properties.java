/*
 * Converts an old-format properties file into the new format. A source is loaded as Properties
 * through a setSource overload. migrate() sorts each old key into one of four static tables and
 * fills a fresh Properties object, and write() prints that result sorted by key. Unchanged keys
 * are copied, unused keys are dropped with a warning, renamed keys move to their new names, and
 * changed keys go by reflection to a private migrate<Name> handler that builds plugin strings
 * through setClassName and addProperties. Callers must run setSource, then migrate, then write;
 * main and run drive that sequence for each file named on the command line.
 */
package kodo.jdbc.migration.kodo2;

import com.belridex.conf.Value;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kodo.datacache.QueryCacheImpl;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.meta.InClassNameClassIndicator;
import kodo.jdbc.meta.MetaDataValueClassIndicator;
import kodo.jdbc.meta.VerticalClassMapping;
import kodo.jdbc.migration.kodo2.conf.Configurations;
import kodo.jdbc.runtime.JDBCPersistenceManagerFactory;
import kodo.jdbc.schema.ClassSequenceFactory;

import org.apache.commons.lang.exception.NestableRuntimeException;
import org.apache.commons.logging.Log;

import serp.util.Files;
import serp.util.Localizer;
import serp.util.Options;

///  kodo.properties migration tool.
public class Kodo2Properties {

    /**
     * Parameter types that every migrate<Name> handler must declare, (String key, String value),
     * so that getDeclaredMethod in migrate(String, String) can find it.
     */
    private static final Class[] ARGS = new Class[]{ String.class,
	String.class
    };
    /**
     * Message lookup for log warnings, the header of the written file and the command-line usage
     * text.
     */
    private static final Localizer _loc = Localizer.forPackage
        (Kodo2Properties.class);

    /**
     * TreeSets and the TreeMap iterate in alphabetical key order, so the handlers for changed keys
     * always run in that order. For example "com.belridex.kodo.TransactionMode" runs before
     * "javax.jdo.PersistenceManagerFactoryClass". Handlers that check _kodo3.containsKey depend on
     * this order.
     */
    private final static Set _changed = new TreeSet();
    /**
     * Keys copied across under the same name with their values trimmed; a key whose value is empty
     * is still copied.
     */
    private final static Set _unchanged = new TreeSet();
    /**
     * Keys with no new counterpart: they are dropped, and a warning is logged only when the value
     * is not blank.
     */
    private final static Set _unused = new TreeSet();
    /**
     * Maps each old key to its new key; the trimmed value moves across only when it is not blank.
     */
    private final static Map _renamed = new TreeMap();

    static {
        // The order of these add calls does not matter, because the sorted sets fix the iteration
        // order.
        _unchanged.add("javax.jdo.option.Optimistic");
        _unchanged.add("javax.jdo.option.Multithreaded");
        _unchanged.add("javax.jdo.option.IgnoreCache");
        _unchanged.add("javax.jdo.option.RetainValues");
        _unchanged.add("javax.jdo.option.RestoreValues");
        _unchanged.add("javax.jdo.option.NontransactionalRead");
        _unchanged.add("javax.jdo.option.NontransactionalWrite");
        _unchanged.add("javax.jdo.option.ConnectionURL");
        _unchanged.add("javax.jdo.option.ConnectionUserName");
        _unchanged.add("javax.jdo.option.ConnectionPassword");
        _unchanged.add("javax.jdo.option.ConnectionDriverName");
        _unchanged.add("javax.jdo.option.ConnectionFactoryName");
        _unchanged.add("javax.jdo.option.ConnectionFactory2Name");

        _unused.add("javax.jdo.option.MinPool");
        _unused.add("com.belridex.kodo.CacheReferenceSize");
        _unused.add("com.belridex.kodo.EnableQueryExtensions");
        _unused.add("com.belridex.kodo.TransactionCacheClass");
        _unused.add("com.belridex.kodo.TransactionCacheProperties");
        _unused.add("com.belridex.kodo.UseSoftTransactionCache");
        _unused.add("com.belridex.kodo.impl.jdbc.DefaultClassMappingClass");
        _unused.add(
            "com.belridex.kodo.impl.jdbc.DefaultSubclassProviderProperties");
        _unused.add("com.belridex.kodo.impl.jdbc.SQLExecutionManagerClass");
        _unused.add("com.belridex.kodo.impl.jdbc.SynchronizeSchema");
        _unused.add("com.belridex.kodo.impl.jdbc.UsePreparedStatements");
        _unused.add(
            "com.belridex.kodo.impl.jdbc.WarnOnPersistentTypeFailure");
        _unused.add("com.belridex.kodo.ResultListClass");

        _renamed.put("com.belridex.kodo.FetchGroups", "kodo.FetchGroups");
        _renamed.put("com.belridex.kodo.DefaultFetchBatchSize",
            "kodo.FetchBatchSize");
        _renamed.put("com.belridex.kodo.LicenseKey", "kodo.LicenseKey");
        _renamed.put("com.belridex.kodo.impl.jdbc.SQLExecutionListenerClass",
            "kodo.jdbc.JDBCListeners");
        _renamed.put("com.belridex.kodo.impl.jdbc.ConnectionRetainMode",
            "kodo.ConnectionRetainMode");
        _renamed.put("com.belridex.kodo.PersistentTypes",
            "kodo.PersistentClasses");
        _renamed.put("com.belridex.kodo.FlushBeforeQueries",
            "kodo.FlushBeforeQueries");
        _renamed.put("com.belridex.kodo.QueryFilterListeners",
            "kodo.FilterListeners");

        // Every key added here needs a private handler named migrate plus the key's last dotted
        // segment, or migrating a file that contains the key throws.
        _changed.add("com.belridex.kodo.ConnectionProperties");
        _changed.add("com.belridex.kodo.DataCacheClass");
        _changed.add("com.belridex.kodo.DataCacheProperties");
        _changed.add("com.belridex.kodo.DefaultFetchThreshold");
        _changed.add("com.belridex.kodo.RemoteCommitProviderClass");
        _changed.add("com.belridex.kodo.RemoteCommitProviderProperties");
        _changed.add("com.belridex.kodo.PersistenceManagerClass");
        _changed.add("com.belridex.kodo.PersistenceManagerProperties");
        _changed.add("com.belridex.kodo.ProxyManagerClass");
        _changed.add("com.belridex.kodo.ProxyManagerProperties");
        _changed.add("com.belridex.kodo.QueryCacheClass");
        _changed.add("com.belridex.kodo.QueryCacheProperties");
        _changed.add("com.belridex.kodo.impl.jdbc.SequenceFactoryClass");
        _changed.add("com.belridex.kodo.impl.jdbc.SequenceFactoryProperties");
        _changed.add("com.belridex.kodo.impl.jdbc.DictionaryClass");
        _changed.add("com.belridex.kodo.impl.jdbc.DictionaryProperties");
        _changed.add("com.belridex.kodo.ee.ManagedRuntimeClass");
        _changed.add("com.belridex.kodo.ee.ManagedRuntimeProperties");
        _changed.add("javax.jdo.PersistenceManagerFactoryClass");
        _changed.add("javax.jdo.option.MaxPool");
        _changed.add("javax.jdo.option.MsWait");
        _changed.add("com.belridex.kodo.ConnectionFactory2Properties");
        _changed.add("com.belridex.kodo.impl.jdbc.ConnectionTestTimeout");
        _changed.add(
            "com.belridex.kodo.impl.jdbc.DefaultSubclassProviderClass");
        _changed.add("com.belridex.kodo.impl.jdbc.FlatInheritanceMapping");
        _changed.add("com.belridex.kodo.impl.jdbc.StatementCacheMaxSize");
        _changed.add(
            "com.belridex.kodo.impl.jdbc.StatementExecutionTimeout");
        _changed.add("com.belridex.kodo.impl.jdbc.TransactionIsolation");
        _changed.add("com.belridex.kodo.impl.jdbc.UseBatchedStatements");
        _changed.add("com.belridex.kodo.impl.jdbc.UseSQL92Joins");
        _changed.add("com.belridex.kodo.TransactionMode");
        _changed.add("com.belridex.kodo.DefaultDataCacheTimeout");
    }

    /**
     * Supplies the logs and, in setClassName, the Value used to resolve aliases for new keys.
     */
    private final JDBCConfiguration _conf;
    private final Log _log;
    /**
     * Set only by setSource(File); write() needs it to know where to write back.
     */
    private File _sourceFile = null;
    /**
     * Name of the current source, used in warnings and error messages.
     */
    private String _source = null;
    /**
     * The old properties as loaded. migrate() works on a copy, but handlers also read this map
     * directly to inspect sibling keys.
     */
    private Properties _kodo2 = null;
    /**
     * The migrated result. It is null until migrate() runs for the current source, and while it is
     * null both write methods do nothing.
     */
    private Properties _kodo3 = null;

    public Kodo2Properties(JDBCConfiguration conf) {
        _conf = conf;
        // Messages from migration go to this log, while run() logs progress to a separate tool
        // log.
        _log = conf.getLog("kodo.MetaData");
    }

    
    //// Source files
    

    public void setSource(File file)
        throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            setSource(in, file.toString());
            // Assigned only after the properties have loaded successfully.
            _sourceFile = file;
        }
        finally { in.close(); }
    }

    public void setSource(InputStream in, String sourceName)
        throws IOException {
        Properties props = new Properties();
        props.load(in);
        setSource(props, sourceName);
    }

    public void setSource(Properties props, String sourceName) {
        _source = sourceName;
        _kodo2 = props;
        // Clearing the result ensures a new source is not written out with the previous source's
        // migration.
        _kodo3 = null;
    }

    public Properties getMigrated() {
        return _kodo3;
    }

    
    //// Writing
    

    public void write()
        throws IOException {
        // Only a source loaded from a File has a place to write back to; other sources must use
        // write(File) or write(OutputStream).
        if (_sourceFile == null)
            throw new IllegalStateException();
        write(_sourceFile);
    }

    public void write(File file)
        throws IOException {
        if (_kodo3 == null)
            return;

        // The existing file is backed up before the output stream truncates it.
        Files.backup(file);
        FileOutputStream out = new FileOutputStream(file);
        try { write(out); }
        finally { out.close(); }
    }

    public void write(OutputStream out)
        throws IOException {
        if (_kodo3 == null)
            return;

        // Output starts with three comment lines: a localized header, this class's name and the
        // current time.
        PrintStream printer = new PrintStream(out);
        printer.println("# " + _loc.get("prop-header"));
        printer.println("# " + getClass().getName());
        printer.println("# " + new Date());

        Map.Entry entry;
        // Copying into a TreeMap prints the keys in sorted order; each entry is written as "key:
        // value", a separator that Properties.load also accepts.
        TreeMap map = new TreeMap(_kodo3);
        for (Iterator itr = map.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            printer.print(entry.getKey() + ": ");
            printer.println(entry.getValue());
        }
    }


    
    //// Migration
    

    public boolean migrate() {
        // Returns false when no source has been set, so there is nothing to migrate.
        if (_kodo2 == null)
            return false;
        // Each table removes the keys it handles from this copy, so whatever remains at the end is
        // exactly the unrecognized keys. _kodo2 itself stays intact for handlers that look at
        // other old keys.
        Map kodo2 = new HashMap(_kodo2);

        _kodo3 = new Properties();
        Iterator itr = _unchanged.iterator();
        String key, val;
        while (itr.hasNext()) {
            key = (String) itr.next();
            val = (String) kodo2.remove(key);
            if (val != null)
                _kodo3.put(key, val.trim());
        }

        itr = _unused.iterator();
        while (itr.hasNext()) {
            key = (String) itr.next();
            val = (String) kodo2.remove(key);
            if (val != null && val.trim().length() > 0)
                _log.warn(_loc.get("unused-prop", _source, key));
        }

        // Renamed keys are processed before changed keys, so a changed handler can overwrite a
        // renamed value. With DefaultFetchBatchSize=50 and DefaultFetchThreshold=-1, the batch
        // size is first set to 50 and then replaced by -1.
        itr = _renamed.entrySet().iterator();
        Map.Entry entry;
        while (itr.hasNext()) {
            entry = (Map.Entry) itr.next();
            val = (String) kodo2.remove(entry.getKey());
            if (val != null && val.trim().length() > 0)
                _kodo3.put(entry.getValue(), val.trim());
        }

        itr = _changed.iterator();
        while (itr.hasNext()) {
            key = (String) itr.next();
            val = (String) kodo2.remove(key);
            // Blank values are skipped, so handlers never receive an empty string; they always get
            // the trimmed value.
            if (val != null && val.trim().length() > 0)
                migrate(key, val.trim());
        }

        // New-feature defaults are added after all handlers, so their entries follow any migrated
        // entries for the same key.
        addNewProperties();

        // copy any unrecognized properties over unchanged
        if (!kodo2.isEmpty()) {
            _log.warn(_loc.get("unrec-props", _source, kodo2));
            // Unlike the tables above, leftovers keep their untrimmed values and replace any key
            // of the same name that migration already produced.
            _kodo3.putAll(kodo2);
        }

        return true;
    }

    /**
     *  Add properties for new features.  
     */
    private void addNewProperties()
    {
        // Runs on every migration and appends CloseOnManagedCommit=true to whatever plugin string
        // the persistence manager handlers built.
        addProperties("kodo.PersistenceManagerImpl",
            "CloseOnManagedCommit=true");
        
        // if no SequenceFactoryClass is specified, or the specified
        // SequenceFactoryClass is a DBSequenceFactory,
        // then specify the default sequence table properties
        String seq = _kodo2.getProperty
            ("com.belridex.kodo.impl.jdbc.SequenceFactoryClass");
        // The raw old value is read here. A key that is present but blank gives an empty string,
        // which does not end with the suffix, so no sequence defaults are added. An auto-increment
        // factory class also gets none.
        if (seq == null ||
            seq.trim().endsWith(".DBSequenceFactory"))
            addProperties("kodo.jdbc.SequenceFactory", 
                transformProperties("SequenceColumn=SEQUENCEX "
                     + "PrimaryKeyColumn=PKX "
                     + "TableName=JDO_SEQUENCEX"));

    }
    
    /**
     * Migrate the given property by invoking the matching
     * migrate&lt;Name&gt; method.
     */
    private void migrate(String key, String value) {
        try {
            // Example: "com.belridex.kodo.impl.jdbc.DictionaryClass" gives
            // "migrateDictionaryClass".
            String methodName = "migrate" + key.substring
                (key.lastIndexOf('.') + 1);
            // getDeclaredMethod finds this class's own private handlers, matched by name and by
            // the two String parameters.
            Method method = getClass().getDeclaredMethod
                (methodName, ARGS);
            method.invoke(this, new Object[]{ key, value });
        } catch (Exception e) {
            // Every failure is rethrown as an unchecked exception naming the source and key, which
            // aborts the whole migration. This covers a missing handler, an access error, or an
            // exception thrown inside a handler.
            throw new NestableRuntimeException
                (_loc.get("prop-err", _source, key), e);
        }
    }

    /**
     * The old value is a property list; it is re-emitted in sorted, quoted form and appended to
     * the connection properties plugin string.
     */
    private void migrateConnectionProperties(String key, String val) {
        addProperties("kodo.ConnectionProperties", 
            transformProperties(val));
    }

    private void migrateDefaultFetchThreshold(String key, String val) {
        // Only a threshold of -1 has a new equivalent; any other value is dropped without a
        // warning.
        if ("-1".equals(val))
            _kodo3.put("kodo.FetchBatchSize", "-1");
    }

    private void migrateDataCacheClass(String key, String val) {
        String oldPkg = "com.belridex.kodo.runtime.datacache.plugins";
        // A class in the old plugin package keeps the text after the prefix, including its leading
        // dot, under the new package; other class names pass through unchanged.
        if (val.startsWith(oldPkg))
            val = "kodo.datacache" + val.substring(oldPkg.length());
        setClassName("kodo.DataCache", val);

        // When the old file names no query cache class, setting a data cache also turns on the
        // default query cache implementation. An explicit query cache class is left to its own
        // handler, which sorts after this key and so runs later.
        if (!_kodo3.containsKey("kodo.QueryCache")) {
            val = _kodo2.getProperty("com.belridex.kodo.QueryCacheClass");
            if (val == null || val.length() == 0)
                setClassName("kodo.QueryCache",
                    QueryCacheImpl.class.getName());
        }
    }

    private void migrateDataCacheProperties(String key, String val) {
        addProperties("kodo.DataCache",
            transformProperties(val));
    }

    private void migrateRemoteCommitProviderClass(String key, String val) {
        String oldPkg = "com.belridex.kodo.runtime.event.impl";
        // Same prefix swap as for the data cache: only classes in the old event package are moved.
        if (val.startsWith(oldPkg))
            val = "kodo.event" + val.substring(oldPkg.length());
        setClassName("kodo.RemoteCommitProvider", val);
    }

    private void migrateRemoteCommitProviderProperties(String key, String val) {
        addProperties("kodo.RemoteCommitProvider",
            transformProperties(val));
    }

    private void migratePersistenceManagerClass(String key, String val) {
        String oldCls = "com.belridex.kodo.runtime."
            + "PersistenceManagerImpl";
        // The old default implementation is not carried over; only a custom class is written.
        if (!oldCls.equals(val))
            setClassName("kodo.PersistenceManagerImpl", val);
    }

    private void migratePersistenceManagerProperties(String key, String val) {
        addProperties("kodo.PersistenceManagerImpl",
            transformProperties(val));
    }

    private void migrateProxyManagerClass(String key, String val) {
        String oldCls = "com.belridex.kodo.util.SimpleProxyManager";
        // As with the persistence manager, the old default proxy manager writes nothing.
        if (!oldCls.equals(val))
            setClassName("kodo.ProxyManager", val);
    }

    private void migrateProxyManagerProperties(String key, String val) {
        addProperties("kodo.ProxyManager",
            transformProperties(val));
    }

    private void migrateQueryCacheClass(String key, String val) {
        String oldCls = "com.belridex.kodo.runtime."
            + "datacache.query.QueryCacheImpl";
        // The old default query cache writes nothing here.
        if (!oldCls.equals(val))
            setClassName("kodo.QueryCache", val);
    }

    private void migrateQueryCacheProperties(String key, String val) {
        // A value of exactly CacheSize=0 disables the query cache by setting its plugin to false
        // instead of copying the size; any other list is appended as properties.
        if ("CacheSize=0".equals(val))
            setClassName("kodo.QueryCache", "false");
        else
            addProperties("kodo.QueryCache",
                transformProperties(val));
    }

    private void migrateSequenceFactoryClass(String key, String val) {
        String newKey = "kodo.jdbc.SequenceFactory";
        String oldPkg = "com.belridex.kodo.impl.jdbc.schema.";

        // The old true-sequence factory maps to ClassSequenceFactory by class name, not by a
        // package rename.
        if (val.equals(oldPkg + "TrueSequenceFactory")) {
            setClassName(newKey, ClassSequenceFactory.class.getName());
            return;
        }

        // the autoincrement sequence factory cannot be migrated
        if (val.equals(oldPkg + "AutoIncrementSequenceFactory")) {
            // Nothing is written for the sequence factory key in this case; the warning names the
            // class value rather than the key.
            _log.warn(_loc.get("unused-prop", _source, val));
            return;
        }

        // Other classes from the old schema package keep their simple name; both prefixes end with
        // a dot, so the result stays a valid qualified name.
        if (val.startsWith(oldPkg))
        {
            // use new schema package
            val = "kodo.jdbc.schema." + val.substring(oldPkg.length());
        }
        setClassName(newKey, val);
    }

    private void migrateSequenceFactoryProperties(String key, String val) {
        addProperties("kodo.jdbc.SequenceFactory",
            transformProperties(val));
    }

    private void migrateDictionaryClass(String key, String val) {
        String oldPkg = "com.belridex.kodo.impl.jdbc.schema.dict";
        if (val.startsWith(oldPkg))
            val = "kodo.jdbc.sql" + val.substring(oldPkg.length());
        setClassName("kodo.jdbc.DBDictionary", val);
    }

    private void migrateDictionaryProperties(String key, String val) {
        String connKey = "kodo.ConnectionFactoryProperties";
        String conn2Key = "kodo.ConnectionFactory2Properties";
        // The XA mode and the presence of a second connection factory decide which connection
        // pools receive the validation settings below.
        boolean xa = "xa".equals(_kodo2.getProperty
            ("com.belridex.kodo.TransactionMode"));
        // A second factory counts as configured when either its name or its property list appears
        // in the old file, even with a blank value.
        boolean hasConn2 = _kodo2.containsKey
            ("javax.jdo.option.ConnectionFactory2Name")
            || _kodo2.containsKey
            ("com.belridex.kodo.ConnectionFactory2Properties");

        Options opts = Configurations.parseOptions(val);

        // These options have no counterpart in the new dictionary and are discarded, each looked
        // up under both spellings given.
        opts.removeProperty("NameTruncationVersion",
            "nameTruncationVersion", null);
        opts.removeProperty("SchemaName", "schemaName", null);
        opts.removeProperty("IndexNameGenerator", "indexNameGenerator", null);
        opts.removeProperty("ColumnNameGenerator", "columnNameGenerator",
            null);
        opts.removeProperty("TableNameGenerator", "tableNameGenerator", null);
        opts.removeProperty("SupportsSelectForUpdate",
            "supportsSelectForUpdate", null);
        // Blob and clob length limits carry over under their new option names with unchanged
        // values.
        val = opts.removeProperty("EmbeddedBlobMaxLength",
            "embeddedBlobMaxLength", null);
        if (val != null)
            opts.setProperty("MaxEmbeddedBlobSize", val);
        val = opts.removeProperty("EmbeddedClobMaxLength",
            "embeddedClobMaxLength", null);
        if (val != null)
            opts.setProperty("MaxEmbeddedClobSize", val);
        val = opts.removeProperty("StoreCharsAsNumbers",
            "storeCharsAsNumbers", null);
        // The option is written as false unless the old value was exactly true, in which case it
        // is removed and left out. An old value of TRUE and a missing option both give false.
        if (!"true".equals(val))
            opts.setProperty("StoreCharsAsNumbers", "false");

        // Connection testing moves from the dictionary to the pools. In XA mode the primary
        // factory is skipped, and the second factory is updated only when one is configured.
        if ("true".equalsIgnoreCase(opts.removeProperty
            ("ValidateConnections", "validateConnections", null))) {
            if (!xa)
                addProperties(connKey, "TestOnBorrow=true");
            if (hasConn2)
                addProperties(conn2Key, "TestOnBorrow=true");
        }
        val = opts.removeProperty("ValidateConnectionSQL",
            "validateConnectionSQL", null);
        if (val != null) {
            // The SQL is wrapped in quotes so that spaces or commas inside it stay one property
            // value.
            if (!xa)
                addProperties(connKey, "ValidationSQL=\"" + val + "\"");
            if (hasConn2)
                addProperties(conn2Key, "ValidationSQL=\"" + val + "\"");
        }

        // All remaining options, including unknown ones, are appended to the new dictionary plugin
        // in sorted order.
        addProperties("kodo.jdbc.DBDictionary",
            transformProperties(opts));
    }

    private void migrateManagedRuntimeClass(String key, String val) {
        String oldPkg = "com.belridex.kodo.ee";
        if (val.startsWith(oldPkg))
            val = "kodo.ee" + val.substring(oldPkg.length());
        setClassName("kodo.ManagedRuntime", val);
    }

    private void migrateManagedRuntimeProperties(String key, String val) {
        addProperties("kodo.ManagedRuntime",
            transformProperties(val));
    }

    private void migratePersistenceManagerFactoryClass(String key, String val) {
        String oldPkg = "com.belridex.kodo.impl.jdbc.";
        String factoryKey = "javax.jdo.PersistenceManagerFactoryClass";
        String transKey = "com.belridex.kodo.TransactionMode";
        String defCls = JDBCPersistenceManagerFactory.class.getName();

        // Both the old JDBC factory and the old EE factory map to the new default factory class.
        if (val.equals(oldPkg + "JDBCPersistenceManagerFactory")) {
            _kodo3.put(factoryKey, defCls);
        } else if (val.equals(oldPkg + "ee.EEPersistenceManagerFactory")) {
            // migrate an ee factory to the default factory with a managed
            // transaction mode
            _kodo3.put(factoryKey, defCls);
            // This key sorts after the transaction mode key, so it runs later. For an EE factory
            // it replaces a local mode (derived from direct) with managed. With xa, the managed
            // mode and enlisted data source mode set earlier are kept.
            if (!"xa".equals(_kodo2.getProperty(transKey)))
                _kodo3.put("kodo.TransactionMode", "managed");
        } else {
            // A custom factory class is kept as written, with a warning.
            _log.warn(_loc.get("custom-factory", _source, val));
            _kodo3.put(factoryKey, val);
        }
    }

    private void migrateMaxPool(String key, String val) {
        // Pool limits move into the primary connection factory's property list, so MaxPool=10
        // becomes MaxActive=10 there.
        addProperties("kodo.ConnectionFactoryProperties",
            "MaxActive=" + val);
    }

    private void migrateMsWait(String key, String val) {
        addProperties("kodo.ConnectionFactoryProperties",
            "MaxWait=" + val);
    }

    private void migrateConnectionFactory2Properties(String key, String val) {
        // Options are only read, not removed, and each recognized one is copied to its new key or
        // list; unrecognized options are not carried over.
        Options opts = Configurations.parseOptions(val);

        val = opts.getProperty("ConnectionDriverName",
            "connectionDriverName", null);
        if (val != null)
            _kodo3.put("kodo.Connection2DriverName", val);

        val = opts.getProperty("ConnectionPassword",
            "connectionPassword", null);
        if (val != null)
            _kodo3.put("kodo.Connection2Password", val);

        val = opts.getProperty("ConnectionProperties",
            "connectionProperties", null);
        // The nested connection properties are re-emitted in sorted form as the second
        // connection's own property list.
        if (val != null)
            _kodo3.put("kodo.Connection2Properties",
                transformProperties(val));

        // the old timeout is in seconds, the new one in milliseconds
        val = opts.getProperty("ConnectionTestTimeout",
            "connectionTestTimeout", null);
        // The conversion is done by appending text, so 30 becomes ValidationTimeout=30000.
        if (val != null)
            addProperties("kodo.ConnectionFactory2Properties",
                "ValidationTimeout=" + val + "000");
        
        val = opts.getProperty("ConnectionURL", "connectionURL", null);
        if (val != null)
            _kodo3.put("kodo.Connection2URL", val);

        val = opts.getProperty("ConnectionUserName",
            "connectionUserName", null);
        if (val != null)
            _kodo3.put("kodo.Connection2UserName", val);

        val = opts.getProperty("MaxPool", "maxPool", null);
        if (val != null)
            addProperties("kodo.ConnectionFactory2Properties",
                "MaxActive=" + val);

        val = opts.getProperty("MsWait", "msWait", null);
        if (val != null)
            addProperties("kodo.ConnectionFactory2Properties",
                "MaxWait=" + val);

        val = opts.getProperty("StatementCacheMaxSize",
            "statementCacheMaxSize", null);
        if (val != null)
            addProperties("kodo.ConnectionFactory2Properties",
                "MaxCachedStatements=" + val);

        val = opts.getProperty("StatementExecutionTimeout",
            "statementExecutionTimeout", null);
        if (val != null)
            addProperties("kodo.ConnectionFactory2Properties",
                "QueryTimeout=" + val);
    }

    private void migrateConnectionTestTimeout(String key, String val) {
        // Same seconds-to-milliseconds step as for the second factory: 15 becomes
        // ValidationTimeout=15000.
        addProperties("kodo.ConnectionFactoryProperties",
            "ValidationTimeout=" + val + "000");
    }

    private void migrateDefaultSubclassProviderClass(String key, String val) {
        String oldPkg = "com.belridex.kodo.impl.jdbc.ormapping.";
        key = "kodo.jdbc.ClassIndicator";
        // Two old providers map to specific class indicator implementations; any other class name
        // is kept as given.
        if (val.equals(oldPkg + "IntegerSubclassProvider")) {
            setClassName(key, MetaDataValueClassIndicator.class.getName());
        } else if (val.equals(oldPkg + "SubclassProviderImpl")) {
            setClassName(key, InClassNameClassIndicator.class.getName());
        } else
            setClassName(key, val);
    }

    private void migrateFlatInheritanceMapping(String key, String val) {
        // Only turning flat mapping off produces an entry, which selects vertical mapping; true or
        // any other value writes nothing.
        if ("false".equalsIgnoreCase(val))
            setClassName("kodo.jdbc.SubclassMapping",
                VerticalClassMapping.class.getName());
    }

    private void migrateStatementCacheMaxSize(String key, String val) {
        addProperties("kodo.ConnectionFactoryProperties",
            "MaxCachedStatements=" + val);
    }

    private void migrateStatementExecutionTimeout(String key, String val) {
        addProperties("kodo.ConnectionFactoryProperties",
            "QueryTimeout=" + val);
    }

    private void migrateTransactionIsolation(String key, String val) {
        // Lower-cases the value and replaces underscores with dashes: READ_COMMITTED becomes
        // read-committed.
        _kodo3.put("kodo.jdbc.TransactionIsolation",
            val.toLowerCase().replace('_', '-'));
    }

    private void migrateUseBatchedStatements(String key, String val) {
        key = "kodo.jdbc.DBDictionary";
        // Only exactly true gives unlimited batching (-1); false, TRUE or any other value gives a
        // limit of 0.
        if ("true".equals(val))
            addProperties(key, "BatchLimit=-1");
        else
            addProperties(key, "BatchLimit=0");
    }

    private void migrateTransactionMode(String key, String val) {
        key = "kodo.TransactionMode";
        
        // we have to be careful to not set the transaction mode if it has
        // already been set by another option
        if (!_kodo3.containsKey(key)) {
            // direct maps to local and managed stays managed. xa becomes managed plus an enlisted
            // data source. Any other value writes nothing.
            if ("direct".equals(val))
                _kodo3.put(key, "local");
            else if ("managed".equals(val))
                _kodo3.put(key, "managed");
            else if ("xa".equals(val)) {
                _kodo3.put(key, "managed");
                _kodo3.put("kodo.jdbc.DataSourceMode", "enlisted");
            }
        }
    }

    private void migrateDefaultDataCacheTimeout(String key, String val) {
        // Converts seconds to milliseconds, rounding down: 1.5 gives 1500 and 0.0005 gives 0. The
        // int cast clamps values beyond its range, and a non-numeric value throws, which migrate
        // wraps.
        int timeout = (int) Math.floor(Double.parseDouble(val) * 1000);
        _kodo3.put("kodo.DataCacheTimeout", String.valueOf(timeout));
    }

    private void migrateUseSQL92Joins(String key, String val) {
        // true and false map to the named join syntaxes; any other value is passed through
        // unchanged as the syntax.
        if ("true".equals(val))
            val = "sql92";
        else if ("false".equals(val))
            val = "traditional";
        
        addProperties("kodo.jdbc.DBDictionary", "JoinSyntax=" + val);
    }

    private String transformProperties(String props) {
        Options opts = Configurations.parseOptions(props);
        return transformProperties(opts);
    }

    private String transformProperties(Options opts) {
        // Sorting by key gives a stable output, so options b="x y" and a=1 become a=1, b="x y".
        TreeMap sorted = new TreeMap(opts);
        StringBuffer buf = new StringBuffer();
        Map.Entry entry;
        String val;
        for (Iterator itr = sorted.entrySet().iterator(); itr.hasNext();) {
            entry = (Map.Entry) itr.next();
            buf.append(entry.getKey()).append("=");
            val = (String) entry.getValue();
            // A value containing a space or comma is quoted so that the list splits back into the
            // same entries.
            if (val.indexOf(' ') != -1 || val.indexOf(',') != -1)
                val = "\"" + val + "\"";
            buf.append(val);
            // The separator goes only between entries, never after the last one.
            if (itr.hasNext())
                buf.append(", ");
        }
        return buf.toString();
    }

    /**
     * Keeps any property list already stored under the key, so handlers can set the class and the
     * properties in either order.
     */
    private void setClassName(String key, String val) {
        String props = com.belridex.conf.Configurations.getProperties
            (_kodo3.getProperty(key));
        val = com.belridex.conf.Configurations.getPlugin(val, props);

        // update the new value in order to resolve any aliases
        Value value = _conf.getValue(key);
        // Only keys that the configuration knows are aliased; other keys keep the full class name.
        if (value != null)
            val = com.belridex.conf.Configurations.alias(val, value);
        
        _kodo3.put(key, val);
    }

    private void addProperties(String key, String val) {
        // Splits the current plugin string into class name and property list, then appends the new
        // entries after a comma. MaxActive=10 followed by MaxWait=500 gives the list MaxActive=10,
        // MaxWait=500.
        String plugin = _kodo3.getProperty(key);
        String clsName = com.belridex.conf.Configurations.getClassName
            (plugin);
        String props = com.belridex.conf.Configurations.getProperties
            (plugin);

        // With no existing list, the new entries stand alone.
        if (props == null)
            props = val;
        else
            props += ", " + val;
        plugin = com.belridex.conf.Configurations.getPlugin(clsName, props);
        _kodo3.put(key, plugin);
    }

    public static void main(String[] args)
        throws IOException {
        Options opts = new Options();
        // The returned array holds the arguments left after option parsing, which are the files to
        // migrate.
        args = opts.setFromCmdLine(args);
        if (opts.containsKey("help") || opts.containsKey("-help")) {
            System.out.println(_loc.get("prop-usage"));
            return;
        }

        // The file or f option chooses the output. stdout prints to the console, any other value
        // names an output file, and leaving it out writes each source back in place.
        String fileName = opts.removeProperty("file", "f", null);
        OutputStream out = null;
        if ("stdout".equals(fileName))
            out = System.out;
        else if (fileName != null) {
            File file = com.belridex.conf.Configurations.getFile
                (fileName, null);
            out = new FileOutputStream(file);
        }
        // The remaining options populate the configuration, which also supplies the class loader
        // used to resolve file names.
        JDBCConfiguration conf = new JDBCConfigurationImpl(false);
        try {
            com.belridex.conf.Configurations.populateConfiguration
                (conf, opts);
            ClassLoader loader = conf.getClassResolverInstance().getClassLoader
                (Kodo2Properties.class, null);

            if (run(conf, args, out, loader))
                return;
            System.err.println(_loc.get("prop-usage"));
        } finally {
            // System.out is not closed, and the configuration is closed even when migration
            // throws.
            if (out != null && out != System.out)
                out.close();
            conf.close();
        }
    }

    public static boolean run(JDBCConfiguration conf, String[] args, 
        OutputStream out, ClassLoader loader)
        throws IOException {
        // With no files there is nothing to do, and main then prints the usage text.
        if (args.length == 0)
            return false;
        Log log = conf.getLog("kodo.Tool");

        // One migrator is reused for all files; setSource resets its result for each one.
        Kodo2Properties mig = new Kodo2Properties(conf);
        File file;
        // When a single stream is given, each file's output is written to it in turn, each with
        // its own header.
        for (int i = 0; i < args.length; i++) {
            file = com.belridex.conf.Configurations.getFile(args[i],
                loader);
            log.info(_loc.get("prop-running", file));
            mig.setSource(file);
            // The boolean result is ignored because setSource has just supplied a source.
            mig.migrate();
            log.info(_loc.get("prop-write"));
            // Each file is backed up and overwritten in place, unless an output stream is given.
            if (out != null)
                mig.write(out);
            else
                mig.write();
        }
        return true;
    }
}
