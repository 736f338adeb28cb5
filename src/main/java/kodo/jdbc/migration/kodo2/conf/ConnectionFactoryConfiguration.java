/*
 * Declares a getter and setter pair for each setting of one connection factory: the credentials,
 * the URL, the driver class name, a factory name, a property string, pool bounds, a wait, two
 * timeouts and a statement cache size. It holds declarations only, so the behavior comes from
 * whatever class implements it.
 */
package kodo.jdbc.migration.kodo2.conf;

import java.util.Properties;

/**
 * The settings of one connection factory (the first or the second).
 */
public interface ConnectionFactoryConfiguration
{
    public String getConnectionUserName ();

    public void setConnectionUserName (String user);

    public String getConnectionPassword ();

    public void setConnectionPassword (String password);

    public String getConnectionURL ();

    public void setConnectionURL (String url);

    public String getConnectionDriverName ();

    public void setConnectionDriverName (String driver);

    public String getConnectionFactoryName ();

    public void setConnectionFactoryName (String name);

    /**
     * The raw property string; getConnectionPropertiesProps gives the same settings parsed.
     */
    public String getConnectionProperties ();

    public void setConnectionProperties (String props);

    /**
     * The connection properties parsed, or null when none are set.
     */
    public Properties getConnectionPropertiesProps ();

    public int getMaxPool ();

    public void setMaxPool (int max);

    public int getMinPool ();

    public void setMinPool (int min);

    public int getMsWait ();

    public void setMsWait (int ms);

    public int getStatementExecutionTimeout ();

    public void setStatementExecutionTimeout (int timeout);

    public int getConnectionTestTimeout ();

    public void setConnectionTestTimeout (int timeout);

    public int getStatementCacheMaxSize ();

    public void setStatementCacheMaxSize (int size);
}
