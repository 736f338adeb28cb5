package examples.ejb;

import java.util.Properties;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

import kodo.flatfile.FlatFilePersistenceManagerFactory;

import org.apache.openejb.OpenEJB;

/**
 * The container's resource jdoPMF: a persistence manager factory over a
 * flat-file store whose persistence managers join the container's
 * transactions.
 */
public class PMFResource
{
    /**
     * The factory's properties over the store in <code>dir</code>.
     */
    public static Properties properties (String dir)
    {
        Properties props = new Properties ();
        props.setProperty ("javax.jdo.PersistenceManagerFactoryClass",
            FlatFilePersistenceManagerFactory.class.getName ());
        props.setProperty ("javax.jdo.option.ConnectionURL", dir);
        // Managed mode lets the persistence managers join the container's transactions rather than
        // run their own.
        props.setProperty ("kodo.TransactionMode", "managed");
        // The runtime reaches the transaction manager by invoking OpenEJB's static
        // getTransactionManager, named here by class and method.
        props.setProperty ("kodo.ManagedRuntime", "invocation("
            + "TransactionManagerMethod=" + OpenEJB.class.getName ()
            + ".getTransactionManager)");
        return props;
    }

    public static PersistenceManagerFactory create (String dir)
    {
        // Each call builds a new factory, whose class JDOHelper takes from the
        // PersistenceManagerFactoryClass property.
        return JDOHelper.getPersistenceManagerFactory (properties (dir));
    }
}
