package kodo.jdbc.migration.kodo2.meta;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.jdo.JDOFatalUserException;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.FatalException;
import kodo.jdbc.migration.kodo2.util.FatalUserException;
import kodo.jdbc.migration.kodo2.util.ImplHelper;
import kodo.jdbc.migration.kodo2.util.MultiLoaderClassResolver;
import kodo.jdbc.migration.kodo2.util.ObjectIds;
import kodo.jdbc.migration.kodo2.util.UserException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.SAXException;

import serp.util.Localizer;

/**
 * Stores metadata about a single persistence-capable class.
 * New metadata instances should be obtained using the
 * {@link #getInstance(Class)} factory method.
 * Metadata will be parsed for all types in the same source file.
 * To manually provide the effect of metadata information, use methods
 * such as {@link #setObjectIdClass} and {@link #addField}.
 */
public class ClassMetaData extends Extensions {

    /**
     * Identity type indicating nondurable object id.
     */
    public static final int ID_NONDURABLE = 0;
    /**
     * Identity type used for embedded classes.
     */
    public static final int ID_NONE = 3;
    /**
     * Identity type for objects which use identifiers obtained
     * from the datastore for identification.
     */
    public static final int ID_DATASTORE = 1;
    /**
     * Identity type for persistence-capable objects which use
     * class fields for identification.
     */
    public static final int ID_APPLICATION = 2;
    private static Localizer _loc = Localizer.forPackage(ClassMetaData.class);
    // map of types to their metadata
    private static Map _cache = new HashMap();
    // cache of types that can be persisted by default
    private static Set _persistentTypes = new HashSet(28, 1);

    static {
        _persistentTypes.add(java.lang.Boolean.class);
        _persistentTypes.add(java.lang.Byte.class);
        _persistentTypes.add(java.lang.Character.class);
        _persistentTypes.add(java.lang.Double.class);
        _persistentTypes.add(java.lang.Float.class);
        _persistentTypes.add(java.lang.Integer.class);
        _persistentTypes.add(java.lang.Long.class);
        _persistentTypes.add(java.lang.Short.class);
        _persistentTypes.add(java.lang.String.class);
        _persistentTypes.add(java.math.BigInteger.class);
        _persistentTypes.add(java.math.BigDecimal.class);
        _persistentTypes.add(java.util.Locale.class);
        _persistentTypes.add(java.util.Date.class);
        _persistentTypes.add(java.util.Collection.class);
        _persistentTypes.add(java.util.List.class);
        _persistentTypes.add(java.util.Set.class);
        _persistentTypes.add(java.util.SortedSet.class);
        _persistentTypes.add(java.util.ArrayList.class);
        _persistentTypes.add(java.util.LinkedList.class);
        _persistentTypes.add(java.util.HashSet.class);
        _persistentTypes.add(java.util.TreeSet.class);
        _persistentTypes.add(java.util.Vector.class);
        _persistentTypes.add(java.util.Map.class);
        _persistentTypes.add(java.util.SortedMap.class);
        _persistentTypes.add(java.util.HashMap.class);
        _persistentTypes.add(java.util.Hashtable.class);
        _persistentTypes.add(java.util.Properties.class);
        _persistentTypes.add(java.util.TreeMap.class);
    }
    private Class _type = null;
    private Class _super = null;
    private int _identity = ID_DATASTORE;
    private Class _objectId = null;
    private boolean _extent = true;   // true by default
    private boolean _finished = false;
    private boolean _fetchGroupsInitialized = false;
    private boolean _enhanced = true;
    private Collection _fieldSet = null;
    private File _file = null;
    private Collection _unmanaged = new TreeSet();
    private FieldMetaData[] _allFields = null;
    private FieldMetaData[] _fields = null;
    private Map _nameFetchGroupMap = new HashMap(); // <String, Set<FieldMetaData>>
    private Map _fieldFetchGroupMap = new HashMap(); // <FieldMetaData, Set<FieldMetaData>>
    private boolean _hasSecondClassObjectFieldsSet = false;
    private boolean _hasSecondClassObjectFields = false;
    private static final Log _log = LogFactory.getFactory().getLog("kodo.MetaData");

