/*
 * Declares the settings of the relational store on top of the general configuration, in groups
 * with a shared pattern. Most settings come as a string form for configuration files and a typed
 * form (an int, a boolean, an array or a plugin object), each with its own getter. The plain
 * getter returns the string and a ...Constant, ...List or ...Instance getter returns the typed
 * value. Callers that need a plugin or numeric value use the typed getter; tools that show or save
 * settings use the string one.
 */
package kodo.jdbc.conf;

import com.belridex.jdbc.ConnectionDecorator;
import com.belridex.jdbc.JDBCListener;

import javax.sql.DataSource;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.runtime.UpdateManager;
import kodo.jdbc.schema.SchemaFactory;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.sql.DBDictionary;
import kodo.runtime.KodoPersistenceManager;

/**
 * The settings of the relational store: schemas, JDBC constants, the
 * connection wrappers and the mapping plugins.
 *
 * @see JDBCConfigurationImpl
 */
public interface JDBCConfiguration
    extends JDOConfiguration
{
    /**
     * The schema names come as one string or as an array; getSchemasList returns the array form.
     */
    public void setSchemas (String schemas);
    public String getSchemas ();
    public void setSchemas (String[] schemas);
    public String[] getSchemasList ();

    /**
     * This group and the next three follow one pattern: the int overload takes the numeric
     * constant directly, and the ...Constant getter returns the numeric form however the value was
     * set.
     */
    public void setTransactionIsolation (String transactionIsolation);
    public String getTransactionIsolation ();
    public void setTransactionIsolation (int transactionIsolation);
    public int getTransactionIsolationConstant ();

    public void setResultSetType (String resultSetType);
    public String getResultSetType ();
    public void setResultSetType (int resultSetType);
    public int getResultSetTypeConstant ();

    public void setFetchDirection (String fetchDirection);
    public String getFetchDirection ();
    public void setFetchDirection (int fetchDirection);
    public int getFetchDirectionConstant ();

    public void setLRSSize (String lrsSize);
    public String getLRSSize ();
    public void setLRSSize (int lrsSize);
    public int getLRSSizeConstant ();

    /**
     * The boolean and Boolean overloads set the same flag, and the getter returns a primitive
     * whatever was passed.
     */
    public void setForeignKeyConstraints (boolean foreignKeyConstraints);
    public void setForeignKeyConstraints (Boolean foreignKeyConstraints);
    public boolean getForeignKeyConstraints ();

    public void setAutoIncrementConstraints (boolean autoIncrementConstraints);
    public void setAutoIncrementConstraints (Boolean autoIncrementConstraints);
    public boolean getAutoIncrementConstraints ();

    /**
     * The mode string and the enlisted flag are separate properties, each with its own getter and
     * setter.
     */
    public String getDataSourceMode ();
    public void setDataSourceMode (String mode);
    public boolean isDataSourceModeEnlisted ();
    public void setDataSourceModeEnlisted (boolean enlisted);

    /**
     * Listeners and decorators take a string for configuration files or ready instances; the
     * ...Instances getters return the arrays of objects.
     */
    public void setJDBCListeners (String jdbcListeners);
    public String getJDBCListeners ();
    public void setJDBCListeners (JDBCListener[] listeners);
    public JDBCListener[] getJDBCListenerInstances ();

    public void setConnectionDecorators (String connectionDecorators);
    public String getConnectionDecorators ();
    public void setConnectionDecorators (ConnectionDecorator[] decorators);
    public ConnectionDecorator[] getConnectionDecoratorInstances ();

    /**
     * The dictionary, factories and update manager follow one pattern: a string setting, or a
     * ready object passed to the typed setter, with the object read back through the ...Instance
     * getter.
     */
    public void setDBDictionary (String dbdictionary);
    public String getDBDictionary ();
    public void setDBDictionary (DBDictionary dbdictionary);
    public DBDictionary getDBDictionaryInstance ();

    public void setSequenceFactory (String sequenceFactory);
    public String getSequenceFactory ();
    public void setSequenceFactory (SequenceFactory sequenceFactory);
    public SequenceFactory getSequenceFactoryInstance ();

    public void setUpdateManager (String updateManager);
    public String getUpdateManager ();
    public void setUpdateManager (UpdateManager updateManager);
    public UpdateManager getUpdateManagerInstance ();

    public void setMappingFactory (String mappingFactory);
    public String getMappingFactory ();
    public void setMappingFactory (MappingFactory mappingFactory);
    public MappingFactory getMappingFactoryInstance ();

    public void setSchemaFactory (String schemaFactory);
    public String getSchemaFactory ();
    public void setSchemaFactory (SchemaFactory schemaFactory);
    public SchemaFactory getSchemaFactoryInstance ();

    /**
     * These three mapping defaults exist only as strings, with no typed form.
     */
    public void setVersionIndicator (String versionIndicator);
    public String getVersionIndicator ();
    public void setClassIndicator (String classIndicator);
    public String getClassIndicator ();
    public void setSubclassMapping (String subclassMapping);
    public String getSubclassMapping ();

    /**
     * The repository of class mappings that goes with these settings.
     */
    public MappingRepository getMappingRepository ();

    /**
     * The main data source; a null manager means the configured
     * credentials.
     */
    public DataSource getDataSource (KodoPersistenceManager pm);

    /**
     * The data source for work outside the transaction, or the main one
     * when none is configured.
     */
    public DataSource getDataSource2 (KodoPersistenceManager pm);
}
