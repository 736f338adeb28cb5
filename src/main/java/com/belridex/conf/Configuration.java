package com.belridex.conf;

import com.belridex.util.Closeable;

import java.beans.PropertyDescriptor;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A set of named {@link Value}s that can be loaded from and written to
 * properties, frozen, and that hands out logs.
 */
public interface Configuration
    extends Closeable
{
    /**
     * The log for the given channel.
     */
    public Log getLog (String channel);

    /**
     * Use the given factory for the logs handed out from now on.
     */
    public void setLogFactory (LogFactory factory);

    /**
     * Whether logs are kept per channel once made; off for configurations
     * whose log sinks may come and go, as in editors.
     */
    public void setCaching (boolean caching);

    /**
     * Every value with a string form, keyed by its property.
     */
    public Properties toProperties ();

    /**
     * Set the values whose keys are in <code>props</code>; others keep
     * their current setting.
     */
    public void fromProperties (Properties props);

    /**
     * All values, in the order they were added.
     */
    public Value[] getValues ();

    /**
     * The value with the given property key, or null.
     */
    public Value getValue (String property);

    /**
     * One bean descriptor per value, parallel to {@link #getValues}.
     */
    public PropertyDescriptor[] getPropertyDescriptors ();

    /**
     * A frozen configuration refuses changes.
     */
    public void setFrozen (boolean frozen);
}
