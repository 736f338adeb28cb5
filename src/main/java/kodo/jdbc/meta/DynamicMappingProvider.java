package kodo.jdbc.meta;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.util.FatalInternalException;
import kodo.util.UserException;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * <p>{@link MappingProvider} that creates mappings dynamically
 * at runtime.</p>
 */
class DynamicMappingProvider
    implements MappingProvider {

    private static final Localizer _loc = Localizer.forPackage
        (DynamicMappingProvider.class);

    /**
     * Resolves a class mapping from declared mapping info when its type agrees with the
     * "jdbc-class-map-name" extension and the info still fits the schema; otherwise builds a fresh
     * mapping through createMapping. A mismatch or a MappingInfoNotFoundException only logs a
     * warning and falls through.
     */
    public ClassMapping getMapping(MappingRepository repos,
        ClassMetaData meta, ClassMappingInfo info, ClassMapping superMapping) {
        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
        Log log = repos.getLog();

        // if no mapping declared for the class, or if mapping cannot be used
        // for this class, create a new one, honoring metadata if possible
        String useType = meta.getStringExtension("jdbc-class-map-name");
        if (info != null) {
            String type = info.getMappingType();
            // An extension naming a different mapping type wins over the declared info, so the
            // declared mapping is skipped with a warning rather than used.
            if (useType != null && !useType.equals(type))
                log.warn(_loc.get("use-map-diff", info.getClassName()));
            else {
                ClassMapping mapping = ClassMapping.newInstance(type, meta);
                mapping.setRepository(repos);
                mapping.setPCSuperclassMapping(superMapping);
                try {
                    // The true flag lets the mapping adapt to the info; if a needed schema
                    // component is absent the declared mapping is abandoned and a new one is
                    // created below.
                    mapping.fromMappingInfo(info, true);
                    return mapping;
                } catch (MappingInfoNotFoundException minfe) {
                    log.warn(_loc.get("fatal-change", info.getClassName(),
                        minfe.getMessage()));
                }
            }
        }
        return createMapping(repos, meta, superMapping, useType);
    }

    /**
     * Subclasses return at once, so version and class indicators are only ever set on the base
     * class mapping of a hierarchy.
     */
    public void initialize(MappingRepository repos, ClassMapping mapping,
        ClassMappingInfo info) {
        // only initialize for base classes
        if (mapping.getPCSuperclass() != null)
            return;

        // make sure primary key field mappings are initialized first
        FieldMetaData[] pks = mapping.getDelegate().getPrimaryKeyFields();
        // Fetching each primary key field mapping forces its creation before the indicators are
        // built, which may rely on the key columns.
        for (int i = 0; i < pks.length; i++)
            mapping.getFieldMapping(pks[i].getIndex());

        setVersionIndicator(repos, mapping, info);
        setClassIndicator(repos, mapping, info);
    }

    public FieldMapping getFieldMapping(MappingRepository repos,
        FieldMetaData fmd, ClassMapping ownerMapping, FieldMappingInfo field) {
        // Same policy as getMapping: declared field info is honored only when it agrees with the
        // "jdbc-field-map-name" extension and still fits the schema.
        String useType = fmd.getStringExtension("jdbc-field-map-name");
        Log log = repos.getLog();
        FieldMapping mapping = null;

        // if no mapping declared for the field, or if mapping cannot be used
        // for this field, create a new one, honoring metadata if possible
        if (field != null) {
            String type = field.getMappingType();
            if (useType != null && !useType.equals(type))
                log.warn(_loc.get("use-map-diff", fmd.getFullName()));
            else {
                mapping = FieldMapping.newInstance
                    (field.getMappingType(), fmd);
                mapping.setOwner(ownerMapping);
                try {
                    mapping.fromMappingInfo(field, true);
                } catch (MappingInfoNotFoundException minfe) {
                    log.warn(_loc.get("fatal-change", fmd.getFullName(),
                        minfe.getMessage()));
                    // Clearing the half-built mapping makes the null check below fall back to
                    // creating a new one.
                    mapping = null;
                }
            }
        }

        if (mapping == null)
            mapping = createFieldMapping(repos, fmd, ownerMapping, useType);
        return mapping;
    }

    /**
     * Set version indicator.
     */
    private void setVersionIndicator(MappingRepository repos,
        ClassMapping mapping, ClassMappingInfo info) {
        // figure out if the user has specified what type of indicator to use
        // for this class, and if one is declared in metadata
        String useType = mapping.getVersionIndicatorName();
        // The indicator name "none" suppresses the indicator in every branch, including the
        // fallback after a failed declared indicator.
        boolean none = "none".equals(useType);
        if (info == null) {
            // no override metadata at all: use the default
            if (!none)
                mapping.setVersionIndicator(createVersionIndicator(repos,
                    mapping, useType));
            return;
        }

        MappingInfo versionInfo = info.getVersionIndicator();
        // With mapping info present but no version indicator declared, a default is created only
        // when a type was named explicitly; with no info at all the configured default is used
        // even without a name.
        if (versionInfo == null) {
            // nothing specified; if user wants to use one, use the default
            if (useType != null && !none)
                mapping.setVersionIndicator(createVersionIndicator(repos,
                    mapping, useType));
            return;
        }

        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
        Log log = repos.getLog();

        // if no indicator declared for the class, or if indicator cannot be
        // used for this class, create a new one, honoring metadata if possible
        String type = versionInfo.getMappingType();
        // The declared indicator is used only if it is not suppressed and either no type was named
        // or the named type matches the declared one.
        if (!none && (useType == null || type.equals(useType))) {
            VersionIndicator version = VersionIndicator.newInstance(type);
            version.setOwnerMapping(mapping);
            try {
                version.fromMappingInfo(versionInfo, true);
                mapping.setVersionIndicator(version);
                return;
            } catch (MappingInfoNotFoundException minfe) {
                log.warn(_loc.get("fatal-change", info.getClassName()
                    + ".<version-indicator>", minfe.getMessage()));
            }
        } else
            log.warn(_loc.get("use-map-diff", info.getClassName()
                + ".<version-indicator>"));

        // couldn't use declared indicator; use the default
        if (!none)
            mapping.setVersionIndicator(createVersionIndicator(repos, mapping,
                useType));
    }

    /**
     * Set class indicator.
     */
    private void setClassIndicator(MappingRepository repos,
        ClassMapping mapping, ClassMappingInfo info) {
        // figure out if the user has specified what type of indicator to use
        // for this class, and if one is declared in metadata
        String useType = mapping.getClassIndicatorName();
        // Mirrors setVersionIndicator: "none" suppresses the class indicator in every branch.
        boolean none = "none".equals(useType);
        if (info == null) {
            // no override metadata at all: use the default
            if (!none)
                mapping.setClassIndicator(createClassIndicator(repos,
                    mapping, useType));
            return;
        }
        MappingInfo clsInfo = info.getClassIndicator();
        if (clsInfo == null) {
            // nothing specified; if user wants to use one, use the default
            if (useType != null && !none)
                mapping.setClassIndicator(createClassIndicator(repos,
                    mapping, useType));
            return;
        }

        JDBCConfiguration conf = (JDBCConfiguration) repos.getConfiguration();
        Log log = repos.getLog();

        // if no indicator declared for the class, or if indicator cannot be
        // used for this class, create a new one, honoring metadata if possible
        String type = clsInfo.getMappingType();
        // The declared class indicator is used only if not suppressed and its type matches any
        // named type.
        if (!none && (useType == null || type.equals(useType))) {
            ClassIndicator cls = ClassIndicator.newInstance(type);
            cls.setOwnerMapping(mapping);
            try {
                cls.fromMappingInfo(clsInfo, true);
                mapping.setClassIndicator(cls);
                return;
            } catch (MappingInfoNotFoundException minfe) {
                log.warn(_loc.get("fatal-change", info.getClassName()
                    + ".<class-indicator>", minfe.getMessage()));
            }
        } else
            log.warn(_loc.get("use-map-diff", info.getClassName()
                + ".<class-indicator>"));

        // couldn't use declared indicator; use the default
        if (!none)
            mapping.setClassIndicator(
                createClassIndicator(repos, mapping, useType));
    }

    /**
     * Create a mapping.
     */
    private ClassMapping createMapping(MappingRepository repos,
        ClassMetaData meta, ClassMapping superMapping, String useType) {
        ClassMapping mapping = null;

        // use mapping named in the metadata extension, if any
        if (useType != null) {
            // An explicitly named mapping that cannot be instantiated is a user error, not an
            // internal one.
            mapping = ClassMapping.newInstance(useType, meta);
            if (mapping == null)
                throw new UserException(_loc.get("bad-use-map",
                    meta.getDescribedType()));
        } else if (meta.getPCSuperclass() != null) {
            JDBCConfiguration conf = (JDBCConfiguration)
                repos.getConfiguration();
            // Subclasses without a named mapping use the configured subclass mapping; base classes
            // try the defaults below.
            mapping = ClassMapping.newInstance(conf.getSubclassMapping(), meta);
        }

        Log log = repos.getLog();
        if (log.isInfoEnabled())
            log.info(_loc.get("new-classmap", meta.getDescribedType()));

        if (mapping == null) {
            // try all possible mappings until one works
            ClassMapping[] mappings = ClassMapping.getDefaults();
            // Defaults are tried in order and the first whose map() succeeds wins; if none
            // succeeds the loop ends and the fatal exception below is thrown.
            for (int i = 0; i < mappings.length; i++) {
                mapping = ClassMapping.newInstance(mappings[i].getClass()
                    .getName(), meta);
                mapping.setRepository(repos);
                mapping.setPCSuperclassMapping(superMapping);
                if (mapping.map())
                    return mapping;
            }
        } else {
            // use chosen mapping
            mapping.setRepository(repos);
            mapping.setPCSuperclassMapping(superMapping);
            if (mapping.map())
                return mapping;
        }
        throw new FatalInternalException(_loc.get("cant-map",
            meta.getDescribedType()));
    }

    /**
     * Create a field mapping.
     */
    private FieldMapping createFieldMapping(MappingRepository repos,
        FieldMetaData fmd, ClassMapping ownerMapping, String useType) {
        Log log = repos.getLog();
        if (log.isTraceEnabled())
            log.trace(_loc.get("new-fieldmap", fmd.getFullName()));

        FieldMapping mapping;
        // No named type: try each default field mapping in order, returning the first that maps.
        if (useType == null) {
            FieldMapping[] mappings = FieldMapping.getDefaults();
            for (int i = 0; i < mappings.length; i++) {
                mapping = FieldMapping.newInstance(mappings[i].getClass()
                    .getName(), fmd);
                mapping.setOwner(ownerMapping);
                if (mapping.map())
                    return mapping;
            }
        } else {
            mapping = FieldMapping.newInstance(useType, fmd);
            if (mapping == null)
                throw new UserException(_loc.get("bad-use-map", fmd));
            mapping.setOwner(ownerMapping);
            if (mapping.map())
                return mapping;
        }
        throw new FatalInternalException(_loc.get("cant-map",
            fmd.getFullName()));
    }

    /**
     * Create a version indicator.
     */
    private VersionIndicator createVersionIndicator(MappingRepository repos,
        ClassMapping ownerMapping, String useType) {
        // Without a table there is nowhere to store an indicator, so null is returned and the
        // caller sets no indicator.
        if (ownerMapping.getTable() == null)
            return null;

        VersionIndicator mapping = null;
        if (useType != null) {
            mapping = VersionIndicator.newInstance(useType);
            if (mapping == null) {
                throw new UserException(_loc.get("bad-use-map",
                    ownerMapping.getDescribedType() + ".<version-indicator>"));
            }
        } else {
            JDBCConfiguration conf = (JDBCConfiguration)
                repos.getConfiguration();
            mapping = VersionIndicator.newInstance
                (conf.getVersionIndicator());
            // A configured default that cannot be instantiated means no version indicator, unlike
            // an explicitly named type, which throws.
            if (mapping == null)
                return null;
        }

        Log log = repos.getLog();
        if (log.isTraceEnabled())
            log.trace(_loc.get("new-versionind", ownerMapping.
                getDescribedType()));
        mapping.setOwnerMapping(ownerMapping);
        if (mapping.map())
            return mapping;

        throw new FatalInternalException(_loc.get("cant-map",
            ownerMapping.getDescribedType() + ".<version-indicator>"));
    }

    /**
     * Create a class indicator.
     */
    private ClassIndicator createClassIndicator(MappingRepository repos,
        ClassMapping ownerMapping, String useType) {
        if (ownerMapping.getTable() == null)
            return null;

        ClassIndicator mapping = null;
        if (useType != null) {
            mapping = ClassIndicator.newInstance(useType);
            if (mapping == null) {
                throw new UserException(_loc.get("bad-use-map",
                    ownerMapping.getDescribedType() + ".<class-indicator>"));
            }
        } else {
            JDBCConfiguration conf = (JDBCConfiguration)
                repos.getConfiguration();
            mapping = ClassIndicator.newInstance(conf.getClassIndicator());
            // As with version indicators, an unusable configured default yields no class indicator
            // rather than an error.
            if (mapping == null)
                return null;
        }

        Log log = repos.getLog();
        if (log.isTraceEnabled())
            log.trace(_loc.get("new-classind", ownerMapping.
                getDescribedType()));
        mapping.setOwnerMapping(ownerMapping);
        if (mapping.map())
            return mapping;

        throw new FatalInternalException(_loc.get("cant-map",
            ownerMapping.getDescribedType() + ".<class-indicator>"));
    }
}
