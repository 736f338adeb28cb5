/*
 * Turns the class metadata found by the wrapped JDO repository into ClassMapping objects and
 * caches them by described class. A lookup first checks the cache, then builds the superclass
 * mapping, then finds a ClassMappingInfo from the info repository or the mapping factory. The
 * provider then creates the mapping, the dictionary's replaceMapping is applied, and the result is
 * cached and initialized. Resolution runs afterwards and is batched through _resolving, so nested
 * requests are resolved by the outermost call. clear detaches and drops every cached mapping,
 * empties the info repository, and resets the schema and the factory-read flag.
 */
package kodo.jdbc.meta;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.schema.SchemaGroup;
import kodo.meta.ClassMetaData;
import kodo.meta.DelegatingJDOMetaDataRepository;
import kodo.meta.FieldMetaData;
import kodo.meta.InheritanceSet;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataRepositoryImpl;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * Repository of RDBMS mapping meta-data.
 *
 */
public class MappingRepository extends DelegatingJDOMetaDataRepository {
    
    /**
     * Returned by the class-based getMappings when the wrapped repository finds no metadata, so no
     * new array is built.
     */
    private static final ClassMapping[] EMPTY_MAPPINGS = new ClassMapping[0];

    private static final Localizer _loc = Localizer.forPackage 
        (MappingRepository.class);

    private final JDBCConfiguration _conf;
    private final Log _log;

    // provided info
    private SchemaGroup _schema = null;
    /**
     * Created on first use by getMappingInfoRepository; clear empties it but keeps the same
     * instance.
     */
    private MappingInfoRepository _info = null;
    /**
     * Set after the first factory read. With a single-operation factory, later misses skip
     * readMapping; clear sets it back to false.
     */
    private boolean _readMapping = false;
    /**
     * Created on first use as a RuntimeMappingProvider unless one was set.
     */
    private MappingProvider _provider = null;

    // resolved / created mapping info
    private final Map _mappings = Collections.synchronizedMap(new HashMap());
    /**
     * Keyed by the class passed to getMappings(Class, ...), and only used when more than one
     * metadata matches. removeFromCache clears it entirely.
     */
    private final Map _impls = Collections.synchronizedMap(new HashMap());

    // resolution tracking
    private final InheritanceSet _resolving = new InheritanceSet();

    /**
     * Constructor.
     */
    public MappingRepository(JDBCConfiguration conf) {
        // The default delegate is a new JDOMetaDataRepositoryImpl built from the same
        // configuration.
        this(conf, new JDOMetaDataRepositoryImpl(conf));
    }

    /**
     * Constructor.
     */
    public MappingRepository(JDBCConfiguration conf, JDOMetaDataRepository repos) {
        super(repos);
        _conf = conf;
        _log = conf.getLog("kodo.MetaData");
    }

    public JDOConfiguration getConfiguration() {
        return _conf;
    }

    /**
     * Log for metadata information.
     */
    public Log getLog() {
        return _log;
    }

    /**
     * Return the schema information.
     */
    public synchronized SchemaGroup getSchemaGroup() {
        // Read once from the schema factory and cached until setSchemaGroup or clear sets it to
        // null.
        if (_schema == null)
            _schema = _conf.getSchemaFactoryInstance().readSchema();
        return _schema;
    }

    /**
     * Reset the schema.
     */
    public synchronized void setSchemaGroup(SchemaGroup schema) {
        _schema = schema;
    }

    /**
     * Manually defined mapping info.
     */
    public synchronized MappingInfoRepository getMappingInfoRepository() {
        if (_info == null)
            _info = new MappingInfoRepository(_conf);
        return _info;
    }

    /**
     * Manually defined mapping info.
     */
    public synchronized void setMappingInfoRepository(MappingInfoRepository
        repos) {
        _info = repos;
    }