    /**
     * The log to use.
     */
    private static Log getLog() {
        return _log;
    }

    /**
     * For a given class, create or return the {@link ClassMetaData}
     * for that class. The parameter <code>type</code> must be a
     * persistence-capable type for which metadata is to be fetched.
     * This method will return null if passed a non-persistence-capable
     * type. However, it will attempt to parse metadata files even if the
     * type appears to be nonpersistence-capable, since there is no way of
     * knowing until after being parsed.
     */
    public static synchronized ClassMetaData getInstance(Class type) {
        return getInstance(type,
                new MultiLoaderClassResolver(type.getClassLoader()));
    }

    /**
     * For a given class, create or return the {@link ClassMetaData}
     * for that class. The parameter <code>type</code> must be a
     * persistence-capable type for which metadata is to be fetched.
     * This method will return null if passed a non-persistence-capable
     * type. However, it will attempt to parse metadata files even if the
     * type appears to be nonpersistence-capable, since there is no way of
     * knowing until after being parsed.
     *
     * @param type The class to get metadata for.
     * @param resolver The resolver
     */
    public static synchronized ClassMetaData getInstance(Class type,
            ClassResolver resolver) {

        // Proxy classes are mapped to their first interface before the cache lookup, so a proxy
        // and its interface share one metadata instance.
        type = getPersistentType(type);
        if (type == null)
            return null;

        ClassMetaData meta = (ClassMetaData) _cache.get(type);
        if (meta != null)
            return meta;

        // The result of getModifiers is discarded; the call has no effect on the value passed on.
        type.getModifiers();

        JDOMetaDataParser parser = new JDOMetaDataParser(resolver);
        // This overload always validates; use the four-argument overload to skip validation.
        boolean validate = true;
        return newInstance(type, resolver, parser, validate);
    }

    /**
     * For a given class, create or return the {@link ClassMetaData}
     * for that class. The parameter <code>type</code> must be a
     * persistence-capable type for which metadata is to be fetched.
     * This method will return null if passed a non-persistence-capable
     * type. However, it will attempt to parse metadata files even if the
     * type appears to be nonpersistence-capable, since there is no way of
     * knowing until after being parsed.
     *
     * @param loader Class resolver used to find types
     * @param parser parser used for instantiating ClassMetaData
     * @param validate see {@link JDOMetaDataParser#parseMetaData} for an
     * explanation of this.
     */
    public static synchronized ClassMetaData getInstance(Class type,
            ClassResolver loader, JDOMetaDataParser parser, boolean validate) {

        type = getPersistentType(type);
        if (type == null)
            return null;

        ClassMetaData meta = (ClassMetaData) _cache.get(type);
        if (meta != null)
            return meta;

        return newInstance(type, loader, parser, validate);
    }

    /**
     * Whether instance for the given class is already in cache.
     */
    protected static boolean isCached(Class type) {
        return _cache.containsKey(type);
    }

