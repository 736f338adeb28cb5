/*
 * Builds and caches object-relational mappings for persistent classes and their fields. Each
 * installed mapping is stored as the "mapping" extension on its metadata, so a later lookup
 * returns the same instance. createMappings installs class mappings first and then a field mapping
 * for each declared persistent field. Each createMapping call either returns the registered
 * mapping or makes a new one and installs it; the new one comes from a custom-mapping extension,
 * the configured default for classes, or the first dictionary candidate whose canMap accepts the
 * field. install records the configuration and dictionary that getConfiguration, getDictionary and
 * getTable rely on, so those calls must follow it.
 */
package kodo.jdbc.migration.kodo2.ormapping;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.jdo.JDOException;

import kodo.jdbc.migration.kodo2.conf.Configurations;
import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.ClassMetaData;
import kodo.jdbc.migration.kodo2.meta.Extensions;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.FatalException;
import kodo.jdbc.migration.kodo2.util.FatalInternalException;
import kodo.jdbc.migration.kodo2.util.FatalUserException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import serp.util.Localizer;

/**
 * Base mapping, most mapping classes should extend one of the subclasses.
 *
 */
public abstract class Mapping {

    // extension keys
    public static final String MAPPING = "mapping";
    public static final String CUSTOM_MAPPING = "custom-mapping";
    public static final String TABLE = "table";

    // table cache per configuration
    private static Map _tableMaps = new WeakHashMap();
    /**
     *  Localizer for this class.
     */
    static Localizer _loc = Localizer.forPackage
        ((Mapping._mappingClass == null) ? (Mapping._mappingClass = 
        classForName("kodo.jdbc.migration.kodo2.ormapping.Mapping")) : 
        Mapping._mappingClass);

    final static Log _log = LogFactory.getFactory().getLog("kodo.MetaData");

    /**
     * Return the mapping for the given extensions, or null if none.
     */
    public static Mapping getInstance(Extensions exts) {
        // A null result means the metadata has no mapping yet; otherwise it is whatever install
        // stored under MAPPING.
        if (exts == null)
            return null;
        return (Mapping) exts.getObjectExtension(MAPPING);
    }

    /**
     * Create mappings for the given classes, and all of their persistent
     * fields.
     */
    public static void createMappings(Class[] types, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        createMappings(types, conf, resolver, dict, false);
    }

    /**
     * Null conf or dict fails before any work is done. With skipNoMetadata true, types without
     * metadata are skipped instead of raising no-meta, but they still count when the subclasses of
     * other types are collected.
     */
    public static void createMappings(Class[] types, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict, boolean skipNoMetadata) {
        if (conf == null)
            throw new NullPointerException("conf = null");
        if (dict == null)
            throw new NullPointerException("dict = null");

        // grab metas so we can mark class subclasses
        ClassMetaData[] metas = new ClassMetaData[types.length];
        ClassMapping cm;
        // First pass: builds a class mapping for each type that has metadata and tells it which of
        // the given types are its subclasses.
        for (int i = 0; i < types.length; i++) {
            metas[i] = ClassMetaData.getInstance(types[i], resolver);
            
            if (metas[i] == null && !skipNoMetadata)
                throw new FatalUserException(_loc.get("no-meta", types[i]));

            if (metas[i] != null) {
                cm = createMapping(metas[i], conf, resolver,
                    dict);
                // Only types in this array are considered. For example, with types {A, B, C},
                // where B extends A and C extends B, A gets [B, C] and B gets [C].
                cm.setSubclasses(getSubclasses(types[i], types));
            }
        }

        // grab mappings for each field
        FieldMetaData[] fmds;
        // Second pass, run only after every class mapping exists. Only the fields each class
        // declares itself are visited, and non-persistent ones are skipped.
        for (int i = 0; i < metas.length; i++) {
            if (metas[i] != null) {
                fmds = metas[i].getDeclaredFields();
                for (int j = 0; j < fmds.length; j++) {
                    if (fmds[j].isPersistent()) {
                        createMapping(fmds[j], conf, resolver, dict);
                    }
                }
            }
        }
    }

    /**
     * Create and install the mapping for the given class metadata.
     */
    static ClassMapping createMapping(ClassMetaData meta,
        JDBCConfiguration conf, ClassResolver resolver, DBDictionary dict) {
        if (meta == null)
            throw new NullPointerException("meta = null");
        if (conf == null)
            throw new NullPointerException("conf = null");
        if (dict == null)
            throw new NullPointerException("dict = null");

        // create mapping instance
        ClassMapping cm = (ClassMapping) getInstance(meta);
        // Returning the registered mapping keeps one ClassMapping per metadata, even when several
        // fields ask for the same class.
        if (cm != null)
            return cm;

        try {
            // A custom-mapping extension on the class takes precedence over the configuration's
            // default class mapping class name.
            String clsName = checkExtension(meta, CUSTOM_MAPPING,
                conf.getDefaultClassMappingClass());

            cm = (ClassMapping) Configurations.createInstance(clsName, "",
                ((_classMappingClass == null) ? (_classMappingClass = 
                classForName("kodo.jdbc.migration.kodo2.ormapping.ClassMapping")) : 
                _classMappingClass).getClassLoader());
            cm.install(meta, conf, resolver, dict);
            return cm;
        } catch (JDOException je) {
            throw je;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new FatalException(_loc.get("class-mapping-err",
                meta.getDescribedType()), e);
        }
    }

