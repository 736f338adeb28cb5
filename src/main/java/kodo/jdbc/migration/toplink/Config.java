package kodo.jdbc.migration.toplink;

import java.io.File;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * <p>
 * Configuration information for toplink migration.
 * </p>
 *
 */
public class Config {
    private static final Localizer _loc = Localizer.forPackage
        (Config.class);

    public static final String SYSTEM_TYPE = "system";
    public static final String PACKAGE_TYPE = "package";
    public static final String CLASS_TYPE = "class";

    private final Log _log;
    private boolean _validated = false;
    private String _fileType = PACKAGE_TYPE;
    private File _dir = new File(System.getProperty("user.dir"));
    private String _schemaFile = null;

    // program config
    private boolean _writeSrc = true;
    private boolean _writeMeta = true;
    private boolean _writeMapping = true;
    private boolean _writeId = false;

    public Config(Log log) {
        _log = log;
    }

    /**
     * Return the log used by the migration utility.
     */
    public Log getLog() {
        return _log;
    }

    /**
     * Return the file type to use for meta-data and mapping files.
     */
    public String getFileType() {
        return _fileType;
    }

    /**
     * Set the file type to use for meta-data and mapping files.
     */
    public void setFileType(String val) {
        // Only the three named constants are accepted; anything else, including null, throws and
        // keeps the previous value.
        if (SYSTEM_TYPE.equals(val))
            _fileType =  SYSTEM_TYPE;
        else if (PACKAGE_TYPE.equals(val))
            _fileType = PACKAGE_TYPE;
        else if (CLASS_TYPE.equals(val))
            _fileType = CLASS_TYPE;
        else
            throw new IllegalArgumentException(val);
    }

    /**
     * Get the base metadata directory.
     */
    public File getBaseDir() {
        return _dir;
    }

    /**
     * Set the base metadata directory.
     */
    public void setBaseDir(String dir) {
        File f = new File(dir);
        // The directory must already exist; a missing path or a plain file throws and keeps the
        // old directory.
        if (f.exists() && f.isDirectory())
            _dir = f;
        else
            throw new IllegalArgumentException(dir);
    }

    /**
     * Whether to write out source. Default is true.
     */
    public boolean writeSrc() {
        return _writeSrc;
    }

    /**
     * Whether to write out source. Default is true.
     */
    public void setWriteSrc(boolean val) {
        _writeSrc = val;
    }

    /**
     * Whether to write out metadata. Default is true.
     */
    public boolean writeMeta() {
        return _writeMeta;
    }

    /**
     * Whether to write out metadata. Default is true.
     */
    public void setWriteMeta(boolean val) {
        _writeMeta = val;
    }

    /**
     * Whether to write mapping info. Default is true.
     */
    public boolean writeMappings() {
        return _writeMapping;
    }

    /**
     * Whether to write mapping info. Default is true.
     */
    public void setWriteMappings(boolean val) {
        _writeMapping = val;
    }

    /**
     * Whether to write id classes. Default is false.
     */
    public boolean writeIds() {
        return _writeId;
    }

    /**
     * Whether to write id classes. Default is false.
     */
    public void setWriteIds(boolean val) {
        _writeId = val;
    }

    /**
     * The location of the schema file.
     */
    public String getSchemaFile() {
        return _schemaFile;
    }

    /**
     * The location of the schema file.
     */
    public void setSchemaFile(String path) {
        _schemaFile = path;
    }

    /**
     * Methods that need a checked configuration call this first; it fails until validate() has
     * succeeded.
     */
    protected void checkValidated() {
        if (!_validated)
            throw new MigrationException(_loc.get("cfg-not-valid"));
    }

    /**
     * Validate the configuration information.
     */
    public void validate() {
        // Validation may run only once; a second call throws instead of logging again.
        if (_validated)
            throw new MigrationException(_loc.get("validated"));

        _log.info(_loc.get("cfg-valid"));

        // verify base dir
        if (_dir == null)
            throw new MigrationException(_loc.get("cfg-no-base"));
        _log.info(_loc.get("cfg-base", _dir.getAbsolutePath()));

        // log the current config
        _log.info(_loc.get("cfg-src", _writeSrc + ""));
        _log.info(_loc.get("cfg-ids", _writeId + ""));
        _log.info(_loc.get("cfg-metas", _writeMeta + ""));
        _log.info(_loc.get("cfg-mappings", _writeMapping + ""));

        // Set last, so a failed base directory check leaves the config unvalidated.
        _validated = true;
    }
}