    /**
     * Create a new instance of {@link ClassMetaData} using the
     * given {@link JDOMetaDataParser}.
     *
     * @param loader Used to load new class types if necessary.
     * @param parser The parser to use to obtain metadata.
     */
    private static ClassMetaData newInstance(Class type, ClassResolver loader,
            JDOMetaDataParser parser, boolean validate) {
        // Repeated here because newInstance is also reached without going through getInstance's
        // normalization, and the cache keys must be the persistent type.
        type = getPersistentType(type);

        // need to load the type from the loader in case the type is
        // a 'pseudo' class from another metadata factory different
        // from the one used to parse metadata; this will ensure that
        // the type is loaded by the right classloader, and that when
        // finish is called, proper field resolution occurs.
        try {
            // Loading with initialization runs the class's static initializer, which for enhanced
            // classes is where they register with JDOImplHelper; the constructor depends on that
            // registration to read field names and types.
            Class.forName(type.getName(), true, type.getClassLoader());
        } catch (Exception e) {
            // subclasses in other classpaths can't be loaded here
        }

        // parse metadata
        Collection metas;
        try {
            metas = parser.parseMetaData(type, validate);
            if (getLog().isTraceEnabled())
                getLog().trace("parsed metadata: type=" + type + "@" + Integer.toHexString(type.hashCode()) + ";validate=" + validate + ": " + metas);
        } catch (SAXException se) {
            // Malformed metadata is fatal; the SAX exception is wrapped so callers see only the
            // unchecked FatalException.
            throw new FatalException(se.toString(), se);
        } finally {
            // The parser is reset even when parsing throws, so the same parser can be reused by
            // the recursive getInstance calls made during finish.
            parser.reset();
        }

        // cache instances so that two version of this instance are not
        // created through re-entrancy in parseMetaData
        Iterator itr = metas.iterator();
        ClassMetaData meta;
        while (itr.hasNext()) {
            meta = (ClassMetaData) itr.next();
            // Only the first metadata parsed for a type is cached; a type already present keeps
            // its existing instance, so callers re-entering through parseMetaData never see two
            // instances for one class.
            if (!_cache.containsKey(meta.getDescribedType())) {
                _cache.put(meta.getDescribedType(), meta);

            if (getLog().isTraceEnabled())
                getLog().trace("cached metadata: type=" + meta.getDescribedType().getName() + "@" + Integer.toHexString(meta.getDescribedType().hashCode()) + ";loader=" + loader + ";validate=" + validate + ": " + meta);
            }
        }

        // now that every one is safely cached, we can finish
        itr = metas.iterator();
        // Finishing runs only after every parsed type is cached, because finish may look up the
        // superclass or field types through getInstance and must find those entries rather than
        // parse them again.
        while (itr.hasNext()) {
            meta = (ClassMetaData) itr.next();
            meta.finish(loader, parser, validate);
        }

        // The result is read back from the cache, not from the parsed list, so a previously cached
        // instance wins over a freshly parsed duplicate; it is null if the parsed file did not
        // describe the requested type.
        meta = (ClassMetaData) _cache.get(type);

        if (getLog().isTraceEnabled())
            getLog().trace("created metadata: type=" + type.getName() + "@" + Integer.toHexString(type.hashCode()) + ";loader=" + loader + ";validate=" + validate + ": " + meta);

        return meta;
    }

    /**
     * Creates instance.
     */
    ClassMetaData(Class type) {
        _type = type;

        try {
            // get the enhancer helper for this type; if enhancement went
            // correctly, this should not be a problem
            JDOImplHelper helper = ImplHelper.getInstance();
            // Null when the enhancer registered no persistence-capable superclass; finish then
            // treats this type as a hierarchy root.
            _super = helper.getPersistenceCapableSuperclass(_type);

            String[] fieldNames = helper.getFieldNames(_type);
            Class[] fieldTypes = helper.getFieldTypes(_type);
            // fieldNames and fieldTypes are parallel arrays from the enhancer, so index i of one
            // matches index i of the other.
            _fieldSet = new ArrayList(fieldNames.length);
            for (int i = 0; i < fieldNames.length; i++)
                _fieldSet.add(new FieldMetaData(fieldNames[i], fieldTypes[i],
                        true, this));
        } catch (JDOFatalUserException jfue) {
            // type is not enhanced
            _enhanced = false;
            // A TreeSet keeps fields of unenhanced types in sorted order, which fixes the field
            // indices assigned in finish; FieldMetaData must therefore be comparable.
            _fieldSet = new TreeSet();
        }
    }

