/*
 * Command-line driver for migrations. main stores both configurations, parses options into them
 * and validates the Config. For each remaining argument it calls the subclass's migrate, assigns
 * .jdo and .mapping file locations, resolves mappings, then writes source, id classes, metadata,
 * mappings and schema as the Config asks. Subclasses supply migrate and the class loader for
 * mapping resolution.
 */
package kodo.jdbc.migration.toplink;

import com.belridex.conf.Configurations;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import kodo.enhance.ApplicationIdTool;
import kodo.enhance.CodeGenerator;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.MappingInfoRepository;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.XMLMappingInfoSerializer;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.Table;
import kodo.jdbc.schema.XMLSchemaSerializer;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.meta.JDOMetaDataSerializer;

import org.apache.commons.lang.exception.NestableRuntimeException;
import org.apache.commons.logging.Log;

import serp.util.Files;
import serp.util.Localizer;
import serp.util.Options;
import serp.util.Strings;

public abstract class MigratorImpl implements Migrator {

    private static Localizer _loc = Localizer.forPackage(MigratorImpl.class);

    private Config _config;
    private JDBCConfiguration _configuration;

    protected void main(String[] args, Config config,
                        JDBCConfiguration configuration)
        throws IOException {
        // Both are stored first because getLog and the write helpers read them during the loop
        // below.
        _config = config;
        _configuration = configuration;

        Options opts = new Options();
        // The returned array holds the arguments that are not options. With none, usage is printed
        // but nothing else stops, and the loop below simply does nothing.
        args = opts.setFromCmdLine(args);
        if (args.length == 0) {
            System.err.println(_loc.get("migrator-usage"));
        }

        Configurations.populateConfiguration(configuration, opts);
        try {
            opts.setInto(config);
            config.validate();
        } catch (NestableRuntimeException nre) {
            System.out.println(_loc.get("migrator-usage") +
                nre.getThrowable(nre.getThrowableCount() - 1));
            return;
        } catch (Exception e) {
            System.err.println(_loc.get("migrator-usage") + ":" +
                e.getMessage());
            return;
        }

        MappingRepository repos;
        JDOMetaDataRepository metaRepos;
        // Each argument gets its own repository, and every output is written once per argument.
        for (int i = 0; i < args.length; i++) {
            repos = migrate(args[i]);

            metaRepos = repos.getDelegate();
            // Files are assigned before mappings are built and before any writer runs.
            assignFilesToMetaData(repos);
            buildMappings(repos);

            if (_config.writeSrc()) {
                writeSrc(repos);
            }
            if (_config.writeIds()) {
                writeIds(repos);
            }
            if (_config.writeMeta()) {
                writeMeta(metaRepos);
            }
            if (_config.writeMappings()) {
                writeMappings(repos.getMappingInfoRepository());
            }
            if (_config.getSchemaFile() != null) {
                writeSchema(repos);
            }
        }
    }

    protected void buildMappings(MappingRepository repos) {
        // resolve the mapping of each class with metadata
        ClassMetaData[] cmds = repos.getDelegate().getMetaDatas();
        // The returned mapping is discarded; the call is made for the resolution it triggers.
        for (int i = 0; i < cmds.length; i++) {
            repos.getMapping(cmds[i].getDescribedType(),
                getMappingClassLoader(), false);
        }
    }

    protected void writeSrc(MappingRepository repos)
        throws IOException {
        // write source files for all classes
        ClassMetaData[] cmds = repos.getDelegate().getMetaDatas();
        for (int i = 0; i < cmds.length; i++) {
            // One generator per class, writing under the base directory.
            CodeGenerator generator = new CodeGenerator(_configuration,
                cmds[i]);
            generator.setDirectory(_config.getBaseDir());
            generator.generateCode();
            generator.writeCode();
        }
    }

    protected void writeIds(MappingRepository repos)
        throws IOException {
        // write application identity classes for all classes
        ClassMetaData[] cmds = repos.getDelegate().getMetaDatas();
        for (int i = 0; i < cmds.length; i++) {
            ApplicationIdTool tool = new ApplicationIdTool(_configuration,
                cmds[i]);
            tool.setDirectory(_config.getBaseDir());
            tool.generateCode();
            tool.writeCode();
        }
    }

