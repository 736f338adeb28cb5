package kodo.jdbc.runtime;

import java.util.Properties;

import javax.jdo.PersistenceManagerFactory;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.runtime.StoreManager;

/**
 * Factory of persistence managers over a relational database.
 */
public class JDBCPersistenceManagerFactory
    extends PersistenceManagerFactoryImpl
{
    /**
     * The factory for the given properties, as JDOHelper asks for it.
     */
    public static PersistenceManagerFactory getPersistenceManagerFactory
        (Properties props)
    {
        JDBCConfiguration conf = new JDBCConfigurationImpl ();
        // The properties go through a configuration, so the pool lookup below compares the
        // configuration's own property form.
        conf.fromProperties (props);
        return getPersistenceManagerFactory (conf);
    }

    /**
     * The pooled factory of a like configuration, or a new pooled one.
     */
    public static synchronized JDBCPersistenceManagerFactory
        getPersistenceManagerFactory (JDBCConfiguration conf)
    {
        // Factories are pooled by their configuration's properties; like properties share one
        // factory. Synchronized, so two callers cannot both make and pool a factory here.
        JDBCPersistenceManagerFactory factory = (JDBCPersistenceManagerFactory)
            getPooledFactory (conf.toProperties ());
        if (factory != null)
            return factory;

        factory = new JDBCPersistenceManagerFactory (conf);
        // Pooled before returning, so later calls with a like configuration get this factory.
        factory.pool ();
        return factory;
    }

    public JDBCPersistenceManagerFactory ()
    {
        this (new JDBCConfigurationImpl ());
    }

    public JDBCPersistenceManagerFactory (JDBCConfiguration conf)
    {
        super (conf);
    }

    public Properties getProperties ()
    {
        Properties props = super.getProperties ();
        // setProperty replaces any Platform value the base class put in.
        props.setProperty ("Platform", "JDBC");
        return props;
    }

    /**
     * Make the dictionary from a connection, so that a setting the
     * database refuses fails here.
     */
    protected void setup ()
    {
        ((JDBCConfiguration) getConfiguration ()).getDBDictionaryInstance ();
    }

    protected StoreManager newStoreManager ()
    {
        return new JDBCStoreManager ();
    }
}