    /**
     * Finish parsing this class and all superclasses. Cannot be called
     * until after all class metadata in this source file are parsed.
     */
    private void finish(ClassResolver loader, JDOMetaDataParser parser,
            boolean validate) {
        // resolve inner pc types, calculate indices, and register applicably
        if (_finished)
            return;

        // find persistent fields if this type is not enhanced
        if (!_enhanced)
            resolvePersistentFields(loader, parser, validate);

        if (validate) {
            validateSuperclass(loader, parser);
            if (_identity == ID_APPLICATION)
                validateAppIdClass(loader);
            else
                validateNoPKFields();
        }

        // convert metadata information to metadata classes
        _fields = new FieldMetaData[_fieldSet.size()];
        // Indices are first assigned relative to this type only; they are shifted below once the
        // superclass field count is known.
        int index = 0;
        for (Iterator itr = _fieldSet.iterator(); itr.hasNext(); index++) {
            _fields[index] = (FieldMetaData) itr.next();

            // need to reset: the fmd may have been created in a pseudo class
            // and moved to this instance
            _fields[index].setDeclaredIndex(index);
            _fields[index].setIndex(index);
            _fields[index].finish(loader, parser, validate);
        }

        // now grab any super pc fields
        ClassMetaData superMeta = null;
        if (_super != null) {
            superMeta = ClassMetaData.getInstance(_super, loader, parser,
                    validate);
            // The superclass must be finished before its getFields call below, which would
            // otherwise throw IllegalStateException.
            superMeta.finish(loader, parser, validate);
            // get object id type from superclass
            _objectId = superMeta.getObjectIdClass();

            FieldMetaData[] superFields = superMeta.getFields();
            // Superclass fields come first, so a field's absolute index equals its declared index
            // plus the superclass field count; with 3 superclass fields and 2 declared fields the
            // declared fields get indices 3 and 4.
            _allFields = new FieldMetaData[superFields.length + _fields.length];
            for (int i = 0; i < superFields.length; i++)
                _allFields[i] = superFields[i];
            for (int i = 0; i < _fields.length; i++) {
                _fields[i].setIndex(superFields.length + i);
                _allFields[superFields.length + i] = _fields[i];
            }
        } else
            _allFields = _fields;

        List errors = new LinkedList();

        initializeFetchGroups(superMeta, errors);

        if (errors.size() > 0) {
            // The 450 characters per error is only a capacity hint for the buffer.
            StringBuffer buf = new StringBuffer(450 * errors.size());
            String separator = System.getProperty("line.separator");
            Iterator iter = errors.iterator();
            while (iter.hasNext())
                buf.append(iter.next()).append(separator);

            String error = _loc.get("fg-errors", buf.toString());
            // All fetch-group errors are reported together in one exception rather than failing on
            // the first.
            throw new FatalUserException(error);
        }

        // Registration happens before _finished is set, so a failure in register leaves this
        // metadata unfinished and finish can be retried.
        ObjectIds.register(this);
        _finished = true;
    }

