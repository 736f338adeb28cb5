package kodo.jdbc.migration.toplink;

import java.io.File;

import org.apache.commons.logging.Log;

import serp.util.Localizer;

/**
 * Used as configuration for TopLink migration.
 *
 */
public class TopLinkConfig
    extends Config
{
    /**
     * Localizer used to get translatable Strings
     */
    private static Localizer _loc = Localizer.forPackage
        (TopLinkConfig.class);
    
    /**
     * The location of the TopLink installation
     */
    private File _tlDir = null;

    /**
     * Whether to use the current database schema instead of the
     * TopLink schema files.
     */
    private boolean _useDBSchema = false;
    
    /**
     * The TopLink Project to migrate.
     */
    private String _project = null;

    /**
     * The TopLink Database to use when trying to map Tables and Columns.
     */
    private String _database = null;
    
    /**
     * The project directory
     */
    private File _projectDir = null;
    
    
    /**
     * Construct a TopLinkConfig using default values
     * @param log the log to use in this configuration
     */
    public TopLinkConfig(Log log) {
        super(log);
        setWriteSrc(false);
        setWriteIds(true);
    }
    
    /**
     * Sets the directory where TopLink is installed
     * @param dir the location of TopLink
     */
    public void setTopLinkHome(String dir) {
        // Accepts only an existing directory; anything else throws IllegalArgumentException
        // carrying the path.
        File f = new File(dir);
            
        if (f.exists() && f.isDirectory()) {
            _tlDir = f;
        } else {
            throw new IllegalArgumentException(dir);
        }
    }
    
    /**
     * Sets the project name for TopLink
     * @param project the project directory
     */
    public void setProject(String project) {
        _project = project;
    }
    
    /**
     * Retrieves the project name for TopLink
     * @return the TopLink project name
     */
    public String getProject() {
        return _project;
    }

    /**
     * Retrieves the home directory of the TopLink installation
     * @return the Home directory of TopLink
     */
    public File getTopLinkHome() {
        return _tlDir;
    }
    
    /**
     * Retrieves the current project directory of this migration.
     */
    public File getProjectDir() {
        checkValidated();
            
        if (_projectDir == null) {
            // Resolved once as <TopLink home>/<project> and cached. The existence check runs only
            // on that first resolution.
            _projectDir = new File(getTopLinkHome(), getProject());
                
            if (!_projectDir.exists() || !_projectDir.isDirectory()) {
                throw new MigrationException(_loc.get("cfg-project", _projectDir));
            }
        }
            
        return _projectDir;
    }

    /**
     * Determines the need to allow a TopLink to KodoJDBC conversion to 
     * use the TopLink Schema file as basis... or the  
     * current user database.
     *
     * @param val true to use the DB
     */
    public void setUseDBSchema(boolean val) {
        _useDBSchema = val;
    }
    
    /**
     * Determines the schema this object should use.
     */
    public boolean useDBSchema() {
        return _useDBSchema;
    }

    /**
     * Sets the database which should be used. Note that this 
     * has no affect if the {@link #useDBSchema} flag is used.
     */
    public void setDatabase(String name) {
        _database = name;
    }

    /**
     * Retrieve the database the TopLink project map is describing.
     */
    public String getDatabase() {
        return _database;
    }

    /**
     * Implementation of the method in Config
     */
    public void validate() {
        // Parent checks run first. After that, home and project are required whatever the schema
        // source.
        super.validate();
        
        if (_tlDir == null) {
            throw new MigrationException(_loc.get("cfg-no-tldir"));
        }
        if (_project == null) {
            throw new MigrationException(_loc.get("cfg-no-project"));
        }
        // A database name is required only when the TopLink schema files are used, and a blank
        // name counts as missing.
        if (!_useDBSchema && ((_database == null) || 
                              "".equals(_database.trim())))
        {
            throw new MigrationException(_loc.get("cfg-no-db"));
        }
    }
}
