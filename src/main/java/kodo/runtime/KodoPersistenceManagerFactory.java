/*
 * Extends the standard JDO factory with a closeable contract, and adds accessors that return the
 * extended configuration and persistence-manager types.
 */
package kodo.runtime;

import com.belridex.util.Closeable;

import javax.jdo.PersistenceManagerFactory;

import kodo.conf.JDOConfiguration;

/**
 * Internal extension of PersistenceManagerFactory interface that exposes
 * Kodo methods.
 *
 */
public interface KodoPersistenceManagerFactory
    extends PersistenceManagerFactory, Closeable
{
    public JDOConfiguration getConfiguration ( );

    public KodoPersistenceManager getPersistenceManager
         (boolean _transactionalObjects, int conc);

    /**
     * Takes the same transactional-objects flag and conc value as the two-argument overload, plus
     * a user name and credentials.
     */
    public KodoPersistenceManager getPersistenceManager (String userName,
        String credentials, boolean _transactionalObjects, int conc);
}
