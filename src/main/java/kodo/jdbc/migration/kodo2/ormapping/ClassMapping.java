package kodo.jdbc.migration.kodo2.ormapping;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kodo.jdbc.migration.kodo2.conf.Configurations;
import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.ClassMetaData;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.SQLTypes;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.ImplHelper;
import kodo.jdbc.migration.kodo2.util.MultiLoaderClassResolver;
import kodo.jdbc.migration.kodo2.util.UserException;

/**
 * How a particular Java class maps to the database.
 */
public class ClassMapping
        extends Mapping {

    /**
     * Class extension key for custom datastore primary key column.
     */
    public static final String PK_COL = "pk-column";

    /**
     * Class extension key for custom lock column. Set to "none" to leave the
     * column out of the schema.
     */
    public static final String LOCK_COL = "lock-column";

    /**
     * Extension key for custom {@link SubclassProvider} strategy to use.
     */
    public static final String SUBCLASS_PROVIDER = "subclass-provider";

    /**
     * Field extension suffix, appended to a table name, to denote a custom
     * primary key column for that particular mapped table.
     */
    public static final String TABLE_PK_COL_SUFFIX = "-pk-column";

    private ClassMetaData _meta = null;
    private Column _lock = null;
    private Class[] _subs = null;
    private Class[] _subsSameMapping = null;
    private Class[] _subsDifferentMapping = null;
    /**
     * Primary tables keyed by table name. Subclasses are sorted into same or different mapping by
     * comparing this whole map with equals.
     */
    private TreeMap _primaryTableMap = new TreeMap();
    private transient Table _defaultTable = null;
    /**
     * Table names in the order they were added: inherited tables first, then this class's own
     * table, then tables named by fields.
     */
    private List _primaryTableOrdering = new LinkedList();
    /**
     * Primary key columns for each primary table, keyed by Table. Inherited entries are copied
     * from the superclass mapping during install.
     */
    private Map _tablePkMap = new HashMap();
    private transient Column[] _defaultTablePKCols = null;
    private SubclassProvider _subclassProvider = null;

    /**
     * Helper method to get the mapping for an already parsed metadata type.
     * Not thread-safe.
     */
    public static ClassMapping getInstance(ClassMetaData meta) {
        return (ClassMapping) Mapping.getInstance(meta);
    }

    /**
     * Return the mapped metadata.
     */
    public ClassMetaData getMetaData() {
        return _meta;
    }

    /**
     * Returns the {@link SubclassProvider} to use for this class' direct
     * subclasses.
     */
    public SubclassProvider getSubclassProvider() {
        return _subclassProvider;
    }

    /**
     * Return the primary key column for the given table.
     */
    public Column[] getPKColumns(Table t) {
        return (Column[]) _tablePkMap.get(t);
    }

    /**
     * Sets the primary key column for the given table.
     */
    public void setPKColumns(Table t, Column[] pks) {
        _tablePkMap.put(t, pks);
    }

    /**
     * Return the primary key column for the default table.
     */
    public Column[] getPKColumns() {
        // Cached after the first non-null lookup. A null result is looked up again on the next
        // call.
        if (_defaultTablePKCols == null)
            _defaultTablePKCols = (Column[]) _tablePkMap.get
                    (getDefaultPrimaryTable());
        return _defaultTablePKCols;
    }

    /**
     * Sets the primary key column for the default table.
     */
    public void setPKColumns(Column[] pks) {
        _tablePkMap.put(getDefaultPrimaryTable(), pks);
    }

    /**
     * Return the version field column.
     */
    public Column getLockColumn() {
        return _lock;
    }

    /**
     * Set the version field column.
     */
    public void setLockColumn(Column lock) {
        _lock = lock;
    }

    /**
     * Return the managed subclasses of the mapped class, as registered
     * with {@link ImplHelper}.
     */
    public Class[] getSubclasses() {
        // Rescans the registry on every call and merges the result into _subs, so the set only
        // grows. Classes found earlier are kept.
        setSubclasses(determineSubclassesFromJDOImplHelper());
        return _subs;
    }

    /**
     * Candidates are the classes ImplHelper has registered for the described type's loader. The
     * result is unordered because it is built from a HashSet.
     */
    Class[] determineSubclassesFromJDOImplHelper() {
        Set candidates = ImplHelper.getPersistentClasses
                (_meta.getDescribedType().getClassLoader());

        // now, check each registered pc class to see if it is assignable to
        // our described type
        Set subs = new HashSet();
        Iterator i = candidates.iterator();
        while (i.hasNext()) {
            Class reg = (Class) i.next();
            if (isSubclassOf(_meta.getDescribedType(), reg))
                subs.add(reg);
        }
        subs.remove(null);
        return (Class[]) subs.toArray(new Class[0]);
    }

    private boolean isSubclassOf(Class parent, Class testClass) {
        // A class is never reported as its own subclass.
        if (parent == testClass)
            return false;
        if (parent.isAssignableFrom(testClass))
            return true;

        // the above isAssignableFrom comparison can fail with multiple class
        // loaders; fall back to a string equality check
        if (parent.getName().equals(testClass.getName()))
            return false;

        // Walks up the superclass chain comparing names, so it still works across loaders.
        // Example: for C extends B extends A with parent A, the walk visits B, then A, and returns
        // true. Reaching the top of the chain returns false.
        Class check = testClass;
        do {
            if ((check = check.getSuperclass()) == null)
                return false;
        } while (!check.getName().equals(parent.getName()));
        return true;
    }

    /**
     * Return the managed subclasses that use the same primary table(s) as
     * this class.
     */
    protected Class[] getSubclassesSameMapping(ClassResolver resolver) {
        // Both lists are built together on first use. The resolver only matters on that first
        // call.
        if (_subsSameMapping == null)
            createSubclassLists(resolver);
        return _subsSameMapping;
    }

    /**
     * Return the managed subclasses that use a different primary table(s) than
     * this class.
     */
    protected Class[] getSubclassesDifferentMapping(ClassResolver resolver) {
        if (_subsDifferentMapping == null)
            createSubclassLists(resolver);
        return _subsDifferentMapping;
    }

    /**
     * Registers managed subclasses.
     */
    protected void setSubclasses(Class[] subclasses) {
        // Duplicates collapse in the HashSet, and earlier entries are kept, so order is not
        // preserved.
        Set subs = new HashSet(Arrays.asList(subclasses));
        if (_subs != null)
            subs.addAll(Arrays.asList(_subs));
        _subs = (Class[]) subs.toArray(new Class[0]);
    }

    /**
     * Partition subclasses according to whether they use the same primary
     * table(s) or different tables(s) than this class.
     */
    private void createSubclassLists(ClassResolver resolver) {
        // check each potential subclass
        Class[] subs = getSubclasses();
        List sameMappingList = new ArrayList();
        List differentMappingList = new ArrayList();
        ClassMetaData meta;
        ClassMapping cm;
        for (int i = 0; i < subs.length; i++) {
            meta = ClassMetaData.getInstance(subs[i], resolver);
            cm = ClassMapping.getInstance(meta);
            // Same mapping means equal maps: the same table names bound to equal Table objects.
            if (_primaryTableMap.equals(cm._primaryTableMap))
                sameMappingList.add(subs[i]);
            else
                differentMappingList.add(subs[i]);
        }

        _subsSameMapping = (Class[]) sameMappingList.toArray
                (new Class[sameMappingList.size()]);
        _subsDifferentMapping =
                (Class[]) differentMappingList.toArray(new
                        Class[differentMappingList.size()]);
    }

    /**
     * Return the primary table for the given field.
     */
    public Table getPrimaryTable(FieldMetaData fmd) {
        // A field's own "table" extension takes priority. Otherwise the owning class's primary
        // table name is used.
        String tname = fmd.getStringExtension("table");
        if (tname == null) {
            ClassMetaData meta = fmd.getOwner();
            tname = getPrimaryTableName(meta);
        }

        // Returns null when the name is not one of this mapping's primary tables.
        if (tname != null)
            return (Table) _primaryTableMap.get(tname);
        else
            return getDefaultPrimaryTable();
    }

    /**
     * Return the primary tables for this mapping.
     */
    public Table[] getPrimaryTables() {
        Collection ts = _primaryTableMap.values();
        return (Table[]) ts.toArray(new Table[ts.size()]);
    }

    /**
     * Return the primary table for this mapping.
     */
    public Table getDefaultPrimaryTable() {
        // cache the lookup
        if (_defaultTable == null) {
            // If the name is not mapped yet, _defaultTable stays null and the lookup is repeated
            // on the next call.
            String defaultName = getPrimaryTableName(_meta);
            Table t = (Table) _primaryTableMap.get(defaultName);

            // access is not synchronized; a repeated lookup just sets
            // the field again
            _defaultTable = t;
        }
        return _defaultTable;
    }

    /**
     * We can store all metas.
     */
    boolean canMap(ClassMetaData meta, ClassResolver resolver) {
        return true;
    }

    /**
     * Order matters. _meta must be set before addPrimaryTables reads it. The superclass mapping is
     * created (recursively) before its tables, keys and lock column are copied.
     */
    void install(ClassMetaData meta, JDBCConfiguration conf,
                 ClassResolver resolver, DBDictionary dict) {
        super.install(meta, conf, resolver, dict);
        _meta = meta;

        Class superType = meta.getPersistenceCapableSuperclass();
        if (superType != null) {
            ClassMapping cm = createMapping(ClassMetaData.getInstance
                    (superType, resolver), conf, resolver, dict);

            // set primary key columns to same as parent, and use same
            // primary tables
            _tablePkMap.putAll(cm._tablePkMap);
            _primaryTableMap.putAll(cm._primaryTableMap);
            _primaryTableOrdering.addAll(cm._primaryTableOrdering);

            setLockColumn(cm.getLockColumn());

            String tname = getPrimaryTableName(meta);
            // When the table name is already inherited, for example under flat mapping, no new
            // table or key columns are created and this class shares the parent's rows.
            if (!_primaryTableMap.containsKey(tname)) {
                Table table = getTable(tname);
                _primaryTableMap.put(tname, table);
                _primaryTableOrdering.add(tname);
                Column[] pks = createPKColumns(table, meta, conf, resolver, dict);
                addPKsToTable(table, pks);
            }

            // use the parent's subclass provider class; the default
            // properties only apply if it is the default class
            String spClassName = cm.getSubclassProvider().getClass().getName();
            String spProps = "";
            if (spClassName.equals(conf.getDefaultSubclassProviderClass()))
                spProps = conf.getDefaultSubclassProviderProperties();
            _subclassProvider = (SubclassProvider) Configurations.createInstance
                    (spClassName, spProps, SubclassProvider.class.getClassLoader());

            // The subclass provider's indicator columns are set up
            // on the defining class, so we must find them and use them.
            Column[] indicatorCols = cm.getSubclassProvider().getIndicatorColumns();
            _subclassProvider.initialize(this, indicatorCols);

            // add any primary tables for our fields that aren't already in our
            // set of primary tables
            addPrimaryTables(conf, resolver, dict);
        } else {
            String tname = getPrimaryTableName(meta);
            Table table = getTable(tname);
            // The table must be in _primaryTableMap before setPKColumns(), because that method
            // resolves the default table by name.
            _primaryTableMap.put(tname, table);
            _primaryTableOrdering.add(tname);
            setPKColumns(createPKColumns(table, meta, conf, resolver, dict));

            // The value "none" leaves the lock column out. With no extension, the dictionary-valid
            // form of "jdoLock" is used, with type constant 5.
            String lock = checkExtension(meta, LOCK_COL, null);
            if (lock == null)
                lock = dict.getValidColumnName("jdoLock");
            if (!"none".equals(lock))
                setLockColumn(table.addColumn(lock, 5));

            String spClassName = checkExtension(getMetaData(),
                    SUBCLASS_PROVIDER, null);
            String spProps = "";
            // An explicitly named provider class gets empty properties. Only the configured
            // default class receives the configured properties.
            if (spClassName == null) {
                spClassName = conf.getDefaultSubclassProviderClass();
                spProps = conf.getDefaultSubclassProviderProperties();
            }
            _subclassProvider = (SubclassProvider) Configurations.createInstance
                    (spClassName, spProps, SubclassProvider.class.getClassLoader());
            // Only the root class initializes its provider with a table. Subclasses pass the
            // parent's indicator columns instead.
            _subclassProvider.initialize(this, table);

            // add any primary tables for our fields that aren't already in our
            // set of primary tables
            addPrimaryTables(conf, resolver, dict);
        }
    }

    /**
     * Without flat mapping the loop runs once. With flat mapping it climbs until a superclass has
     * a "table" extension. If none does, the default name comes from the topmost class reached.
     * Example: C extends B extends A with no names gives a name from A. The chosen name is stored
     * as a "table" extension on that metadata, so later calls return the same name.
     */
    private String getPrimaryTableName(ClassMetaData meta) {
        // when flattening the inheritance hierarchy, walk up the persistent
        // superclasses until one names a table
        boolean flat = getConfiguration().getFlatInheritanceMapping();
        String tname = null;
        do {
            tname = meta.getStringExtension("table");
            if (flat && tname == null) {
                Class superType = meta.getPersistenceCapableSuperclass();
                if (superType == null)
                    break;
                meta = ClassMetaData.getInstance(superType,
                        new MultiLoaderClassResolver(superType.getClassLoader()));
            }
        } while (flat && tname == null); // loop to highest flattened super

        if (tname == null) {
            tname = dict.getValidTableName(getClassName(meta));
            meta.addExtension("table", tname);
        }
        return tname;
    }

    private void addPrimaryTables(JDBCConfiguration conf,
                                  ClassResolver resolver, DBDictionary dict) {
        FieldMetaData[] fmds = _meta.getFields();
        try {
            FieldMapping fm;
            Table t;
            int i;
            String tname;
            Column[] pks;
            for (i = 0; i < fmds.length; i++) {
                tname = fmds[i].getStringExtension("table");
                fm = getFieldMapping(fmds[i], getConfiguration(), resolver, dict);
                // Only field mappings implementing PrimaryTable can add a primary table, and only
                // through a "table" extension.
                if (!(fm instanceof PrimaryTable))
                    continue;

                if (tname != null
                        && !_primaryTableMap.containsKey(tname)) {
                    // Each new field table gets its own key columns and is appended after the
                    // class tables in the ordering.
                    t = getTable(tname);
                    _primaryTableMap.put(tname, t);
                    _primaryTableOrdering.add(tname);
                    pks = createPKColumns(t, _meta, conf, resolver, dict);
                    addPKsToTable(t, pks);
                }
            }
        }
        catch (InstantiationException ie) {
        }
        catch (IllegalAccessException iae) {
        }
    }

    /**
     * Add the given columns to the table.
     */
    private void addPKsToTable(Table t, Column[] templatePKs) {
        // Each template column is copied onto t, so the table keeps its own column objects in
        // template order.
        Column[] pks = new Column[templatePKs.length];
        for (int i = 0; i < pks.length; i++)
            pks[i] = t.addColumn(templatePKs[i]);
        setPKColumns(t, pks);
    }

    /**
     * Any identity type other than 1 gets one column per primary-key field, in field order. A
     * class with no such field throws UserException.
     */
    private static Column[] createPKColumns(Table table, ClassMetaData meta,
                                            JDBCConfiguration conf, ClassResolver resolver, DBDictionary dict) {
        // create application identity columns
        if (meta.getIdentityType() != ClassMetaData.ID_DATASTORE) {
            FieldMetaData[] fmds = meta.getFields();
            int pkCount = 0;
            for (int i = 0; i < fmds.length; i++)
                if (fmds[i].isPrimaryKey())
                    pkCount++;
            if (pkCount == 0)
                throw new UserException(_loc.get("no-pk",
                        meta.getDescribedType().getName()));

            Column[] pkCols = new Column[pkCount];
            pkCount = 0;
            for (int i = 0; i < fmds.length; i++)
                if (fmds[i].isPrimaryKey()) {
                    FieldMapping pkMapping = createMapping(fmds[i], conf, resolver, dict);
                    // Only the first data column of each key field's mapping is used.
                    Column dataCol = pkMapping.getDataColumns()[0];

                    // associate the data column with the local table, and use
                    // the custom name
                    String pkColName = fmds[i].getStringExtension(table.getName()
                            + TABLE_PK_COL_SUFFIX);
                    if (pkColName != null) {
                        pkCols[pkCount] = table.addColumn(pkColName);
                        pkCols[pkCount].applyTemplate(dataCol);
                        pkCols[pkCount].addPrimaryKey();
                    } else
                        pkCols[pkCount] = dataCol;

                    pkCount++;
                }
            return pkCols;
        } 
        // datastore primary key column
        else {
            // A single key column, named by "pk-column" or else the dictionary-valid "jdoId", with
            // type BIGINT.
            Column pk = table.addColumn(checkExtension(meta, PK_COL,
                    dict.getValidColumnName("jdoId")));
            pk.setType(SQLTypes.BIGINT);
            pk.addPrimaryKey();
            return new Column[]{pk};
        }
    }
}
