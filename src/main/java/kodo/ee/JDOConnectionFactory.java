package kodo.ee;

import javax.jdo.PersistenceManagerFactory;
import javax.resource.Referenceable;
import javax.resource.cci.ConnectionFactory;

import kodo.conf.JDOConfiguration;

/**
 * Interface providing method-based configuration for the server-managed
 * PersistenceManager and the PersistenceManagerFactory interface.
 */
public interface JDOConnectionFactory extends JDOConfiguration,
    ConnectionFactory, Referenceable, PersistenceManagerFactory {
}