    protected void writeSchema(MappingRepository repos)
        throws IOException {
        String fileName = _config.getSchemaFile();
        // The schema file name is taken relative to the base directory, and every table in every
        // schema is pointed at that one file before serializing.
        File f = new File(_config.getBaseDir(), fileName);

        Schema[] schemas = repos.getSchemaGroup().getSchemas();
        Table[] tables;
        for (int i = 0; i < schemas.length; i++) {
            tables = schemas[i].getTables();
            for (int j = 0; j < tables.length; j++) {
                tables[j].setSourceFile(f);
            }
        }

        XMLSchemaSerializer ser = new XMLSchemaSerializer(_configuration);
        ser.addTables(repos.getSchemaGroup());
        ser.serialize();
        ser.clear();
    }

    protected void assignFilesToMetaData(MappingRepository repos) {
        ClassMetaData[] metas = repos.getDelegate().getMetaDatas();

        String type = _config.getFileType();
        File dir = _config.getBaseDir();
        // Three modes are handled; any other file type leaves source files as the metadata already
        // had them.
        if ("system".equals(type)) {
            File system = new File(dir, "system.jdo");
            for (int i = 0; i < metas.length; i++) {
                metas[i].setSourceFile(system);
            }
        } else if ("class".equals(type)) {
            for (int i = 0; i < metas.length; i++) {
                Class clazz = metas[i].getDescribedType();
                String pkg = Strings.getPackageName(clazz);
                // For example, class com.acme.Emp under base dir out maps to out/com/acme/Emp.jdo.
                File classFile = new File(Files.getPackageFile(dir, pkg, true),
                    Strings.getClassName(clazz) + ".jdo");
                metas[i].setSourceFile(classFile);
            }
        } else if ("package".equals(type)) {
            // visited makes each package handled once; the inner pass gives every class in that
            // package the same package.jdo.
            Set visited = new HashSet();
            for (int i = 0; i < metas.length; i++) {
                String pkg = Strings.getPackageName(metas[i].getDescribedType());
                if (!visited.contains(pkg)) {
                    visited.add(pkg);
                    File pkgFile = new File(Files.getPackageFile(dir, pkg, true),
                        "package.jdo");
                    for (int j = 0; j < metas.length; j++) {
                        if (pkg.equals(Strings.getPackageName(metas[j].
                            getDescribedType()))) {
                            metas[j].setSourceFile(pkgFile);
                        }
                    }
                }
            }
        }

        MappingInfoRepository infos = repos.getMappingInfoRepository();
        ClassMappingInfo info;
        for (int i = 0; i < metas.length; i++) {
            // Classes without mapping info are skipped and get no mapping file.
            info = infos.getMappingInfo(metas[i].getDescribedType(), false);
            if (info != null) {
                info.setSourceFile(getMappingFile(metas[i].getSourceFile()));
            }
        }
    }

    protected File getMappingFile(File jdoFile) {
        String path = jdoFile.getAbsolutePath();
        // Drops the last three characters and appends "mapping", so "system.jdo" becomes
        // "system.mapping"; this relies on the name ending in a three-letter extension.
        path = path.substring(0, path.length() - 3) + "mapping";
        return new File(path);
    }

    protected void writeMeta(JDOMetaDataRepository repos)
        throws IOException {
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer(_configuration);
        ser.addMetaDatas(repos);
        ser.serialize();
        ser.clear();
    }

    protected void writeMappings(MappingInfoRepository repos)
        throws IOException {
        XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer(_configuration);
        ser.setRepository(repos);
        ser.serialize();
        ser.clear();
    }

    protected abstract MappingRepository migrate(String vendorFile);

    protected abstract ClassLoader getMappingClassLoader();

    public Config getConfig() {
        return _config;
    }

    public JDBCConfiguration getConfiguration() {
        return _configuration;
    }

    /**
     * Reads the log from the Config that main stored, so it is usable only after main has set it.
     */
    public Log getLog() {
        return _config.getLog();
    }
}