    /**
     * The provider that adapts mapping info to kodo mappings.
     */
    public synchronized MappingProvider getMappingProvider() {
        if (_provider == null)
            _provider = new RuntimeMappingProvider();
        return _provider;
    }

    /**
     * The provider that adapts mapping info to kodo mappings.
     */
    public synchronized void setMappingProvider(MappingProvider provider) {
        _provider = provider;
    }

    /**
     * Every metadata lookup through this repository yields a ClassMapping, so callers of the base
     * API receive mappings.
     */
    public ClassMetaData getMetaData(Class cls, ClassLoader loader, 
        boolean mustExist) {
        return getMapping(cls, loader, mustExist);
    }

    public ClassMapping getMapping(Class cls, ClassLoader loader, 
        boolean mustExist) {
        // The delegate finds the metadata and getMapping converts it; a null result with mustExist
        // false stays null.
        ClassMetaData meta = super.getMetaData(cls, loader, mustExist);
        return getMapping(meta, mustExist);
    }

    public ClassMetaData getEmbeddedMetaData(ClassMetaData owner, int field) {
        // Assumes the owner is a ClassMapping; embedded metadata is the type mapping of the
        // owner's field.
        ClassMapping mapping = (ClassMapping) owner;
        FieldMapping fm = mapping.getFieldMapping(field);
        return fm.getTypeMapping();
    }

    public ClassMetaData[] getMetaDatas() {
        return getMappings();
    }

    public synchronized ClassMapping[] getMappings() {
        Collection mappings = _mappings.values();
        ClassMapping[] arr = (ClassMapping[]) mappings.toArray(
            new ClassMapping[mappings.size()]);
        // Sorted by ClassMapping's natural ordering so callers see a stable order.
        Arrays.sort(arr);

        // force resolution, since user is expecting to process all these
        for (int i = 0; i < arr.length; i++)
            resolve(arr[i]);
        return arr;
    }

    public boolean hasMetaData(Class cls) {
        // Only true once a mapping has been cached here, not merely when the delegate holds
        // metadata for the class.
        return _mappings.containsKey(cls);
    }

    public synchronized void addMetaData(ClassMetaData meta) {
        if (meta == null)
            return;
        ClassMapping mapping = (ClassMapping) meta;
        // Caching first also sets this repository on the mapping. The delegate then gets the plain
        // metadata, and the info is recorded so the mapping can be rebuilt from the info
        // repository.
        addToCache(mapping);
        super.addMetaData(mapping.getDelegate());
        getMappingInfoRepository().addMappingInfo(mapping);
    }

    public boolean removeMetaData(ClassMetaData meta) {
        if (meta == null)
            return false;
        return removeMetaData(meta.getDescribedType());
    }

    public synchronized boolean removeMetaData(Class cls) {
        // The delegate's result is returned, but cache and info cleanup run regardless of it.
        boolean rem = super.removeMetaData(cls);

        // wipe out transient settings
        removeFromCache(cls);
        if (_info != null)
            _info.removeMappingInfo(cls);
        return rem;
    }

    public ClassMetaData getMetaData(Object oid, ClassLoader loader,
        boolean mustExist) {
        return getMapping(oid, loader, mustExist);
    }

    public ClassMapping getMapping(Object oid, ClassLoader loader,
        boolean mustExist) {
        ClassMetaData meta = super.getMetaData(oid, loader, mustExist);
        return getMapping(meta, mustExist);
    }

    public ClassMetaData[] getMetaDatas(Class cls, boolean impls,
        ClassLoader pmLoader, boolean mustExist) {
        return getMappings(cls, impls, pmLoader, mustExist);
    }

