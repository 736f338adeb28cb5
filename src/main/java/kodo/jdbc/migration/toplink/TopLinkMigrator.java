package kodo.jdbc.migration.toplink;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.schema.SchemaGroup;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import serp.util.Localizer;

/**
 * TopLink --> Kodo migrator.
 *
 */
public class TopLinkMigrator extends MigratorImpl {
    /**
     * Localizer used to get translatable Strings
     */
    private static final Localizer _loc =
        Localizer.forPackage(TopLinkMigrator.class);

    /**
     * The repository of mappings
     */
    private MappingRepository _repos = null;
    
    /**
     * The map linking Class -> ClassDescriptor
     */
    private Map _classMap = null;
    
    /**
     * The ClassHelper maintains a ClassLoader of what's available
     * to Kodo.
     */
    private ClassHelper _helper = null;

    /**
     * The current schema group
     */
    private SchemaGroup _schemaGroup = null;

    /**
     * Migrates data from the TopLink Project file.
     * @param project The full project file to load.
     */
    protected MappingRepository migrate(String project) {
        _repos = new MappingRepository(getConfiguration());

        // With useDBSchema the repository keeps its default schema group. Otherwise the TopLink
        // schema files are parsed here, so a missing database file fails before any class is read.
        if (getTLConfig().useDBSchema()) {
            getLog().info(_loc.get("schema-db"));
        } else {
            getLog().info(_loc.get("schema-toplink"));
            _repos.setSchemaGroup(new TLSchemaGroup(getTLConfig(), getConfiguration()));
        }
        
        // Read back after the choice so both branches share the same reference.
        _schemaGroup = _repos.getSchemaGroup();

        getLog().info(_loc.get("migrate-file", project));
        // All descriptors are registered before any is resolved, so a descriptor can look up
        // classes declared later in the file.
        handleClasses(DOMHelper.parse(new File(project)));
        resolve();

        return _repos;
    }
    
    private void handleClasses(Document doc) {
        _classMap = new HashMap();
        _helper = new ClassHelper(getClass().getClassLoader(),
                                  getTLConfig());

        Element descriptors =
            DOMHelper.getElement(doc.getDocumentElement(),
                                 "descriptors");
        NodeList descNodes = 
            descriptors.getElementsByTagName("descriptor");
        ClassDescriptor desc = null;

        for (int i = 0; i < descNodes.getLength(); ++i) {
            desc = new ClassDescriptor(this, 
                                       (Element)descNodes.item(i));
            getLog().info(_loc.get("found-class", desc.getDescribedType()));
            // Keyed by described type; a later descriptor for the same type replaces the earlier
            // one.
            _classMap.put(desc.getDescribedType(), desc);
        }
    }

    private void resolve() {
        // Every described class is made first, since reading a field's type loads the classes
        // its fields name. Resolution order follows HashMap iteration and is unspecified.
        Iterator i = _classMap.keySet().iterator();
        while (i.hasNext()) {
            _helper.getClass((String) i.next());
        }
        i = _classMap.values().iterator();

        while (i.hasNext()) {
            ((ClassDescriptor) i.next()).resolve();
        }
    }

    SchemaGroup getSchemaGroup() {
        return _schemaGroup;
    }

    boolean isMapped(String clsName) {
        return getDescriptor(clsName) != null;
    }

    /**
     * Returns null for unmapped classes. Valid only after handleClasses has built the map, because
     * _classMap starts out null.
     */
    ClassDescriptor getDescriptor(String clsName) {
        return (ClassDescriptor)_classMap.get(clsName);
    }

    /**
     * Implementation of MigratorImpl#getMappingClassLoader()
     */
    protected ClassLoader getMappingClassLoader() {
        // Valid only after migrate has created the helper; until then _helper is null.
        return _helper.toClassLoader();
    }

    MappingRepository getRepos() {
        return _repos;
    }

    ClassHelper getClassHelper() {
        return _helper;
    }

    TopLinkConfig getTLConfig() {
        return (TopLinkConfig)getConfig();
    }

    public static void main(String[] args)
        throws IOException
    {
        JDBCConfiguration conf = new JDBCConfigurationImpl();
        TopLinkConfig config = new TopLinkConfig
            (conf.getLog("kodo.MetaData"));
        TopLinkMigrator migrator = new TopLinkMigrator();

        // Builds the configurations and hands argument handling to the inherited main.
        migrator.main(args, config, conf);
    }
}
