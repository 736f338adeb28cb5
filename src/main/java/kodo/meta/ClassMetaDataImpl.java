/*
 * Holds the JDO metadata for one persistent class: its identity settings, declared field metadata,
 * data cache and detach options, and links to its persistent superclass and subclasses. Setters
 * fill in raw settings, and several of them also mirror their value into string extensions.
 * resolve() must run before the getters that call assertResolved; it reads those extensions back,
 * falls back to the superclass or the configuration, validates when the validation level asks for
 * it, and builds the indexed field arrays. addDeclaredField and removeDeclaredField clear the
 * resolved state, so resolve() must run again after any change to the fields.
 */
package kodo.meta;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeSet;

import javax.jdo.InstanceCallbacks;
import javax.jdo.JDOException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.datacache.DataCache;
import kodo.util.FatalException;
import kodo.util.FatalInternalException;
import kodo.util.FatalUserException;
import kodo.util.ImplHelper;
import kodo.util.UserException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * Meta data about a class.
 */
public class ClassMetaDataImpl extends ExtensionsImpl
    implements ClassMetaData {

    /**
     * Shared zero-length result returned when a class has no primary key or default fetch group
     * fields.
     */
    private static final FieldMetaData[] EMPTY_FIELDS = new FieldMetaData[0];
    private static final Localizer _loc = Localizer.forPackage
        (ClassMetaDataImpl.class);

    private JDOMetaDataRepositoryImpl _repos = null;
    private File _source = null;
    private ClassLoader _loader = null;
    private Class _type = Object.class;
    private boolean _enhanced = false;
    private boolean _callbacks = false;
    private boolean _detachable = false;
    /**
     * Every declared field, unmanaged ones included, kept in the TreeSet's sort order; the indexed
     * arrays below are rebuilt from it.
     */
    private final Collection _fieldSet = new TreeSet();
    private int _identity = ID_DATASTORE;
    private Class _objectId = null;
    private boolean _extent = true;
    private boolean _resolved = false;
    /**
     * Defaults to VALIDATE_UNENHANCED, so full validation runs only for classes that do not
     * implement PersistenceCapable.
     */
    private int _validate = VALIDATE_UNENHANCED;
    private Class _super = null;
    private ClassMetaData _superMeta = null;
    private Class[] _subs = null;
    private ClassMetaData[] _subMetas = null;
    private FieldMetaData[] _allFields = null;
    /**
     * Lazily built array of managed declared fields; null means it must be rebuilt by
     * cacheDeclaredFields.
     */
    private FieldMetaData[] _fields = null;
    private FieldMetaData[] _pkFields = null;
    private FieldMetaData[] _allDFGFields = null;
    private String _cacheName = null;
    /**
     * Stays -1 until resolve() sets it from an extension, the superclass or the configuration.
     */
    private int _cacheTimeout = -1;

    /**
     * Default constructor.
     */
    public ClassMetaDataImpl() {
    }

    /**
     * Construct with the type this instance describes.
     */
    public ClassMetaDataImpl(Class type) {
        setDescribedType(type);
    }

    public ClassLoader getPMClassLoader() {
        return _loader;
    }

    public void setPMClassLoader(ClassLoader loader) {
        _loader = loader;
    }

    public int getValidate() {
        return _validate;
    }

    public void setValidate(int validate) {
        _validate = validate;
    }

    public JDOMetaDataRepository getRepository() {
        return _repos;
    }

    public void setRepository(JDOMetaDataRepository repos) {
        // Any repository that is not a JDOMetaDataRepositoryImpl fails here with a
        // ClassCastException.
        _repos = (JDOMetaDataRepositoryImpl) repos;
    }

    public File getSourceFile() {
        return _source;
    }

    public void setSourceFile(File file) {
        _source = file;
    }

    public Class getDescribedType() {
        return _type;
    }

    public void setDescribedType(Class type) {
        // Interfaces are rejected before any state changes, so a failed call leaves the previous
        // type in place.
        if (type.isInterface())
            throw new FatalUserException(_loc.get("interface", type));
        _type = type;
        // Enhancement and callback support are taken from what the class implements, so they are
        // recomputed whenever the type changes.
        _enhanced = PersistenceCapable.class.isAssignableFrom(type);
        _callbacks = InstanceCallbacks.class.isAssignableFrom(type);
    }

    public Class getPCSuperclass() {
        return _super;
    }

    public void setPCSuperclass(Class pc) {
        _super = pc;
    }

    public ClassMetaData getPCSuperclassMetaData() {
        return _superMeta;
    }

    public void setPCSuperclassMetaData(ClassMetaData meta) {
        _superMeta = meta;
    }

    public Class[] getPCSubclasses() {
        // Without a repository there is nothing to ask, so an empty array is returned and nothing
        // is cached.
        if (_repos == null)
            return new Class[0];

        Collection subs = _repos.getPCSubclasses(_type);
        synchronized (this) {
            // The cached array is refreshed only when the repository's count differs from it, so a
            // change in membership that keeps the same size is not picked up.
            if (_subs == null || _subs.length != subs.size())
                _subs = (Class[]) subs.toArray(new Class[subs.size()]);
        }
        return _subs;
    }

    public ClassMetaData[] getPCSubclassMetaDatas() {
        assertResolved();
        Class[] subs = getPCSubclasses();

        synchronized (this) {
            // Rebuilt under the same length check as the class array; each subclass's metadata is
            // looked up through the repository with this class's loader.
            if (_subMetas == null || _subMetas.length != subs.length) {
                _subMetas = new ClassMetaData[subs.length];
                for (int i = 0; i < subs.length; i++)
                    _subMetas[i] = _repos.getMetaData(subs[i], _loader, true);
            }
        }
        return _subMetas;
    }

    public int getIdentityType() {
        return _identity;
    }

    public void setIdentityType(int type) {
        _identity = type;
    }

    public Class getObjectIdClass() {
        // With a persistent superclass the lookup recurses upward, so the id class set at the top
        // of the hierarchy wins over any set here.
        return (_superMeta == null) ? _objectId
            : _superMeta.getObjectIdClass();
    }

    public void setObjectIdClass(Class cls) {
        _objectId = cls;
        // A non-null class also switches the identity type to ID_APPLICATION, while passing null
        // leaves the identity type unchanged.
        if (_objectId != null)
            setIdentityType(ID_APPLICATION);
    }

    public boolean getRequiresExtent() {
        return _extent;
    }

    public void setRequiresExtent(boolean req) {
        _extent = req;
    }

    public FieldMetaData[] getFields() {
        assertResolved();
        return _allFields;
    }

    public FieldMetaData[] getDeclaredFields() {
        cacheDeclaredFields();
        return _fields;
    }

    public FieldMetaData[] getPrimaryKeyFields() {
        cacheDeclaredFields();
        // Subclasses report the primary key fields of their superclass, since the key is defined
        // once at the top of the hierarchy; the call above still builds this class's own arrays.
        return (_superMeta == null) ? _pkFields
            : _superMeta.getPrimaryKeyFields();
    }

    public FieldMetaData[] getDefaultFetchGroupFields() {
        assertResolved();
        return _allDFGFields;
    }

    public FieldMetaData getField(int index) {
        FieldMetaData[] fields = getFields();
        // An out-of-range index gives null instead of throwing.
        if (index < 0 || index >= fields.length)
            return null;
        return fields[index];
    }

    public FieldMetaData getDeclaredField(int index) {
        FieldMetaData[] fields = getDeclaredFields();
        if (index < 0 || index >= fields.length)
            return null;
        return fields[index];
    }

    public FieldMetaData getField(String name) {
        FieldMetaData[] fields = getFields();
        // Scans from the end, so when a subclass declares a field with the same name as an
        // inherited one, the subclass field is found first.
        for (int i = fields.length - 1; i >= 0; i--)
            if (fields[i].getName().equals(name))
                return fields[i];
        return null;
    }

    public FieldMetaData getDeclaredField(String name) {
        FieldMetaData field;
        for (Iterator itr = _fieldSet.iterator(); itr.hasNext();) {
            field = (FieldMetaData) itr.next();
            // Unmanaged fields are skipped, so they cannot be found by name here.
            if (field.getManagement() == 0)
                continue;
            int cmp = field.getName().compareTo(name);
            if (cmp == 0)
                return field;
            // Stops at the first field whose name sorts after the requested one, so a match is
            // found only when the set iterates in name order.
            if (cmp > 0)
                break;
        }
        return null;
    }

    public FieldMetaData[] getDeclaredUnmanagedFields() {
        Collection unmanaged = new LinkedList();
        FieldMetaData field;
        for (Iterator itr = _fieldSet.iterator(); itr.hasNext();) {
            field = (FieldMetaData) itr.next();
            if (field.getManagement() == 0)
                unmanaged.add(field);
        }
        return (FieldMetaData[]) unmanaged.toArray
            (new FieldMetaData[unmanaged.size()]);
    }

    public void addDeclaredField(FieldMetaData field) {
        // Clears the cached arrays before the add, so the new field shows up only after resolve()
        // runs again.
        invalidateResolve();
        // The field is linked to this metadata before it is stored.
        field.setOwner(this);
        _fieldSet.add(field);
    }

    public boolean removeDeclaredField(FieldMetaData field) {
        if (_fieldSet.remove(field)) {
            invalidateResolve();
            return true;
        }
        return false;
    }

    public String getDataCacheName() {
        assertResolved();
        return _cacheName;
    }

    public void setDataCacheName(String name) {
        // The old extension is dropped first so a null name leaves none behind, and resolve()
        // later reads the name back from this extension.
        removeExtension("data-cache");
        if (name != null)
            addExtension("data-cache", name);
        _cacheName = name;
    }

    public int getDataCacheTimeout() {
        assertResolved();
        return _cacheTimeout;
    }

    public void setDataCacheTimeout(int timeout) {
        removeExtension("data-cache-timeout");
        // Integer.MAX_VALUE writes no extension, so resolve() then takes the timeout from the
        // superclass or the configuration.
        if (timeout != Integer.MAX_VALUE)
            addExtension("data-cache-timeout", String.valueOf(timeout));
        _cacheTimeout = timeout;
    }

    public DataCache getDataCache() {
        assertResolved();
        // The literal name "false" turns caching off for the class; any other name, null included,
        // is looked up in the cache manager.
        if ("false".equals(_cacheName))
            return null;

        return _repos.getConfiguration().getDataCacheManager().
            getDataCache(_cacheName, true, false);
    }

    public boolean isDetachable() {
        assertResolved();
        return _detachable;
    }

    public void setDetachable(boolean detachable) {
        _detachable = detachable;
        removeExtension("detachable");
        // The flag is always written as an extension, so resolve() takes this explicit value over
        // the superclass setting.
        addExtension("detachable", String.valueOf(detachable));
    }

    public String getDetachObjectId() {
        return getStringExtension("detached-objectid-field");
    }

    public void setDetachObjectId(String field) {
        removeExtension("detached-objectid-field");
        if (field != null)
            addExtension("detached-objectid-field", field);
    }

    public Field getDetachObjectIdField() {
        String fieldName = getDetachObjectId();
        if (fieldName == null)
            return null;

        // Walks from the described type up to, but not including, Object, returning the first
        // field declared with that name.
        for (Class type = _type; type != Object.class;
            type = type.getSuperclass()) {
            try {
                return type.getDeclaredField(fieldName);
            } catch (Exception e) {
                // not declared here; try the superclass
            }
        }

        // A field name that is configured but not found in any class of the hierarchy is a user
        // error.
        throw new FatalUserException(_loc.get("no-detach-oid", fieldName,
            _type));
    }

    public String getDetachState() {
        return getStringExtension("detached-state-field");
    }

    public void setDetachState(String field) {
        removeExtension("detached-state-field");
        if (field != null)
            addExtension("detached-state-field", field);
    }

    public Field getDetachStateField() {
        String fieldName = getDetachState();
        if (fieldName == null)
            return null;

        // Same upward search as for the detached object id field.
        for (Class type = _type; type != Object.class;
            type = type.getSuperclass()) {
            try {
                return type.getDeclaredField(fieldName);
            } catch (Exception e) {
                // not declared here; try the superclass
            }
        }

        throw new FatalUserException(_loc.get("no-detach-state", fieldName,
            _type));
    }

    public boolean isEnhanced() {
        return _enhanced;
    }

    public boolean isInstanceCallbacks() {
        return _callbacks;
    }

    public int compareTo(Object other) {
        // Ordering is by the fully qualified name of the described type, and another object that
        // is not ClassMetaData fails with a ClassCastException.
        return _type.getName().compareTo(((ClassMetaData) other).
            getDescribedType().getName());
    }

    public boolean isResolved() {
        return _resolved;
    }

    public void invalidateResolve() {
        // Only the declared field cache is dropped; the combined and default fetch group arrays
        // stay until resolve() replaces them.
        _fields = null;
        _resolved = false;
    }

    public void resolve() {
        if (_resolved)
            return;
        if (_repos == null)
            throw new FatalException(_loc.get("no-repos", _type));

        // Set before any work is done, so that the getters called during resolution, such as
        // getField in the detach checks, pass assertResolved.
        _resolved = true;

        // resolve superclass
        if (_superMeta == null && _super != null)
            _superMeta = _repos.getMetaData(_super, _loader, true);

        // resolve cache name and timeout
        _cacheName = getStringExtension("data-cache");
        // With no data-cache extension, the cache name is inherited from the superclass.
        if (_cacheName == null && _superMeta != null)
            _cacheName = _superMeta.getDataCacheName();
        // Timeout order: this class's own extension, then the superclass, then the configuration
        // default.
        if (!hasExtension("data-cache-timeout")) {
            if (_superMeta != null)
                _cacheTimeout = _superMeta.getDataCacheTimeout();
            else
                _cacheTimeout = _repos.getConfiguration().
                    getDataCacheTimeout();
        } else
            _cacheTimeout = getIntExtension("data-cache-timeout");

        // validate if requested
        if (_validate == VALIDATE_RUNTIME && !_enhanced)
            throw new UserException(_loc.get("not-enhanced", _type));
        // Full validation runs at VALIDATE_ALL, and at VALIDATE_UNENHANCED only when the class is
        // not enhanced. VALIDATE_RUNTIME instead requires enhancement and later sets up proxies.
        if (_validate == VALIDATE_ALL
            || _validate == VALIDATE_UNENHANCED && !_enhanced) {
            // Runs first because the data cache and identity checks below depend on the superclass
            // link being correct.
            validateSuperclass();
            validateDataCache();
            // Application identity checks the id class; any other identity type must not declare
            // primary key fields.
            if (_identity == ID_APPLICATION)
                validateAppIdClass();
            else
                validateNoPKFields();
        }

        // resolve fields
        Log log = _repos.getConfiguration().getLog("kodo.MetaData");
        for (Iterator itr = _fieldSet.iterator(); itr.hasNext();) {
            FieldMetaData fmd = (FieldMetaData) itr.next();
            // Each field is resolved before its type codes are read below.
            fmd.resolve();

            // remove any default relations
            if (!fmd.isExplicit() && (fmd.getDeclaredTypeCode() == JDOTypes.TYPE_OBJECT
                || fmd.getDeclaredTypeCode() == JDOTypes.TYPE_PC_OBJECT
                || fmd.getDeclaredTypeCode() == JDOTypes.TYPE_ARRAY
                && fmd.getDeclaredElementTypeCode() == JDOTypes.TYPE_OBJECT)) {
                // A removed field is logged as a warning and taken out of the field set for good:
                // a non-explicit field typed as Object, as a persistent object, or as an array of
                // Object.
                log.warn(_loc.get("rm-field", fmd));
                itr.remove();
            }
        }
        // Forces cacheDeclaredFields to rebuild, since the loop above may have removed fields.
        _fields = null;
        cacheDeclaredFields();

        // cache properly indexed fields
        if (_superMeta != null) {
            // The superclass is resolved through getFields, whose fields keep their positions at
            // the front of this class's combined array.
            FieldMetaData[] superFields = _superMeta.getFields();
            _allFields = new FieldMetaData[superFields.length
                + _fields.length];
            System.arraycopy(superFields, 0, _allFields, 0,
                superFields.length);

            List dfgFields = null;
            for (int i = 0; i < _fields.length; i++) {
                // Declared fields are renumbered after the inherited ones; for example with 3
                // superclass fields and 2 declared fields, the declared ones get indexes 3 and 4,
                // and the combined array has length 5.
                _fields[i].setIndex(superFields.length + i);
                _allFields[superFields.length + i] = _fields[i];
                if (_fields[i].isInDefaultFetchGroup()) {
                    if (dfgFields == null)
                        dfgFields = new ArrayList(_fields.length - i);
                    dfgFields.add(_fields[i]);
                }
            }

            superFields = _superMeta.getDefaultFetchGroupFields();
            if (dfgFields == null)
                _allDFGFields = superFields;
            else {
                _allDFGFields = new FieldMetaData[superFields.length
                    + dfgFields.size()];
                System.arraycopy(superFields, 0, _allDFGFields, 0,
                    superFields.length);
                for (int i = 0; i < dfgFields.size(); i++)
                    _allDFGFields[superFields.length + i] =
                        (FieldMetaData) dfgFields.get(i);
            }
        } else {
            // Without a superclass, the declared array doubles as the full array, and indexes from
            // cacheDeclaredFields stay as they are.
            _allFields = _fields;
            Collection dfgFields = null;
            for (int i = 0; i < _fields.length; i++)
                if (_fields[i].isInDefaultFetchGroup()) {
                    if (dfgFields == null)
                        dfgFields = new ArrayList(_fields.length - i);
                    dfgFields.add(_fields[i]);
                }

            if (dfgFields == null)
                _allDFGFields = EMPTY_FIELDS;
            else
                _allDFGFields = (FieldMetaData[]) dfgFields.toArray
                    (new FieldMetaData[dfgFields.size()]);
        }

        // handle detachable and detach oid fields
        if (hasExtension("detachable"))
            _detachable = getBooleanExtension("detachable");
        else if (_superMeta != null)
            _detachable = _superMeta.isDetachable();
        // Detach fields are checked under the same validation levels as the other checks, and only
        // when the class ends up detachable.
        if (_detachable && (_validate == VALIDATE_ALL
            || _validate == VALIDATE_UNENHANCED && !_enhanced))
            validateDetachFields();

        // setup proxies
        if (_validate == VALIDATE_RUNTIME
            && !Modifier.isAbstract(_type.getModifiers())) {
            // Builds a throwaway instance with a ProxySetupStateManager so that setProxyData can
            // examine it; abstract types are skipped because they cannot be instantiated.
            JDOImplHelper impl = ImplHelper.getJDOHelper();
            ProxySetupStateManager sm = new ProxySetupStateManager();
            PersistenceCapable pc = impl.newInstance(_type, sm);
            sm.setProxyData(pc, this);
        }
    }

    /**
     * Assert that this instance is resolved.
     */
    private void assertResolved() {
        // Guards getters whose arrays or values exist only after resolve().
        if (!_resolved)
            throw new FatalUserException(_loc.get("resolve-required", _type));
    }

    /**
     * Perform initialization and validation on declared fields.
     */
    private void cacheDeclaredFields() {
        // The cache holds until invalidateResolve or resolve() clears it.
        if (_fields != null)
            return;

        Collection fields = new ArrayList();
        Collection pkFields = null;
        int idx = 0;
        int pk = 0;
        FieldMetaData field;
        StringBuffer errors = new StringBuffer();
        String fg;
        for (Iterator itr = _fieldSet.iterator(); itr.hasNext();) {
            field = (FieldMetaData) itr.next();
            // Fields with management 0 are left out of the indexes and the primary key list.
            if (field.getManagement() == 0)
                continue;

            // field indexes
            fields.add(field);
            field.setIndex(idx);
            // Both indexes start as the declared position; resolve() later moves the absolute
            // index past the inherited fields when a superclass exists.
            field.setDeclaredIndex(idx);
            idx++;

            // primary keys
            if (field.isPrimaryKey()) {
                if (pkFields == null)
                    pkFields = new ArrayList(3);
                pkFields.add(field);
                // Primary key positions count only key fields, in field set order; for example, if
                // the second and fifth managed fields are keys, they get key indexes 0 and 1.
                field.setPrimaryKeyIndex(pk++);
            }

            // validate fetch group
            if (_validate != VALIDATE_NONE) {
                // Fetch group checks run unless the validation level is VALIDATE_NONE. All problems
                // are collected and reported in one exception after the loop.
                fg = field.getFetchGroup();
                if (fg != null
                    && field.getManagement() != 3) {
                    // only persistent fields may declare a fetch group
                    errors.append(_loc.get("non-pers-cfg", field, fg));
                } else if (fg != null && field.isInDefaultFetchGroup()) {
                    // error if a field is in the dfg but has its own group
                    errors.append(_loc.get("dfg-and-cfg", field, fg));
                }
            }
        }

        // All fetch group problems are reported in one exception, and no cached arrays are stored
        // when it is thrown.
        if (errors.length() > 0)
            throw new FatalUserException(_loc.get("fg-errors", errors));

        _fields = (FieldMetaData[]) fields.toArray
            (new FieldMetaData[fields.size()]);
        // Classes without key fields get the shared empty array instead of null.
        _pkFields = (pkFields == null) ? EMPTY_FIELDS : (FieldMetaData[])
            pkFields.toArray(new FieldMetaData[pkFields.size()]);
    }

    /**
     * Validate superclass settings.
     */
    private void validateSuperclass() {
        // verify that we have the same managed superclass
        ClassMetaData pcSuper = null;
        // Finds the nearest ancestor that has metadata; the loop ends at a class named
        // java.lang.Object or at the top of the hierarchy.
        for (Class s = _type.getSuperclass(); s != null && !Object.class
            .getName().equals(s.getName()); s = s.getSuperclass()) {
            pcSuper = _repos.getMetaData(s, _loader, false);
            if (pcSuper != null)
                break;
        }
        // Compared by reference, so the metadata found must be the exact instance linked as the
        // superclass metadata; when neither exists, both are null and the check passes.
        if (pcSuper != _superMeta)
            throw new FatalUserException(_loc.get("invalid-super", _type,
                _superMeta, pcSuper));

        // verify that if we have a managed superclass, we and the superclass
        // have the same identity type
        if (_superMeta != null && _superMeta.getIdentityType() != _identity)
            throw new FatalUserException(_loc.get("id-types", _type));
    }

    /**
     * Validate data cache settings.
     */
    private void validateDataCache() {
        // Top level classes have nothing to compare against, so their name and timeout are not
        // checked here.
        if (_superMeta == null)
            return;

        // nothing to validate if we're not using a cache
        if ("false".equals(_cacheName))
            return;

        // inconsistent names
        if (!StringUtils.equals(_cacheName, _superMeta.getDataCacheName()))
            throw new FatalUserException(_loc.get("cache-names",
                new Object[]{ _type, _cacheName, _superMeta,
                                           _superMeta.getDataCacheName()}));

        // cant have a data cache if our parent does not
        if ("false".equals(_superMeta.getDataCacheName())
            && !"false".equals(_cacheName))
            throw new FatalUserException(_loc.get("cache-parent-not-cacheable",
                new Object[]{ _type, _superMeta }));

        // invalid timeout value
        if (_cacheTimeout < -1
            || _cacheTimeout == 0)
            throw new FatalUserException(_loc.get("cache-timeout-invalid",
                _type, new Integer(_cacheTimeout)));
    }

    /**
     * Validate application identity object id class.
     */
    private void validateAppIdClass() {
        // must specify a app id class unless we're using a superclass that
        // takes care of that for us
        if (_superMeta == null && _objectId == null)
            throw new FatalUserException(_loc.get("no-id-class", _type));

        // if no validation of our own is necessary, we can just return
        if (_objectId == null)
            return;

        // validate our superclass settings
        if (_superMeta != null) {
            // A subclass that names an id class must name the same class as its hierarchy, and it
            // cannot add key fields of its own.
            if (_objectId != _superMeta.getObjectIdClass())
                throw new FatalUserException(_loc.get("id-classes", _type));
            validateNoPKFields();
        } else if (_superMeta == null) {
            validateAppIdClassMethods();
            validateAppIdClassPKs();
        }
    }

    /**
     * Validate required methods in application identity class. Only checked
     * on top classes in hierarchy.
     */
    private void validateAppIdClassMethods() {
        // must have string constructor
        try {
            // The id class must have a public constructor that takes a String.
            _objectId.getConstructor(String.class);
        } catch (Exception e) {
            throw new FatalUserException(_loc.get("str-cons", _type), e);
        }

        // must have no-arg constructor
        Method method;
        try {
            _objectId.getConstructor();
        } catch (Exception e) {
            throw new FatalUserException(_loc.get("null-cons", _type), e);
        }

        // must override equals method
        try {
            // Every class has a public equals(Object), so a failed lookup is treated as an
            // internal error, not a user error.
            method = _objectId.getMethod("equals", new Class[]
                { Object.class });
        } catch (Exception e) {
            throw new FatalInternalException(e.toString(), e);
        }
        // If the method found is declared by Object, the id class did not override it.
        if (method.getDeclaringClass().getName().equals(Object.class.getName()))
            throw new FatalUserException(_loc.get("eq-method", _type));

        // must override hashCode method
        try {
            method = _objectId.getMethod("hashCode");
        } catch (Exception e) {
            throw new FatalInternalException(e.toString(), e);
        }
        if (method.getDeclaringClass().getName().equals(Object.class.getName()))
            throw new FatalUserException(_loc.get("hc-method", _type));
    }

    /**
     * Verify that this class' primary key fields can be found in the
     * identity class.
     */
    private void validateAppIdClassPKs() {
        FieldMetaData fmd;
        Field f;
        int count = 0;
        try {
            for (Iterator itr = _fieldSet.iterator(); itr.hasNext();) {
                fmd = (FieldMetaData) itr.next();
                if (fmd.isPrimaryKey()) {
                    count++;
                    // Each key field needs a public field of the same name in the id class; a
                    // missing one throws, and the Throwable branch below wraps it as invalid-id.
                    f = _objectId.getField(fmd.getName());
                    // The id class field type must accept the key field's declared type; for
                    // example an Object field accepts a Long key, but a Long field does not accept
                    // an Integer key.
                    if (!f.getType().isAssignableFrom(fmd.getDeclaredType()))
                        throw new FatalUserException(_loc.get("invalid-id",
                            _type));
                }
            }
        } catch (JDOException je) {
            // JDOExceptions are rethrown as they are, so they are not wrapped again by the catch
            // below.
            throw je;
        } catch (Throwable t) {
            throw new FatalUserException(_loc.get("invalid-id", _type), t);
        }
        // An application identity class at the top of the hierarchy must declare at least one
        // primary key field.
        if (count == 0)
            throw new FatalUserException(_loc.get("no-pk", _type));
    }

    /**
     * Assert that this class doesn't have any declared pk fields.
     */
    private void validateNoPKFields() {
        FieldMetaData fmd;
        for (Iterator itr = _fieldSet.iterator(); itr.hasNext();) {
            fmd = (FieldMetaData) itr.next();
            // Unmanaged fields are checked as well, since the whole field set is scanned.
            if (fmd.isPrimaryKey())
                throw new FatalUserException(_loc.get("bad-pk",
                    fmd.getFullName()));
        }
    }

    /**
     * Validate detachable fields.
     */
    private void validateDetachFields() {
        boolean first = true;
        ClassMetaData parent = _superMeta;
        // After the loop, first is true only when no ancestor is detachable; for example a
        // detachable grandparent makes it false.
        while (first && parent != null) {
            if (parent.isDetachable())
                first = false;
            parent = parent.getPCSuperclassMetaData();
        }

        Field field = getDetachObjectIdField();
        if (field != null) {
            // Only the topmost detachable class in a hierarchy may name the detached object id
            // field.
            if (!first)
                throw new FatalUserException(_loc.get("parent-detach-oid",
                    _type));
            if (_identity == ID_APPLICATION)
                throw new FatalUserException(_loc.get("appid-detach-oid",
                    _type));
            // The detached object id field must not also be a managed field, and below it must be
            // typed String.
            if (getField(field.getName()) != null)
                throw new FatalUserException(_loc.get("managed-detach-oid",
                    field.getName(), _type));
            if (field.getType() != String.class)
                throw new FatalUserException(_loc.get("bad-detach-oid",
                    field.getName(), _type));
        }

        field = getDetachStateField();
        if (field != null) {
            // The detached state field follows the same rules, except that it must be typed Object
            // and is allowed under application identity.
            if (!first)
                throw new FatalUserException(_loc.get("parent-detach-state",
                    _type));
            if (getField(field.getName()) != null)
                throw new FatalUserException(_loc.get("managed-detach-state",
                    field.getName(), _type));
            if (field.getType() != Object.class)
                throw new FatalUserException(_loc.get("bad-detach-state",
                    field.getName(), _type));
        }
    }

    public String toString() {
        // Prints only the described type's fully qualified name.
        return getDescribedType().getName();
    }
}