    public ClassMapping[] getMappings(Class cls, boolean impls,
        ClassLoader pmLoader, boolean mustExist) {
        ClassMetaData[] metas = super.getMetaDatas(cls, impls, pmLoader,
            mustExist);
        if (metas.length == 0)
            return EMPTY_MAPPINGS;
        // A single match is resolved directly and not stored in _impls.
        if (metas.length == 1)
            return new ClassMapping[]{ getMapping(metas[0], true) };

        ClassMapping[] mappings = (ClassMapping[]) _impls.get(cls);
        // The cached array is reused only when its length matches the current metadata count. For
        // example, 2 cached mappings against 3 found metadata (a new subclass) forces a rebuild.
        if (mappings == null || mappings.length != metas.length) {
            mappings = new ClassMapping[metas.length];
            for (int i = 0; i < metas.length; i++)
                mappings[i] = getMapping(metas[i], true);
            _impls.put(cls, mappings);
            return mappings;
        }
        return mappings;
    }

    /**
     * Return the mapping representing the given meta data.
     */
    public synchronized ClassMapping getMapping(ClassMetaData meta, 
        boolean mustExist) {
        // Creation is separate from resolution; getMappingInternal may recurse into this method
        // for superclasses, and resolve copes with that nesting.
        ClassMapping mapping = getMappingInternal(meta, mustExist);
        resolve(mapping);
        return mapping;
    }

    private ClassMapping getMappingInternal(ClassMetaData meta,
        boolean mustExist) {
        if (meta == null && !mustExist)
            return null;
        if (meta == null)
            throw new MappingInfoNotFoundException(_loc.get("no-map", 
                (Object) null));

        // see if we already have a mapping
        ClassMapping mapping = getFromCache(meta.getDescribedType());
        if (mapping != null)
            return mapping;

        // grab a super-mapping if there is one
        ClassMapping superMapping = null;
        if (meta.getPCSuperclass() != null) {
            // The superclass mapping is built first, recursively. If it is missing and mustExist
            // is false, this type also yields null.
            superMapping = getMapping(meta.getPCSuperclassMetaData(),
                mustExist);
            if (superMapping == null)
                return null;
        }

        // resolving the super-mapping may already have created this mapping
        mapping = getFromCache(meta.getDescribedType());
        if (mapping != null)
            return mapping;

        // get the MappingInfo for this meta type
        ClassMappingInfo info = getMappingInfo(meta);

        // create the new mapping
        MappingProvider provider = getMappingProvider();
        try {
            // Only MappingInfoNotFoundException is mapped onto mustExist; any other exception from
            // the provider propagates.
            mapping = provider.getMapping(this, meta, info, superMapping);
        } catch (MappingInfoNotFoundException mife) {
            if (mustExist)
                throw mife;
            return null;
        }
        // The info may be null when neither the info repository nor the factory supplied one.
        mapping.setMappingInfo(info);

        // possibly replace with dictionary-specific mapping, then cache and
        // initialize
        mapping = _conf.getDBDictionaryInstance().replaceMapping(mapping);
        // Cached before initialize, so a lookup that reaches this type during initialization
        // returns this instance instead of building a second one.
        addToCache(mapping);
        provider.initialize(this, mapping, info);
        return mapping;
    }

    /**
     * Resolve the given mapping.
     */
    private void resolve(ClassMapping mapping) {
        // VALIDATE_NORESOLVE disables resolution entirely
        if (mapping == null || getValidate() == ClassMetaData.VALIDATE_NORESOLVE 
            || mapping.isResolved())
            return;

        // only the outermost call resolves; nested calls just buffer their
        // mapping so it is resolved once everything else is in place
        if (!_resolving.add(mapping) || _resolving.size() != 1)
            return;

        // Only the first error is kept and rethrown after the loop, so every buffered mapping
        // still gets its resolve attempt.
        RuntimeException err = null;
        while (!_resolving.isEmpty()) {
            // Mappings requested while buffered.resolve() runs are added to the set and handled by
            // this same loop.
            ClassMapping buffered = (ClassMapping) _resolving.getFirst();
            try {
                buffered.resolve();
            } catch (RuntimeException re) {
                if (err == null)
                    err = re;
            } finally {
                // Removal happens even on failure; otherwise a mapping that keeps throwing would
                // stay first and the loop would never end.
                _resolving.remove(buffered);
            }
        }
        if (err != null)
            throw err;
    }