    /**
     * Resolve persistent fields in this type. This type has not been enhanced,
     * so we rely on enough metadata in the XML resource to determine
     * persistent fields.
     */
    private void resolvePersistentFields(ClassResolver loader,
            JDOMetaDataParser parser, boolean validate) {
        Field[] fields = _type.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            FieldMetaData fmd = getDeclaredField(fields[i].getName());
            int mods = fields[i].getModifiers();
            if (fmd != null) {
                // if field is just unmanaged, move it to unmanaged field list
                if (fmd.isInvalid()) {
                    _fieldSet.remove(fmd);
                    _unmanaged.add(fmd);
                } else {
                    // check to ensure no final field is persistent
                    if (Modifier.isFinal(mods))
                        throw new UserException(_loc.get("final-fmd",
                                new Object[]{fmd.getName(),
                                    getDescribedType()
                                }));
                    // check to ensure no static field is persistent
                    if (Modifier.isStatic(mods))
                        throw new UserException(_loc.get("static-fmd",
                                new Object[]{fmd.getName(),
                                    getDescribedType()
                                }));
                }
                // A field named in metadata is never subject to the default-persistence rules
                // below, even when it is static, transient or final, if it is invalid.
                continue;
            }

            // default field exclusion
            if (Modifier.isStatic(mods) || Modifier.isTransient(mods) || Modifier.isFinal(mods))
                continue;

            // otherwise it is persistent by default, but there are some
            // necessary checks: unless this is a default-persistent type,
            // make sure there is a valid metadata for this field type.
            Class fieldType = fields[i].getType();
            // For arrays the check uses the component type, so an array of a persistence-capable
            // class is accepted while the field keeps its array type.
            if (fieldType.isArray())
                fieldType = fieldType.getComponentType();
            // A field whose type is neither default-persistent nor has metadata is silently left
            // non-persistent; note the lookup can recursively parse and finish that type's
            // metadata.
            if (!isDefaultPersistent(fieldType)
                    && ClassMetaData.getInstance(fieldType, loader, parser, validate) == null)
                continue;

            fmd = new FieldMetaData(fields[i].getName(), fields[i].getType(),
                    false, this);
            _fieldSet.add(fmd);
        }
    }

    /**
     * Validate and attach the superclass, if necessary.
     */
    private void validateSuperclass(ClassResolver loader,
            JDOMetaDataParser parser) {
        // if declared superclass, make sure it has compatible identity type
        // and that it is the nearest superclass in the inheritance hierarchy
        if (_super != null) {
            // Uses the validating resolver-only overload, so the superclass is parsed with
            // validation regardless of this call's flag.
            ClassMetaData superMeta = getInstance(_super, loader);
            if (superMeta == null)
                throw new FatalUserException(_loc.get("super-not-pc",
                        _type.getName(), _super.getName()));
            superMeta.finish(loader, parser, true);
            if (superMeta.getIdentityType() != _identity)
                throw new FatalUserException(_loc.get("id-types", _type));
        }
        // Walks the Java superclass chain and may parse metadata for each ancestor until one with
        // metadata is found.
        Class actualSuperclass = getNearestPersistenceCapableSuperclass(_type,
                loader);
        if (_super != null) {
            if (!_super.isAssignableFrom(_type))
                throw new FatalUserException(_loc.get("incorrect-super",
                        _type.getName(), _super.getName()));
            // Names are compared instead of class identity because the declared superclass may
            // come from a different loader than the one that resolved the actual superclass.
            if (!_super.getName().equals(actualSuperclass.getName()))
                throw new FatalUserException(_loc.get("not-nearest-super",
                        _type.getName(), _super.getName(),
                        actualSuperclass.getName()));
            if (_super == _type)
                throw new FatalUserException(_loc.get("super-same-type",
                        _type, _super));
        }

        // if no declared superclass and inheritance, make sure the class
        // hierarchy does not extend a pc class
        else if (_super == null && actualSuperclass != null)
            throw new FatalUserException(_loc.get("no-declared-super",
                    _type.getName(), actualSuperclass.getName()));
    }

    /**
     * Returns nearest persistence-capable superclass.
     */
    private Class getNearestPersistenceCapableSuperclass(Class type,
            ClassResolver resolver) {
        for (Class superClass = type.getSuperclass();
                superClass != null; superClass = superClass.getSuperclass()) {
            ClassMetaData meta = ClassMetaData.getInstance(superClass,
                    resolver);
            if (meta != null) {
                return superClass;
            }
        }
        return null;
    }

    /**
     * Validate that this type has a valid application identity class.
     * If no class is set and there is no persistence-capable superclass,
     * an exception will be thrown.
     */
    private void validateAppIdClass(ClassResolver loader) {
        // getInstance is called even when _super is null; this relies on getPersistentType and the
        // null check handling it before the class is used.
        ClassMetaData superMeta = getInstance(_super, loader);
        if (superMeta == null && _objectId == null)
            throw new FatalUserException(_loc.get("no-id-class", _type));

        // no object id class: nothing more to validate
        if (_objectId == null)
            return;

        // With a persistence-capable superclass, subclasses may not declare their own primary key
        // fields.
        if (superMeta != null) {
            // pc superclass: same object id as superclass
            if (_objectId != superMeta.getObjectIdClass())
                throw new FatalUserException(_loc.get("id-classes", _type));

            // pc superclass: no new pk fields
            validateNoPKFields();
        } else if (superMeta == null) {
            // no pc superclass: check that object id class' primary key
            // field types match this class' pk field types
            validateAppIdClassPKs();

            // no pc superclass: check that object id class defines a single-
            // string constructor
            try {
                // Application identity classes without a persistence-capable superclass must offer
                // a single String constructor.
                _objectId.getConstructor(String.class);
            } catch (Exception e) {
                throw new FatalUserException(_loc.get("str-cons", _type), e);
            }
        }
    }

    /**
     * Validate that all pk fields in this type match pk fields in the
     * object id class.
     */
    private void validateAppIdClassPKs() {
        try {
            for (Iterator itr = _fieldSet.iterator(); itr.hasNext();) {
                FieldMetaData fmd = (FieldMetaData) itr.next();
                if (fmd.isPrimaryKey()) {
                    // getField finds only public fields, so primary key fields of the id class
                    // must be public; a missing field throws and is reported below as invalid-id.
                    Field f = _objectId.getField(fmd.getName());
                    if (!f.getType().isAssignableFrom(fmd.getType()))
                        throw new FatalUserException(_loc.get("invalid-id",
                                _type));
                }
            }
        } catch (Throwable t) {
            // Any failure, including the missing field, is reported under the same invalid-id
            // message, with the cause attached.
            throw new FatalUserException(_loc.get("invalid-id", _type), t);
        }
    }

    /**
     * Throw an exception if this type defines primary key fields.
     */
    private void validateNoPKFields() {
        for (Iterator itr = _fieldSet.iterator(); itr.hasNext();) {
            FieldMetaData fmd = (FieldMetaData) itr.next();
            if (fmd.isPrimaryKey())
                throw new FatalUserException(_loc.get("bad-pk",
                        new Object[]{fmd.getName(),
                            fmd.getType(),
                            _type
                        }));
        }
    }

    /**
     * The metadata file for this type.
     */
    public File getSourceFile() {
        return _file;
    }

    /**
     * Set the metadata file for this type.
     */
    public void setSourceFile(File file) {
        _file = file;
    }

    /**
     * The {@link PersistenceCapable} type this metadata describes.
     */
    public final Class getDescribedType() {
        return _type;
    }

    /**
     * The first persistence-capable superclass for this type.
     */
    public final Class getPersistenceCapableSuperclass() {
        return _super;
    }

    /**
     * The identity type for this class.
     *
     * @return one of {@link #ID_APPLICATION}, {@link #ID_DATASTORE},
     * {@link #ID_NONDURABLE} or {@link #ID_NONE}.
     */
    public final int getIdentityType() {
        return _identity;
    }

    /**
     * The object id class for this type.
     */
    public final Class getObjectIdClass() {
        return _objectId;
    }

    /**
     * True if this class will always be contained in an extent, false
     * if it may or may not be in an extent. By default all declared types
     * are always in an extent.
     */
    public final boolean requiresExtent() {
        return _extent;
    }

    /**
     * Return metadata for all persistence capable fields,
     * including those defined in superclasses.
     */
    public FieldMetaData[] getFields() {
        checkFinished();
        return _allFields;
    }

    /**
     * Return metadata for the persistence capable fields in this type.
     */
    public FieldMetaData[] getDeclaredFields() {
        checkFinished();
        return _fields;
    }

    /**
     * Return metadata for registered persistent fields that are not
     * managed in this type.
     */
    public FieldMetaData[] getDeclaredUnmanagedFields() {
        checkFinished();
        return (FieldMetaData[]) _unmanaged.toArray(new FieldMetaData[_unmanaged.size()]);
    }

    /**
     * Return the identified field, or null if none.
     *
     * @param index The relative field index to find.
     * @see FieldMetaData#getIndex
     */
    public FieldMetaData getField(int index) {
        checkFinished();
        FieldMetaData[] fields = getFields();
        if (index < 0 || index >= fields.length)
            return null;
        return fields[index];
    }

    /**
     * Return the identified field, or null if none.
     *
     * @param index The relative field index to find.
     * @see FieldMetaData#getIndex
     */
    public FieldMetaData getDeclaredField(int index) {
        FieldMetaData[] fields = getDeclaredFields();
        if (index < 0 || index >= fields.length)
            return null;
        return fields[index];
    }

    /**
     * Return the identified field, or null if none.
     */
    public FieldMetaData getField(String name) {
        checkFinished();
        FieldMetaData[] fields = getFields();
        // Searching from the end returns the most-derived field when a subclass field hides a
        // superclass field of the same name.
        for (int i = fields.length - 1; i >= 0; i--)
            // subclass fields will have subclass metas; if we went in
            // forward order we would get the wrong field when multiple
            // fields in the hierarchy have the same name
            if (fields[i].getName().equals(name))
                return fields[i];
        return null;
    }

    /**
     * Return the identified field, or null if none.
     */
    public FieldMetaData getDeclaredField(String name) {
        // Only declared fields are searched; this works before finish, unlike
        // getDeclaredField(int).
        for (Iterator itr = _fieldSet.iterator(); itr.hasNext();) {
            FieldMetaData fmd = (FieldMetaData) itr.next();
            int cmp = fmd.getName().compareTo(name);
            if (cmp == 0)
                return fmd;
        }
        return null;
    }

    /**
     * Whether this type is enhanced.
     */
    public final boolean isEnhanced() {
        return _enhanced;
    }

    /**
     * Return true if the given type can be persisted without metadata information.
     */
    static final boolean isDefaultPersistent(Class type) {
        // Arrays and all interfaces count as persistable by default without looking at their
        // element types.
        if (type.isPrimitive() || type.isArray() ||
                ClassMetaData._persistentTypes.contains(type) || Modifier.isInterface(type.getModifiers()))
            return true;

        if (!Collection.class.isAssignableFrom(type) && !Map.class.isAssignableFrom(type))
            return false;

        // make sure the user doesn't subclass any of these types and
        // then declare it persistence capable
        return !PersistenceCapable.class.isAssignableFrom(type);
    }

    /**
     * The superclass for this type.
     */
    final void setPersistenceCapableSuperclass(Class superType) {
        _super = superType;
    }

    /**
     * The identity type of this class.
     */
    final void setIdentityType(int type) {
        _identity = type;
    }

    /**
     * The object id class for this type.
     */
    final void setObjectIdClass(Class type) {
        _objectId = type;
        // Setting null leaves the identity type unchanged.
        if (type != null)    // automatically set id type to app
            _identity = ID_APPLICATION;
    }

    /**
     * True if this class will always be contained in an extent, false
     * if it may or may not be in an extent. By default all declared types
     * are always in an extent.
     */
    final void setRequiresExtent(boolean extent) {
        _extent = extent;
    }

    /**
     * Add the given field to the type. For this to work, the class
     * must not have been previously enhanced, as it must not have any
     * previous field information recorded.
     */
    FieldMetaData addField(String name, Class type) {
        // An enhanced type's fields are fixed by the enhancer, so fields may only be added to
        // unenhanced types.
        if (_enhanced)
            throw new FatalUserException(_loc.get("needs-enhance", _type));

        FieldMetaData fmd = new FieldMetaData(name, type, true, this);
        _fieldSet.add(fmd);
        return fmd;
    }

    /**
     * Throw exception if not yet finished.
     */
    final void checkFinished() {
        if (!_finished) {
            String tName;
            if (_type != null)
                tName = _type.getName();
            else
                tName = "<unknown>";

            throw new IllegalStateException(_loc.get("not-finished", tName));
        }
    }

    public String toString() {
        return super.toString() + "[" + ";type=" + _type + ";loader=" + _type.getClassLoader() + ";finished=" + _finished + ";enhanced=" + _enhanced + "]";
    }

    /**
     * Returns true if any field of this type has type code TYPE_COLLECTION, TYPE_MAP or TYPE_DATE.
     * Fields must have been resolved.
     */
    public final boolean hasSecondClassObjectFields() {
        // The result is computed once and cached; getFields requires finish, so calling this
        // earlier throws IllegalStateException.
        if (!_hasSecondClassObjectFieldsSet) {
            _hasSecondClassObjectFields = false;

            FieldMetaData[] fmds = getFields();
            for (int i = 0; i < fmds.length; i++) {
                switch (fmds[i].getTypeCode()) {
                    case FieldMetaData.TYPE_COLLECTION:
                    case FieldMetaData.TYPE_MAP:
                    case FieldMetaData.TYPE_DATE:
                        _hasSecondClassObjectFields = true;
                        break;
                }
            }

            _hasSecondClassObjectFieldsSet = true;
        }
        return _hasSecondClassObjectFields;
    }

    public final Set getFetchGroup(FieldMetaData fmd) {
        return (Set) _fieldFetchGroupMap.get(fmd);
    }

    public final Set getFetchGroup(String name) {
        return (Set) _nameFetchGroupMap.get(name);
    }

    /**
     * Fill in the field set for each fetch group now that we have all fields and
     * all field extensions.
     */
    private void initializeFetchGroups(ClassMetaData superMeta, List errors) {
        if (_fetchGroupsInitialized)
            return;

        // Fields declared here are also registered in the superclass's maps, so the superclass can
        // return fetch groups containing subclass fields.
        if (superMeta != null)
            for (int i = 0; i < _fields.length; i++)
                superMeta.registerFetchGroups(_fields[i], errors);

        // All fields, including inherited ones, are registered in this type's own maps.
        for (int i = 0; i < _allFields.length; i++)
            registerFetchGroups(_allFields[i], errors);

        _fetchGroupsInitialized = true;
    }

    private void registerFetchGroups(FieldMetaData fmd, List errors) {
        String fgName = fmd.getStringExtension("fetch-group");
        Set s = null;

        if (fgName != null) {
            // A field cannot be both in the default fetch group and a custom fetch group; the
            // message depends on whether default fetch group membership was stated explicitly.
            if (fmd.isInDefaultFetchGroup()) {
                if (fmd.isDefaultFetchGroupSpecified())
                    errors.add(_loc.get("dfg-and-cfg-1",
                        fmd.getOwner().getDescribedType().getName(),
                        fmd.getName(),
                        fgName));
                else
                    errors.add(_loc.get("dfg-and-cfg-2",
                        fmd.getOwner().getDescribedType().getName(),
                        fmd.getName(),
                        fgName));
            }

            s = (Set) _nameFetchGroupMap.get(fgName);
            if (s == null) {
                s = new HashSet();
                _nameFetchGroupMap.put(fgName, s);
            }
            s.add(fmd);
        }

        // A field without a custom fetch group gets a singleton set containing only itself; a
        // field in a named group maps to the shared set of all fields in that group.
        if (s == null) {
            s = new HashSet();
            s.add(fmd);
            _fieldFetchGroupMap.put(fmd, s);
        } else
            _fieldFetchGroupMap.put(fmd, s);
    }

    /**
     * Return the persistent type for the given type (does proxy check).
     *
     * @param type The class to verify.
     * @return The first interface of a proxy class, otherwise the given type.
     */
    public static Class getPersistentType(Class type) {
        try {
            // proxy: use interface as described type
            if (!Proxy.isProxyClass(type))
                return type;

            Class[] interfaces = type.getInterfaces();
            // A proxy class with no interfaces is kept as its own type.
            if (interfaces.length == 0)
                return type;

            return interfaces[0];
        } catch (Throwable t) {
            // Any failure in the proxy check falls back to the given type.
            return type;
        }
    }

    /**
     * Returns whether the given type is the same as this instances describes type.
     *
     * @param check The class to check.
     */
    public boolean isDescribedType(Class check) {
        if (getPersistentType(check) == getDescribedType())
            return true;

        return false;
    }
}
