/*
 * Creates and pools persistence manager factories for the flat-file backend, keyed by
 * configuration properties so that equal configurations share one instance. setup creates a single
 * Store that newStoreManager hands to every store manager. The file handler is created lazily from
 * the configuration on first request and given a back reference to this factory. Optimistic
 * transactions are removed from the supported options.
 */
package kodo.flatfile;

import java.util.Collection;
import java.util.Properties;

import javax.jdo.PersistenceManagerFactory;

import kodo.meta.ClassMetaData;
import kodo.runtime.PersistenceManagerFactoryImpl;
import kodo.runtime.StoreManager;

/**
 *  Base flat-file PersistenceManagerFactory.
 *
 */
public class FlatFilePersistenceManagerFactory
    extends PersistenceManagerFactoryImpl
{
    private Store _store;
    private FileHandler _handler;

    public static PersistenceManagerFactory getPersistenceManagerFactory(
        Properties properties)
    {
        // Factories are pooled by their full configuration properties, so properties that
        // configure alike return the same shared instance.
        FlatFileConfiguration conf = new FlatFileConfigurationImpl();
        conf.fromProperties(properties);
        return getPersistenceManagerFactory(conf);
    }

    public static FlatFilePersistenceManagerFactory getPersistenceManagerFactory()
    {
        return getPersistenceManagerFactory(new FlatFileConfigurationImpl());
    }

    /**
     * Synchronized so that two threads with equal configurations cannot both miss the pool and
     * create separate factories.
     */
    public synchronized static FlatFilePersistenceManagerFactory getPersistenceManagerFactory(
        FlatFileConfiguration conf)
    {
        FlatFilePersistenceManagerFactory factory =
            (FlatFilePersistenceManagerFactory) getPooledFactory(conf.toProperties());
        if (factory != null)
            return factory;

        factory = new FlatFilePersistenceManagerFactory(conf);
        factory.pool();
        return factory;
    }

    public FlatFilePersistenceManagerFactory()
    {
        this(new FlatFileConfigurationImpl());
    }

    public FlatFilePersistenceManagerFactory(FlatFileConfiguration conf)
    {
        super(conf);
    }

    /**
     * Lazily creates one handler, ignoring the meta argument. setPersistenceManagerFactory is
     * called right after creation, as the FileHandler contract requires.
     */
    protected synchronized FileHandler getFileHandler(ClassMetaData meta)
    {
        if (_handler == null) {
            FlatFileConfiguration conf = (FlatFileConfiguration)
                getConfiguration();
            _handler = conf.newFileHandlerInstance();
            _handler.setPersistenceManagerFactory(this);
        }
        return _handler;
    }

    public Properties getProperties()
    {
        Properties props = super.getProperties();
        props.setProperty("Platform", "Flat File");
        return props;
    }

    protected StoreManager newStoreManager()
    {
        return new FlatFileStoreManager(_store);
    }

    /**
     * _store exists only after setup runs, and newStoreManager passes it on, so store managers
     * depend on setup having been called.
     */
    protected void setup()
    {
        super.setup();
        _store = new Store(this);
    }

    /**
     * Matches FlatFileStoreManager.beginOptimistic, which throws.
     */
    protected void removeUnsupportedOptions(Collection options)
    {
        // optimistic transactions are not supported
        options.remove("javax.jdo.option.Optimistic");
    }
}
