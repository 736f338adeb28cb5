/*
 * Defines the old-format configuration contract. Its whole state is exposed as Value objects and
 * round-trips through Properties. It can be loaded from a named resource, a stream or a file,
 * frozen and checked for freezing, and cloned. The remaining accessors are bean properties for
 * persistent types, connection settings, two connection factories and pool sizes. Most of them are
 * string-typed, while the factories also have object forms and the pool settings are ints.
 */
package kodo.jdbc.migration.kodo2.conf;

import java.beans.BeanInfo;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.Properties;

/**
 * The old-format configuration: a bean whose state is a set of
 * {@link Value}s, read from and written to properties.
 */
public interface Configuration
    extends BeanInfo, Serializable
{
    public Value[] getValues ();

    public Properties toProperties ();

    public void fromProperties (Properties props);

    public void setProperties (String resource)
        throws IOException;

    public void setPropertiesInputStream (InputStream in)
        throws IOException;

    public void setPropertiesFile (File file)
        throws IOException;

    public void freeze ();

    public boolean isFrozen ();

    public Configuration configurationClone ();

    public String[] getPersistentTypeNames ();

    /**
     * Persistent types are available both as one string and as an array of names.
     */
    public String getPersistentTypes ();

    public void setPersistentTypes (String types);

    public String getConnectionUserName ();

    public void setConnectionUserName (String user);

    public String getConnectionPassword ();

    public void setConnectionPassword (String password);

    public String getConnectionURL ();

    public void setConnectionURL (String url);

    public String getConnectionDriverName ();

    public void setConnectionDriverName (String driver);

    public String getConnectionProperties ();

    public void setConnectionProperties (String props);

    public Properties getConnectionPropertiesProps ();

    public String getConnectionFactoryName ();

    public void setConnectionFactoryName (String name);

    /**
     * Each connection factory can be set by name or as an object; the second factory also takes
     * its own properties string.
     */
    public Object getConnectionFactory ();

    public void setConnectionFactory (Object factory);

    public String getConnectionFactory2Name ();

    public void setConnectionFactory2Name (String name);

    public Object getConnectionFactory2 ();

    public void setConnectionFactory2 (Object factory);

    public String getConnectionFactory2Properties ();

    public void setConnectionFactory2Properties (String props);

    public int getMaxPool ();

    public void setMaxPool (int max);

    public int getMinPool ();

    public void setMinPool (int min);

    public int getMsWait ();

    public void setMsWait (int ms);
}
