package kodo.jdbc.meta;

import com.belridex.conf.Configurations;
import com.belridex.conf.Value;
import com.belridex.rop.ResultObjectProvider;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.jdo.spi.StateManager;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.schema.SimpleSequenceFactory;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.DelegatingClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.JDOState;
import kodo.runtime.KodoStateManager;
import kodo.util.ApplicationIds;
import kodo.util.FatalException;
import kodo.util.FatalInternalException;
import kodo.util.FatalUserException;
import kodo.util.Id;
import kodo.util.ImplHelper;

import serp.util.Localizer;

/**
 * Manages mapping for a particular class.
 *
 * @see NoneClassMapping
 * @see BaseClassMapping
 * @see FlatClassMapping
 * @see VerticalClassMapping
 */
public abstract class ClassMapping
    extends DelegatingClassMetaData
    implements Mapping
{
    /**
     * Metadata extension keys under which the mapping settings are stored. Each setter below
     * removes its key before adding, so at most one value is kept and passing null (or false, or
     * 0) leaves the key absent.
     */
    public static final String CLASS_MAP = "jdbc-class-map-name";
    public static final String VERSION_IND = "jdbc-version-ind-name";
    public static final String CLASS_IND = "jdbc-class-ind-name";
    public static final String REF_DELETE_ACTION = "jdbc-ref-delete-action";
    public static final String AUTO_INCREMENT = "jdbc-auto-increment";
    public static final String SEQUENCE_FACTORY = "jdbc-sequence-factory";
    /**
     * Configuration property whose aliases are used to unalias a class-level sequence factory
     * plugin name in resolve().
     */
    private static final String SEQUENCE_FACTORY_PROP =
        "kodo.jdbc.SequenceFactory";
    private static final FieldMapping[] EMPTY_FIELDS = new FieldMapping[0];
    private static final Localizer _loc = Localizer.forPackage
        (ClassMapping.class);

    /**
     * Prototype instances built with null metadata. They serve only for their alias names in
     * newInstance and as the array returned by getDefaults.
     */
    private static final ClassMapping[] _mappings = new ClassMapping[] {
        new NoneClassMapping(null),
        new BaseClassMapping(null),
        new FlatClassMapping(null),
        new VerticalClassMapping(null),
    };

    private MappingRepository _repos = null;
    /**
     * Tracks this mapping's own resolution, kept apart from the delegate's resolved state.
     */
    private boolean _resolved = false;
    private ClassMappingInfo _info = null;
    /**
     * Keyed by the delegate FieldMetaData. No comparator is given, so keys must be mutually
     * comparable.
     */
    private final Map _fieldMap = new TreeMap();
    private ClassMapping _superMapping = null;
    private ClassMapping[] _subMappings = null;
    /**
     * _allFields and _allDFGFields are built only in resolve(); their getters assert resolution
     * instead of building lazily.
     */
    private FieldMapping[] _allFields = null;
    private FieldMapping[] _fields = null;
    private FieldMapping[] _pkFields = null;
    private FieldMapping[] _allDFGFields = null;
    /**
     * Holds only columns of fields declared by this class; columns of inherited fields are looked
     * up through _superMapping.
     */
    private Map _joinFields = null;
    private SequenceFactory _seqFactory = null;

    /**
     * Factory that returns a new mapping strategy based on the given
     * mapping type.
     */
    public static ClassMapping newInstance(String type, ClassMetaData meta) {
        // A null or empty type yields null rather than an error.
        if (type == null || type.length() == 0)
            return null;

        // check for aliases
        for (int i = 0; i < _mappings.length; i++) {
            if (_mappings[i].getMappingType().equals(type))
                return forName(_mappings[i].getClass().getName(), meta);
        }

        return forName(type, meta);
    }

    private static ClassMapping forName(String type, ClassMetaData meta) {
        try {
            // Loaded and initialized through ClassMapping's class loader. The class must declare a
            // constructor taking exactly a ClassMetaData.
            Class mappingClass = Class.forName(type, true,
                (classMappingType == null ? (classMappingType = classForName("kodo.jdbc.meta.ClassMapping")) : classMappingType).getClassLoader());
            return (ClassMapping) mappingClass.getDeclaredConstructor(new 
                Class[]{((classMetaDataType == null) ? (classMetaDataType = classForName("kodo.meta.ClassMetaData")) : classMetaDataType)}).newInstance(new Object[]{meta});
        } catch (Exception e) {
            // Any failure (unknown class, missing constructor, exception in the constructor)
            // surfaces as a fatal internal error.
            throw new FatalInternalException(e.toString(), e);
        }
    }

    /**
     * Return an array of default mappings.
     */
    public static ClassMapping[] getDefaults() {
        // Returns the shared array itself, so writing into it changes the aliases that newInstance
        // recognizes.
        return _mappings;
    }

    /**
     * Constructor.
     *
     * @param meta the metadata this mapping delegates to
     */
    public ClassMapping(ClassMetaData meta) {
        super(meta);
    }

    /**
     * Return the alias name of this mapping type.
     */
    public abstract String getMappingType();

    /**
     * Return the mapping repository.
     */
    public MappingRepository getMappingRepository() {
        return _repos;
    }

    public ClassMappingInfo getMappingInfo() {
        return _info;
    }

    public void setMappingInfo(ClassMappingInfo info) {
        _info = info;
    }

    /**
     * Return the configured version indicator.
     */
    public abstract VersionIndicator getVersionIndicator();

    /**
     * Set the version indicator.
     */
    public abstract void setVersionIndicator(VersionIndicator version);

    /**
     * Return the configured class indicator.
     */
    public abstract ClassIndicator getClassIndicator();

    /**
     * Set the class indicator.
     */
    public abstract void setClassIndicator(ClassIndicator ind);

    /**
     * Return the field mapping that embeds us, if any.
     */
    public FieldMapping getEmbeddingMapping() {
        return null;
    }

    /**
     * Return the value mapping fetched to populate the given column, or
     * null if the column is the datastore identity column.
     *
     * @throws FatalUserException if none
     */
    public JoinableMapping getJoinableMapping(Column col) {
        // shortcut for guaranteed objectid (datastore identity)
        if (getIdentityType() == ClassMetaData.ID_DATASTORE && col == getPrimaryKeyColumns()[0])
            return null;

        // The datastore identity shortcut above needs no resolution. Every other lookup reads
        // _joinFields, which only resolve() fills.
        assertResolved();
        JoinableMapping join = (JoinableMapping) _joinFields.get(col);
        if (join != null)
            return join;
        // Walks up the superclass chain and throws only when no mapping in the chain maps the
        // column.
        if (_superMapping != null)
            return _superMapping.getJoinableMapping(col);
        throw new FatalUserException(_loc.get("bad-joinable",
            col.getFullName(), this));
    }

    /**
     * Return the primary key columns for this class, not including those
     * of any superclass.
     */
    public abstract Column[] getPrimaryKeyColumns();

    /**
     * Return true if the primary key columns for this class described by
     * this mapping represent the oid, false otherwise. If
     * <code>includeSuper</code> is true, this means we have a single pk
     * column (or none if app id) that consists entirely of related superclass
     * pk columns.
     */
    public abstract boolean isPrimaryKeyObjectId(boolean includeSuper);

    /**
     * Return the object id for the instance whose primary key column values
     * are contained in the given result.
     */
    public Object getObjectId(Result res, ForeignKey fk)
        throws SQLException {
        // When this class's key columns do not form the oid, the superclass mapping reads it
        // instead. A superclass mapping is then required.
        if (!isPrimaryKeyObjectId(true))
            return getPCSuperclassMapping().getObjectId(res, fk);

        Column[] pks = getPrimaryKeyColumns();
        // datastore identity
        if (getIdentityType() == ClassMetaData.ID_DATASTORE) {
            // With a foreign key, the value is read from the referencing column, so an oid can be
            // built from a row that points at this class.
            Column col = (fk == null) ? pks[0] : fk.getColumn(pks[0]);
            long id = res.getLong(col);
            // getLong returns 0 for SQL NULL, so wasNull is what tells an absent reference from an
            // id of 0.
            if (res.wasNull())
                return null;

            // The Id carries the least-derived persistent type, whichever subclass mapping read
            // the row.
            ClassMetaData meta = getDelegate();
            while (meta.getPCSuperclass() != null)
                meta = meta.getPCSuperclassMetaData();
            return new Id(id, meta.getDescribedType());
        }

        // Sized by primary key fields, not columns. A field spanning several columns is read once,
        // at the first of its columns. Example: two pk fields, one mapped to two columns, gives 3
        // columns and 2 values.
        Object[] vals = new Object[getPrimaryKeyFieldMappings().length];
        JoinableMapping join;
        int pkIdx;
        for (int i = 0; i < pks.length; i++) {
            join = getJoinableMapping(pks[i]);
            pkIdx = join.getFieldMapping().getPrimaryKeyIndex();
            if (vals[pkIdx] == null) {
                vals[pkIdx] = join.getJoinValue(res, join.getColumns(), fk);
                // Any null key value means no object is referenced, so the whole id is null.
                if (vals[pkIdx] == null)
                    return null;
            }
        }
        return ApplicationIds.fromPKValues(vals, this);
    }

    /**
     * Retrieve the generated auto-increment value for the given column, and
     * set it as the identity value for the given instance.
     */
    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        Connection conn) throws SQLException {
        long autoInc = getDBDictionary().getGeneratedKey(col, conn);
        JoinableMapping jm = getJoinableMapping(col);
        // Null means the column is the datastore identity column; an unmapped column throws inside
        // getJoinableMapping.
        if (jm == null) {
            // the column is the datastore identity itself
            Id oid = (Id) ((StateManager) sm).getObjectId(sm.
                getPersistenceCapable());
            // Keeps the type of the current oid and replaces only its numeric value with the
            // generated key.
            sm.setTransactionalObjectId(new Id(autoInc, oid.type));
        } else {
            jm.setAutoIncrementValue(sm, col, autoInc);
        }
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        // do nothing
    }

    /**
     * Return the value that should be used for application identity
     * values for the given instance. If given multiple columns, the
     * returned value should be an array.
     */
    public Object getDataStoreValue(Object obj, Column[] cols) {
        KodoStateManager sm = ImplHelper.getState(obj);
        // One column yields a bare value and several yield an Object[] of the same length. An
        // unmanaged instance therefore gets null or an array of nulls.
        Object ret = (cols.length == 1) ? null : new Object[cols.length];

        // unmanaged instances use null for their values
        if (sm == null)
            return ret;

        JoinableMapping join;
        Object val;
        for (int i = 0; i < cols.length; i++) {
            join = getJoinableMapping(cols[i]);
            if (join == null) {
                // no joinable field maps to this column, so it is the
                // datastore identity column; use the object's id value
                val = new Long(((Id) sm.getObjectId(true, true)).id);
            } else {
                // get the join value from the related field
                val = sm.fetch(join.getFieldMapping().getIndex());
                // Narrows the related field's value down to the value of this one column.
                val = join.getJoinValue(val, cols[i]);
            }
            if (cols.length == 1)
                ret = val;
            else
                ((Object[]) ret)[i] = val;
        }
        return ret;
    }

    /**
     * Add the joins for the superclass to the given joins.
     */
    public abstract void joinSuperclass(Joins joins);

    /**
     * Return whether a custom insert is used for the given instance.
     */
    public Boolean isCustomInsert(KodoStateManager sm) {
        // Defaults report no custom insert, update or delete. The matching hooks taking a
        // JDBCStoreManager do nothing here.
        return Boolean.FALSE;
    }

    /**
     * Return whether a custom update is used for the given instance.
     */
    public Boolean isCustomUpdate(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    /**
     * Return whether a custom delete is used for the given instance.
     */
    public Boolean isCustomDelete(KodoStateManager sm) {
        return Boolean.FALSE;
    }

    /**
     * Called only if a custom insert was configured for this class.
     * The mapping is thus responsible for performing the insertion as per
     * its normal contract with the JDO runtime.
     */
    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    /**
     * Called only if a custom update was configured for this class.
     * The mapping is thus responsible for performing the update as per
     * its normal contract with the JDO runtime.
     */
    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    /**
     * Called only if a custom delete was configured for this class.
     * The mapping is thus responsible for performing the delete as per
     * its normal contract with the JDO runtime.
     */
    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
    }

    /**
     * Called only if a custom load was configured for this class.
     * The mapping is thus responsible for loading data as per
     * its normal contract with the JDO runtime.
     */
    public ResultObjectProvider load(JDBCStoreManager store, 
        boolean subs, JDBCFetchConfiguration fetch)
        throws SQLException {
        return null;
    }

    /**
     * Called only if a custom load was configured for this class.
     * The mapping is thus responsible for loading data as per
     * its normal contract with the JDO runtime. Return true if the instance
     * was found, false if it does not exist.
     */
    public boolean load(KodoStateManager sm, JDBCStoreManager store,
        JDOState state, JDBCFetchConfiguration fetch)
        throws SQLException, ClassNotFoundException {
        return false;
    }

    /**
     * Called only if a custom load was configured for this class.
     * The mapping is thus responsible for loading data as per
     * its normal contract with the JDO runtime. Return true if the instance
     * was found, false if it does not exist.
     */
    public boolean load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        return false;
    }

    /**
     * Return the configured dictionary.
     */
    protected DBDictionary getDBDictionary() {
        // Requires setRepository to have been called with a non-null repository.
        JDBCConfiguration conf = (JDBCConfiguration) _repos.getConfiguration();
        return conf.getDBDictionaryInstance();
    }

    /**
     * Return the mapping name.
     */
    public String getClassMappingName() {
        return getStringExtension(CLASS_MAP);
    }

    /**
     * Set the mapping name.
     */
    public void setClassMappingName(String map) {
        removeExtension(CLASS_MAP);
        if (map != null)
            addExtension(CLASS_MAP, map);
    }

    /**
     * Return the version indicator name.
     */
    public String getVersionIndicatorName() {
        return getStringExtension(VERSION_IND);
    }

    /**
     * Set the version indicator name.
     */
    public void setVersionIndicatorName(String ind) {
        removeExtension(VERSION_IND);
        if (ind != null)
            addExtension(VERSION_IND, ind);
    }

    /**
     * Return the class indicator name.
     */
    public String getClassIndicatorName() {
        return getStringExtension(CLASS_IND);
    }

    /**
     * Set the class indicator name.
     */
    public void setClassIndicatorName(String ind) {
        removeExtension(CLASS_IND);
        if (ind != null)
            addExtension(CLASS_IND, ind);
    }

    /**
     * Return the referential integrity delete action used at this class'
     * fields' owner columns.
     */
    public int getRefDeleteAction() {
        return Mappings.getDeleteActionConstant
            (getStringExtension(REF_DELETE_ACTION));
    }

    /**
     * Return true if the referential integrity delete action used at this
     * class' fields' owner columns is deferred.
     */
    public boolean isRefDeleteActionDeferred() {
        return Mappings.isDeleteActionDeferred
            (getStringExtension(REF_DELETE_ACTION));
    }

    /**
     * Set the referential integrity delete action used at this class'
     * fields' owner columns.
     */
    public void setRefDeleteAction(int action, boolean deferred) {
        removeExtension(REF_DELETE_ACTION);
        // An action of 0 stores nothing, leaving the extension absent.
        if (action != 0) {
            String str = Mappings.getDeleteActionConstant(action, deferred);
            addExtension(REF_DELETE_ACTION, str);
        }
    }

    /**
     * The plugin string used to create a {@link SequenceFactory}.
     */
    public String getSequenceFactory() {
        return getStringExtension(SEQUENCE_FACTORY);
    }

    /**
     * The plugin string used to create a {@link SequenceFactory}.
     */
    public void setSequenceFactory(String plugin) {
        removeExtension(SEQUENCE_FACTORY);
        if (plugin != null)
            addExtension(SEQUENCE_FACTORY, plugin);
    }

    /**
     * Return the sequence factory for this class.
     */
    public SequenceFactory getSequenceFactoryInstance() {
        // Set only by resolve(): inherited from the superclass mapping, or chosen here for
        // datastore identity. Otherwise it stays null.
        assertResolved();
        return _seqFactory;
    }

    /**
     * True if use auto-increment columns, or false to use sequences.
     */
    public boolean isAutoIncrement() {
        return getBooleanExtension(AUTO_INCREMENT);
    }

    /**
     * True if use auto-increment columns, or false to use sequences.
     */
    public void setAutoIncrement(boolean autoInc) {
        removeExtension(AUTO_INCREMENT);
        // Only true is stored; false just removes the extension.
        if (autoInc)
            addExtension(AUTO_INCREMENT, "true");
    }

    public JDOMetaDataRepository getRepository() {
        return _repos;
    }

    public void setRepository(JDOMetaDataRepository repos) {
        // The repository must be a MappingRepository. The delegate is given the repository's own
        // delegate, so the plain metadata and the mappings each see their matching repository.
        _repos = (MappingRepository) repos;
        if (_repos != null)
            super.setRepository(_repos.getDelegate());
        else
            super.setRepository(null);
    }

    public ClassMetaData getPCSuperclassMetaData() {
        // Metadata-typed accessors return mappings, so callers through the ClassMetaData API still
        // receive ClassMapping and FieldMapping objects.
        return getPCSuperclassMapping();
    }

    /**
     * Return the mapping for the super class that requires this class'
     * records to be persisted together.
     */
    public ClassMapping getPCSuperclassMapping() {
        return _superMapping;
    }

    public void setPCSuperclassMetaData(ClassMetaData meta) {
        setPCSuperclassMapping((ClassMapping) meta);
    }

    /**
     * Set the mapping for the super class that requires this class'
     * records to be persisted together.
     */
    public void setPCSuperclassMapping(ClassMapping superMapping) {
        _superMapping = superMapping;
        // Keeps the delegate's superclass in step with the mapping hierarchy.
        super.setPCSuperclassMetaData(superMapping == null ? null
            : superMapping.getDelegate());
    }

    public ClassMetaData[] getPCSubclassMetaDatas() {
        return getPCSubclassMappings();
    }

    /**
     * Return the mappings of classes that inherit from this class.
     */
    public ClassMapping[] getPCSubclassMappings() {
        assertResolved();
        ClassMetaData[] metas = super.getPCSubclassMetaDatas();
        synchronized (this) {
            // Rebuilt when the delegate reports a different number of subclasses. The rebuild is
            // done under this instance's lock.
            if (_subMappings == null || _subMappings.length != metas.length) {
                _subMappings = new ClassMapping[metas.length];
                for (int i = 0; i < metas.length; i++)
                    _subMappings[i] = _repos.getMapping(metas[i], true);
            }
        }
        return _subMappings;
    }

    public FieldMetaData[] getFields() {
        return getFieldMappings();
    }

    /**
     * Return all field mappings for this instance representing the entire
     * inheritance hierarchy, unless {@link #setPCSuperclassMapping} was
     * passed <code>null</code>.
     */
    public FieldMapping[] getFieldMappings() {
        // Includes inherited fields when a superclass mapping is set. Otherwise this is the same
        // array as the declared field mappings.
        assertResolved();
        return _allFields;
    }

    public FieldMetaData[] getDeclaredFields() {
        return getDeclaredFieldMappings();
    }

    /**
     * Return only the field mappings declared by this class.
     */
    public FieldMapping[] getDeclaredFieldMappings() {
        // Built lazily without needing resolution, and cleared by invalidateResolve.
        if (_fields == null)
            _fields = getMappings(super.getDeclaredFields());
        return _fields;
    }

    public FieldMetaData[] getPrimaryKeyFields() {
        return getPrimaryKeyFieldMappings();
    }

    /**
     * Return the field mappings marked primary key fields.
     */
    public FieldMapping[] getPrimaryKeyFieldMappings() {
        if (_pkFields == null)
            _pkFields = getMappings(super.getPrimaryKeyFields());
        return _pkFields;
    }

    public FieldMetaData[] getDefaultFetchGroupFields() {
        return getDefaultFetchGroupFieldMappings();
    }

    public FieldMapping[] getDefaultFetchGroupFieldMappings() {
        assertResolved();
        return _allDFGFields;
    }

    public FieldMetaData getField(int index) {
        return getFieldMapping(index);
    }

    public FieldMapping getFieldMapping(int index) {
        return getFieldMapping(super.getField(index));
    }

    public FieldMetaData getDeclaredField(int index) {
        return getDeclaredFieldMapping(index);
    }

    public FieldMapping getDeclaredFieldMapping(int index) {
        return getFieldMapping(super.getDeclaredField(index));
    }

    public FieldMetaData getField(String name) {
        return getFieldMapping(name);
    }

    public FieldMapping getFieldMapping(String name) {
        return getFieldMapping(super.getField(name));
    }

    public FieldMetaData getDeclaredField(String name) {
        return getDeclaredFieldMapping(name);
    }

    public FieldMapping getDeclaredFieldMapping(String name) {
        return getFieldMapping(super.getDeclaredField(name));
    }

    public void addDeclaredField(FieldMetaData field) {
        // Resolution is invalidated before mutating, so cached field arrays are rebuilt on the
        // next resolve().
        invalidateResolve();
        FieldMapping fm = (FieldMapping) field;
        fm.setOwner(this);
        // Keyed by the delegate so that getFieldMapping(FieldMetaData) finds this exact mapping
        // instead of creating one.
        _fieldMap.put(fm.getDelegate(), fm);
        super.addDeclaredField(fm.getDelegate());
    }

    public boolean removeDeclaredField(FieldMetaData field) {
        FieldMapping fm = (FieldMapping) field;
        // A null or unknown field returns false and leaves the resolution state untouched.
        if (fm != null && super.removeDeclaredField(fm.getDelegate())) {
            invalidateResolve();
            _fieldMap.remove(fm.getDelegate());
            return true;
        }
        return false;
    }

    public boolean isResolved() {
        return _resolved;
    }

    /**
     * Invalidate the current resolution state, meaning it must be recalculated
     * the next time {@link #resolve} is called.
     */
    public void invalidateResolve() {
        // _allFields, _allDFGFields, _joinFields and _seqFactory are kept. Because _seqFactory
        // stays set, the next resolve() skips choosing a sequence factory.
        _fields = null;
        _pkFields = null;
        _resolved = false;
    }

    public void resolve() {
        // The delegate is resolved first so the field arrays read from it below are complete.
        if (!super.isResolved())
            super.resolve();
        if (_resolved)
            return;
        if (_repos == null)
            throw new FatalException(_loc.get("no-repos", getDescribedType()));
        // Set before the arrays are built, so a resolve() reached again during this call returns
        // at once.
        _resolved = true;

        // Once _fields is built, declared fields are served from it by declared index rather than
        // from _fieldMap.
        getPrimaryKeyFieldMappings();
        getDeclaredFieldMappings();

        // set up the all dfg fields array
        _allDFGFields = getMappings(super.getDefaultFetchGroupFields());

        // get inherited info if super exists
        if (_superMapping != null) {
            _allFields = getMappings(super.getFields());
            // Reads the superclass mapping's factory, which asserts that mapping is resolved. The
            // superclass must therefore be resolved first.
            _seqFactory = _superMapping.getSequenceFactoryInstance();
        } else {
            _allFields = _fields;
        }

        // setup joinable fields
        _joinFields = new HashMap();
        Column[] cols;
        JoinableMapping existingJoin;
        // Only declared fields are indexed. The datastore identity column is skipped so
        // getJoinableMapping returns null for it.
        for (int i = 0; i < _fields.length; i++) {
            if (_fields[i] instanceof JoinableMapping) {
                cols = _fields[i].getColumns();
                for (int j = 0; j < cols.length; j++) {
                    // skip the datastore identity column
                    if (getIdentityType() == ClassMetaData.ID_DATASTORE
                        && cols[j] == getPrimaryKeyColumns()[0])
                        continue;

                    // don't override primary key field to column mappings.
                    existingJoin = (JoinableMapping) _joinFields.get(cols[j]);
                    // A primary key field keeps its column; otherwise the later field wins.
                    // Example: pk field id and a relation field both on column ID leave ID mapped
                    // to id.
                    if (existingJoin == null ||
                        !existingJoin.getFieldMapping().isPrimaryKey())
                        _joinFields.put(cols[j], _fields[i]);
                }
            }
        }

        // set up sequence factory if we haven't from super; first look for
        // auto increment column, then plugin to see if there's one explicitly
        // for this class, then check jdbc config for default
        if (_seqFactory == null 
            && getIdentityType() == ClassMetaData.ID_DATASTORE) {
            // With no key columns no factory is chosen. An auto-increment first column takes
            // precedence over any plugin.
            cols = getPrimaryKeyColumns();
            if (cols.length > 0 && cols[0].isAutoIncrement())
                _seqFactory = new SimpleSequenceFactory();
            else if (cols.length > 0) {
                JDBCConfiguration conf = (JDBCConfiguration)
                    _repos.getConfiguration();
                // The class-level plugin is split into a class name, unaliased against the global
                // property, and its properties.
                Value val = conf.getValue(SEQUENCE_FACTORY_PROP);
                String plugin = getSequenceFactory();
                if (plugin != null) {
                    String name = Configurations.getClassName(plugin);
                    name = Configurations.unalias(name, val);
                    String props = Configurations.getProperties(plugin);
                    _seqFactory = (SequenceFactory) Configurations
                        .createInstance(name, props, conf,
                            (sequenceFactoryType == null ? (sequenceFactoryType = classForName("kodo.jdbc.schema.SequenceFactory")) : sequenceFactoryType)
                        .getClassLoader());
                }

                // Falls back to the configuration's default when no class-level plugin is set.
                if (_seqFactory == null)
                    _seqFactory = conf.getSequenceFactoryInstance();
            }
        }
    }

    protected void assertResolved() {
        if (!_resolved)
            throw new FatalUserException(_loc.get("resolve-required", this));
    }

    /**
     * Get the array of FieldMappings that correspond to the given fmds.
     */
    private FieldMapping[] getMappings(FieldMetaData[] fmds) {
        // Null input entries, and fields of another class when there is no superclass mapping,
        // come back as null.
        FieldMapping[] mappings = new FieldMapping[fmds.length];
        for (int i = 0; i < fmds.length; i++)
            mappings[i] = getFieldMapping(fmds[i]);
        return mappings;
    }

    /**
     * Convert the given field metadata to a field.
     */
    private FieldMapping getFieldMapping(FieldMetaData fmd) {
        // Fields owned by another class are resolved by the superclass mapping and never enter
        // this class's map.
        if (fmd == null)
            return null;

        // if superclass mapping, use it and bypass registration
        if (fmd.getOwner() != getDelegate())
            return (_superMapping == null) ? null
                : _superMapping.getFieldMapping(fmd);

        // return preset array if set during resolution
        if (_fields != null)
            return _fields[fmd.getDeclaredIndex()];

        // not resolving; can lazily register mappings
        FieldMapping mapping = (FieldMapping) _fieldMap.get(fmd);
        // Created through the repository on first request and cached, so later calls return the
        // same instance.
        if (mapping == null) {
            if (_repos == null)
                throw new FatalUserException(_loc.get("no-repos", fmd));
            mapping = _repos.getFieldMapping(fmd, this);
            _fieldMap.put(fmd, mapping);
        }
        return mapping;
    }

    public abstract void delete(KodoStateManager sm, RowManager rm)
        throws SQLException;

    public abstract void update(KodoStateManager sm, RowManager rm)
        throws SQLException;

    public abstract void insert(KodoStateManager sm, RowManager rm)
        throws SQLException;

    public abstract void refSchemaComponents();

    public abstract Table getTable();

    public abstract boolean map();

    public abstract void fromMappingInfo(MappingInfo info, boolean adapt);

    public abstract void toMappingInfo(MappingInfo info);

    /**
     * A missing class becomes an Error, which the catch of Exception in forName does not
     * intercept.
     */
    static Class classForName(String x0) {
        try {
            return Class.forName(x0);
        } catch (ClassNotFoundException x1) {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }

    /**
     * Filled on first use without locking. Concurrent first calls may each look the class up, and
     * they store the same Class.
     */
    static Class classMappingType;
    static Class classMetaDataType;
    static Class sequenceFactoryType;
}
