/*
 * Builds class, field, version-indicator and class-indicator mappings from mapping info supplied
 * at runtime. It rejects info that is missing, or whose mapping type differs from the type named
 * in a metadata extension. getMapping creates a class mapping that is wired to its repository and
 * its superclass mapping. initialize then completes a base class mapping by loading its primary
 * key fields and attaching the indicators. getFieldMapping builds each field mapping in the same
 * way. Two flags, fixed at construction, decide whether info is adapted and whether schema
 * components are referenced.
 */
package kodo.jdbc.meta;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;

import serp.util.Localizer;

/**
 * Runtime mapping provider.
 *
 */
class RuntimeMappingProvider
    implements MappingProvider {

    /**
     * Cached class object, filled lazily by the _loc initializer through classForName.
     */
    static Class runtimeMappingProviderClass;

    /**
     * Localizer for this package, resolved through the class loaded by name; it supplies the
     * "no-map" and "use-map-diff" messages thrown below.
     */
    private static final Localizer _loc = Localizer.forPackage
        (runtimeMappingProviderClass == null
            ? ((runtimeMappingProviderClass = classForName
                    ("kodo.jdbc.meta.RuntimeMappingProvider")))
            : runtimeMappingProviderClass);

    /**
     * Passed as the adapt argument to every fromMappingInfo call on class, field and indicator
     * mappings.
     */
    private final boolean _adapt;
    /**
     * When true, each built mapping or indicator gets refSchemaComponents called before it is
     * returned or attached.
     */
    private final boolean _ref;

    /**
     * Default provider: info is not adapted, and schema components are referenced.
     */
    public RuntimeMappingProvider() {
        this(false, true);
    }

    /**
     * Constructor.
     *
     * @param adapt whether to adapt the mapping info
     * @param refSchema whether to reference schema components in the
     * generated mappings
     */
    public RuntimeMappingProvider(boolean adapt, boolean refSchema) {
        _adapt = adapt;
        _ref = refSchema;
    }

    /**
     * Info must be present, and when the "jdbc-class-map-name" extension is set it must equal the
     * info's mapping type; for example, extension "x" against info type "y" throws with
     * "use-map-diff".
     */
    public ClassMapping getMapping(MappingRepository repos, ClassMetaData meta,
        ClassMappingInfo info, ClassMapping superMapping) {
        if (info == null)
            throw new MappingInfoNotFoundException(_loc.get("no-map",
                meta.getDescribedType()));

        String useType = meta.getStringExtension("jdbc-class-map-name");
        if (useType != null && !useType.equals(info.getMappingType()))
            throw new MappingInfoNotFoundException(_loc.get("use-map-diff",
                meta.getDescribedType()));

        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
        ClassMapping mapping = ClassMapping.newInstance(info.getMappingType(),
            meta);
        mapping.setRepository(repos);
        mapping.setPCSuperclassMapping(superMapping);
        mapping.fromMappingInfo(info, _adapt);

        // assert licensed capabilities
        boolean custom = true;
        // A mapping whose class name matches none of the default mappings' class names counts as
        // custom and triggers the license capability assertion; the loop stops at the first match.
        ClassMapping[] defaults = ClassMapping.getDefaults();
        for (int i = 0; custom && i < defaults.length; i++)
            if (defaults[i].getClass().getName()
                .equals(mapping.getClass().getName()))
                custom = false;
        if (custom) {
            repos.getConfiguration().getLicense().
                assertCapabilities(4096);
        }

        if (_ref)
            mapping.refSchemaComponents();
        return mapping;
    }

    public void initialize(MappingRepository repos, ClassMapping mapping,
        ClassMappingInfo info) {
        // Only a class without a persistent superclass gets its primary keys loaded and indicators
        // attached here; subclasses return at once.
        if (mapping.getPCSuperclass() != null)
            return;

        // load up all primary key mappings
        FieldMetaData[] pks = mapping.getDelegate().getPrimaryKeyFields();
        // Calls getFieldMapping for each primary key index so those mappings are loaded; the
        // returned values are discarded.
        for (int i = 0; i < pks.length; i++)
            mapping.getFieldMapping(pks[i].getIndex());

        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();

        // check the version indicator
        String useType = mapping.getVersionIndicatorName();
        // With named type useType and info ind: no info with a name other than "none" throws
        // no-map; info with the name "none", or with a different type, throws use-map-diff; info
        // with no name is accepted whatever its type; with no info and either no name or "none",
        // the indicator stays unset.
        boolean none = "none".equals(useType);
        MappingInfo ind = info.getVersionIndicator();
        if (ind == null && useType != null && !none)
            throw new MappingInfoNotFoundException(_loc.get("no-map",
                mapping.getDescribedType() + ".<version-indicator>"));
        if (ind != null) {
            String type = ind.getMappingType();
            if (none || (useType != null && !type.equals(useType)))
                throw new MappingInfoNotFoundException(_loc.get
                    ("use-map-diff", mapping.getDescribedType()
                        + ".<version-indicator>"));

            VersionIndicator version = VersionIndicator.
                newInstance(ind.getMappingType());
            version.setOwnerMapping(mapping);
            version.fromMappingInfo(ind, _adapt);
            if (_ref)
                version.refSchemaComponents();
            mapping.setVersionIndicator(version);
        }

        // check the class indicator
        useType = mapping.getClassIndicatorName();
        none = "none".equals(useType);
        ind = info.getClassIndicator();
        if (ind == null && useType != null && !none)
            throw new MappingInfoNotFoundException(_loc.get("no-map",
                mapping.getDescribedType() + ".<class-indicator>"));
        if (ind != null) {
            String type = ind.getMappingType();
            if (none || (useType != null && !type.equals(useType)))
                throw new MappingInfoNotFoundException(_loc.get
                    ("use-map-diff", mapping.getDescribedType()
                        + ".<class-indicator>"));

            ClassIndicator cls = ClassIndicator.
                newInstance(ind.getMappingType());
            cls.setOwnerMapping(mapping);
            cls.fromMappingInfo(ind, _adapt);
            if (_ref)
                cls.refSchemaComponents();
            mapping.setClassIndicator(cls);
        }
    }

    public FieldMapping getFieldMapping(MappingRepository repos,
        FieldMetaData fmd, ClassMapping ownerMapping,
        FieldMappingInfo field) {
        // Same checks as getMapping, using the "jdbc-field-map-name" extension and the field's
        // full name in messages.
        if (field == null)
            throw new MappingInfoNotFoundException(_loc.get("no-map",
                fmd.getFullName()));

        String useType = fmd.getStringExtension("jdbc-field-map-name");
        if (useType != null && !useType.equals(field.getMappingType()))
            throw new MappingInfoNotFoundException(_loc.get("use-map-diff",
                fmd.getFullName()));

        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
        FieldMapping mapping = FieldMapping.newInstance
            (field.getMappingType(), fmd);
        mapping.setOwner(ownerMapping);
        mapping.fromMappingInfo(field, _adapt);
        if (_ref)
            mapping.refSchemaComponents();
        return mapping;
    }

    /**
     * Loads the class of the given name, used for computing the static
     * localizer for this class.
     */
    static Class classForName(String clsName) {
        try {
            // ClassNotFoundException is rethrown as NoClassDefFoundError, an unchecked error, so
            // that the static _loc initializer can propagate it.
            return Class.forName(clsName);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