    /**
     * Return the resolved field mapping for the given meta data.
     */
    synchronized FieldMapping getFieldMapping(FieldMetaData fmd, 
        ClassMapping owner) {
        // The field's info comes from the owner's info tree, walking up through any embedding
        // fields.
        FieldMappingInfo field = getEmbeddedFieldInfo(fmd, owner);
        MappingProvider provider = getMappingProvider();
        FieldMapping mapping = provider.getFieldMapping(this, fmd, owner, 
            field);
        // The dictionary's result replaces the provider's mapping. It is then resolved at once
        // unless validation is VALIDATE_NORESOLVE.
        mapping = 
            _conf.getDBDictionaryInstance().replaceMapping(mapping);

        // unless resolution is disabled, resolve the field right away
        if (getValidate() != ClassMetaData.VALIDATE_NORESOLVE)
            mapping.resolve();
        return mapping;
    }

    /**
     * Given the embedded field mapping and owner, find the corresponding
     * info in the MappingInfo tree.
     */
    private FieldMappingInfo getEmbeddedFieldInfo(FieldMetaData fmd, 
        ClassMapping owner) {
        // look up the embedding field mapping if applicable
        FieldMapping field = owner.getEmbeddingMapping();
        MappingInfo info;
        // For an embedded owner, recurse to get the embedding field's info and search inside it.
        // For example, field street of an Address embedded as field address of A is found as
        // getField("street") on A's info for address.
        if (field != null) {
            info = getEmbeddedFieldInfo(field.getDelegate(),
                field.getOwnerMapping());
        } else
            info = owner.getMappingInfo();

        // now find the corresponding field info
        return (info == null) ? null : info.getField(fmd.getName());
    }

    /**
     * Return a {@link ClassMappingInfo} for the given type.
     */
    protected ClassMappingInfo getMappingInfo(ClassMetaData meta) {
        // first, ask the info repository, in case the user has manually
        // defined it
        MappingInfoRepository repos = getMappingInfoRepository();
        // Info already in the repository, whether set by the user or read earlier, takes
        // precedence over the factory.
        ClassMappingInfo info = repos.getMappingInfo(meta.getDescribedType(),
            false);
        if (info != null)
            return info;

        // no info was given; get it from the factory
        MappingFactory factory = _conf.getMappingFactoryInstance();
        // A single-operation factory reads once on the first miss, and later misses only query the
        // repository again. Any other factory reads on every miss.
        if (!_readMapping || !factory.isSingleOperation())
            factory.readMapping(meta, repos);
        _readMapping = true;
        return repos.getMappingInfo(meta.getDescribedType(), false);
    }

    public void clear() {
        // Cached mappings are detached from this repository before the map is emptied.
        for (Iterator itr = _mappings.values().iterator(); itr.hasNext();)
            ((ClassMapping) itr.next()).setRepository(null);
        _mappings.clear();
        _impls.clear();
        super.clear();
        if (_info != null)
            _info.clear();
        _schema = null;
        // Lets the next miss call the factory again.
        _readMapping = false;
    }

    private ClassMapping getFromCache(Class cls) {
        return (ClassMapping) _mappings.get(cls);
    }

    private void addToCache(ClassMapping mapping) {
        if (mapping == null)
            return;

        // Every cached mapping points back here; removeFromCache and clear set it to null.
        mapping.setRepository(this);
        _mappings.put(mapping.getDescribedType(), mapping);
    }

    protected boolean removeFromCache(Class cls) {
        if (cls == null)
            return false;
        ClassMapping mapping = (ClassMapping) _mappings.remove(cls);
        // The whole implementor cache is dropped, since any array in it may hold the removed
        // mapping.
        _impls.clear();
        if (mapping != null) {
            mapping.setRepository(null);
            return true;
        }
        return false;
    }
}