    /**
     * Create and install the mapping for the given field metadata.
     */
    static FieldMapping createMapping(FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        // Same reuse as for classes: a field that already has an installed mapping gets it back
        // instead of a second instance.
        FieldMapping fm = (FieldMapping) getInstance(fmd);
        if (fm != null)
            return fm;

        try {
            // A field has no configured default here: either it names its own mapping class or the
            // dictionary's candidates decide.
            String clsName = checkExtension(fmd, CUSTOM_MAPPING, null);
            if (clsName != null) {
                try {
                    fm = (FieldMapping) Configurations.createInstance(clsName, 
                        "", ((_fieldMappingClass == null) ? (_fieldMappingClass = 
                        classForName("kodo.jdbc.migration.kodo2.ormapping.FieldMapping")) : 
                        _fieldMappingClass).getClassLoader());
                } catch (Exception e) {
                    Object[] args = new Object[]{
                        fmd.getOwner().getDescribedType().getName(),
                    fmd.getName(), clsName, e.getMessage()};
                    throw new FatalException(_loc.get("custom-fm-err", args),
                        e);
                }
            } else
                fm = getFieldMapping(fmd, conf, resolver, dict);

            // fm is null only when no candidate accepted the field, and control then reaches the
            // no-field-mapping error below.
            if (fm != null) {
                fm.install(fmd, conf, resolver, dict);
                return fm;
            }
        } catch (JDOException je) {
            throw je;
        } catch (Exception e) {
            throw new FatalException(_loc.get("field-mapping-err",
                new Object[]{
                (fmd == null) ? null : fmd.getName(),
                (fmd == null) ? null : fmd.getOwner().getDescribedType()}), e);
        }

        throw new FatalException(_loc.get("no-field-mapping",
            new Object[]{
            (fmd == null) ? null : fmd.getName(),
            (fmd == null) ? null : fmd.getOwner().getDescribedType()}));
    }

    /**
     * Parse the candidate field mappings for one that can map this field.
     */
    static FieldMapping getFieldMapping(FieldMetaData fmd,
        JDBCConfiguration conf, ClassResolver resolver, DBDictionary dict) 
        throws InstantiationException, IllegalAccessException {
        // Candidates are tried in the dictionary's order and the first one whose canMap accepts
        // wins, so that order decides between mappings that accept the same field. Each try builds
        // a fresh instance through newInstance, so every candidate class needs an accessible
        // no-argument constructor. Rejected instances are simply dropped.
        Class[] classes = dict.getFieldMappingCandidateClasses();
        FieldMapping fm;
        for (int i = 0; i < classes.length; i++) {
            fm = (FieldMapping) classes[i].newInstance();
            if (fm.canMap(fmd, resolver))
                return fm;
        }
        return null;
    }

    /**
     * Return the subclasses of the given type.
     */
    private static Class[] getSubclasses(Class type, Class[] types) {
        // The type itself is excluded, but indirect subclasses are included when they appear among
        // the given types.
        List subs = new LinkedList();
        for (int i = 0; i < types.length; i++) {
            if (type != types[i] && type.isAssignableFrom(types[i])) {
                subs.add(types[i]);
            }
        }

        return (Class[]) subs.toArray(new Class[subs.size()]);
    }

    private JDBCConfiguration _conf = null;

    /**
     * Return the configuration.
     */
    public JDBCConfiguration getConfiguration() {
        // Throws until install has set the configuration.
        if (_conf == null)
            throw new FatalInternalException("conf == null");
        return _conf;
    }

    protected DBDictionary dict = null;

    /**
     * Return the dictionary.
     */
    public DBDictionary getDictionary() {
        if (dict == null)
            throw new FatalInternalException("dict == null");
        return dict;
    }

    /**
     * Helper to configure this instance.
     */
    void install(Extensions exts, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        // Registering this under MAPPING as the last step is what lets getInstance, and therefore
        // later createMapping calls, reuse the mapping.
        _conf = conf;
        this.dict = dict;
        exts.addExtension(MAPPING, this);
    }

    /**
     * Return the given extension, or the default string if none.
     */
    static String checkExtension(Extensions exts, String key, String def) {
        // A missing extension yields def, which may be null, as in the field custom-mapping
        // lookup.
        String str = exts.getStringExtension(key);
        return (str == null) ? def : str;
    }

    /**
     * Return the unqualified class name of the given metadata type.
     */
    static String getClassName(ClassMetaData meta) {
        // Strips the package: "a.b.Foo" gives "Foo", and a name with no dot is returned whole
        // because lastIndexOf yields -1.
        String name = meta.getDescribedType().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /**
     * Return the table object for the given table name, cached per
     * configuration.
     */
    public Table getTable(String tableName) {
        // Keyed by the _conf set in install. Under one configuration, the same table name always
        // returns the same Table object, so every mapping that names a table builds on that one
        // instance.
        Map m = (Map) _tableMaps.get(_conf);
        if (m == null) {
            m = new HashMap();
            _tableMaps.put(_conf, m);
        }

        Table t = (Table) m.get(tableName);
        if (t == null) {
            t = new Table(tableName);
            m.put(tableName, t);
        }
        return t;
    }

    /**
     * Lazily filled Class caches, used by the _loc initializer and the class-loader lookups in
     * createMapping.
     */
    static Class _mappingClass;
    static Class _classMappingClass;
    static Class _fieldMappingClass;
    
    /**
     * Turns the checked ClassNotFoundException into an error so the method can be used inside
     * static field initializer expressions.
     */
    static Class classForName(String className) 
        throws NoClassDefFoundError {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
