// Stand-in for the JDO 1.0.1 API (javax.jdo), which no served jar carries.
package javax.jdo;

import java.util.Collection;
import java.util.Properties;

/**
 * Makes persistence managers and holds the default settings they start with.
 */
public interface PersistenceManagerFactory
{
    /** Close this factory and the managers it made. */
    public void close ();

    /** A manager with the factory's connection settings, or with the given user. */
    public PersistenceManager getPersistenceManager ();

    public PersistenceManager getPersistenceManager (String userName,
        String password);

    public void setConnectionUserName (String userName);

    public String getConnectionUserName ();

    public void setConnectionPassword (String password);

    public void setConnectionURL (String url);

    public String getConnectionURL ();

    public void setConnectionDriverName (String driverName);

    public String getConnectionDriverName ();

    public void setConnectionFactoryName (String connectionFactoryName);

    public String getConnectionFactoryName ();

    public void setConnectionFactory (Object connectionFactory);

    public Object getConnectionFactory ();

    public void setConnectionFactory2Name (String connectionFactoryName);

    public String getConnectionFactory2Name ();

    public void setConnectionFactory2 (Object connectionFactory);

    public Object getConnectionFactory2 ();

    public void setMultithreaded (boolean flag);

    public boolean getMultithreaded ();

    public void setOptimistic (boolean flag);

    public boolean getOptimistic ();

    public void setRetainValues (boolean flag);

    public boolean getRetainValues ();

    public void setRestoreValues (boolean flag);

    public boolean getRestoreValues ();

    public void setNontransactionalRead (boolean flag);

    public boolean getNontransactionalRead ();

    public void setNontransactionalWrite (boolean flag);

    public boolean getNontransactionalWrite ();

    public void setIgnoreCache (boolean flag);

    public boolean getIgnoreCache ();

    /** Vendor name, version number and the like. */
    public Properties getProperties ();

    /** The names of the optional features this implementation supports. */
    public Collection supportedOptions ();
}
