package kodo.ee;

import javax.resource.spi.ManagedConnectionFactory;

import kodo.conf.JDOConfiguration;

/**
 * Interface providing method-based configuration for the server-managed
 * PersistenceManager and the ManagedConnectionFactory interface.
 */
public interface JDOManagedConnectionFactory extends JDOConfiguration,
    ManagedConnectionFactory {
}
