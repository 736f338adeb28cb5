/*
 * Checks that persistence managers from a flat-file factory in managed mode join the JTA
 * transactions of a transaction manager bound in JNDI, and that the EJB example runs against a
 * flat-file store. setUp points the transaction manager's object store at a temporary directory,
 * swaps the initial context factory and the context class loader, and binds the manager under
 * java:/TransactionManager. tearDown restores each of these. Both runtime tests share
 * commitAndRollback, which commits one object, rolls back another and then checks which one a
 * later manager can load. The entity bean test runs the example and then reads its store back with
 * a plain factory.
 */
package kodo.ee;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Collection;
import java.util.Properties;

import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import examples.ejb.EjbExample;
import examples.ejb.PMFResource;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.flatfile.FlatFileConfigurationImpl;
import kodo.flatfile.FlatFilePersistenceManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Persistence managers join the JTA transactions of a served
 * transaction manager found through JNDI, with the automatic and the
 * invocation managed runtimes; and the entity bean example in the embedded
 * EJB container.
 */
public class ManagedTransactionTest
{
    /**
     * Context class loader of the thread before setUp, put back last in tearDown.
     */
    private ClassLoader _ctx;
    /**
     * Prior value of the initial context factory property; null means it was unset, and tearDown
     * then clears it again.
     */
    private String _naming;
    /**
     * URL package prefixes as they were before the test, so tearDown can restore or clear them.
     */
    private String _pkgs;
    /**
     * Transaction manager bound in JNDI; commitAndRollback begins, commits and rolls back through
     * it directly.
     */
    private TransactionManager _tm;
    /**
     * Enhanced Company class from the model loader, so it is used only through reflection.
     */
    private Class _company;

    @Before
    public void setUp ()
        throws Exception
    {
        _ctx = Thread.currentThread ().getContextClassLoader ();
        // The enhanced model loader stays the context class loader for the whole test.
        Thread.currentThread ().setContextClassLoader (TestModel.loader ());
        _company = TestModel.type ("Company");
        // Both property names get the same temporary directory, so the transaction manager's store
        // lands there whichever name is read.
        String store = TestModel.tempDir ("jta").getPath ();
        System.setProperty ("ObjectStoreEnvironmentBean.objectStoreDir",
            store);
        System.setProperty ("com.arjuna.ats.arjuna.objectstore.objectStoreDir",
            store);
        _pkgs = System.getProperty (Context.URL_PKG_PREFIXES);
        // setProperty returns the previous value, which is kept for tearDown.
        _naming = System.setProperty (Context.INITIAL_CONTEXT_FACTORY,
            "appserver.naming.InMemoryContextFactory");
        // Comes after the store properties, so they are already set when the manager is first
        // obtained.
        _tm = com.arjuna.ats.jta.TransactionManager.transactionManager ();
        // rebind replaces any binding already under the name instead of failing on it.
        new InitialContext ().rebind ("java:/TransactionManager", _tm);
    }

    @After
    public void tearDown ()
        throws Exception
    {
        // the EJB container leaves its java: naming behind
        if (_pkgs == null)
            System.clearProperty (Context.URL_PKG_PREFIXES);
        else
            System.setProperty (Context.URL_PKG_PREFIXES, _pkgs);
        // Unbinds while the test context factory is still set; restoring the property first would
        // open a different context.
        new InitialContext ().unbind ("java:/TransactionManager");
        if (_naming == null)
            System.clearProperty (Context.INITIAL_CONTEXT_FACTORY);
        else
            System.setProperty (Context.INITIAL_CONTEXT_FACTORY, _naming);
        Thread.currentThread ().setContextClassLoader (_ctx);
    }

    @Test
    public void testAutomaticRuntime ()
        throws Exception
    {
        commitAndRollback (factory ("auto"));
    }

    @Test
    public void testInvocationRuntime ()
        throws Exception
    {
        // The invocation runtime is given the same static method that setUp calls to get the
        // transaction manager.
        commitAndRollback (factory ("invocation(TransactionManagerMethod="
            + "com.arjuna.ats.jta.TransactionManager.transactionManager)"));
    }

    @Test
    public void testEntityBeanInContainer ()
        throws Exception
    {
        File dir = TestModel.tempDir ("ejb");
        Properties props = EjbExample.properties (dir);
        // The example's jdoPMF names PMFResource; putting this class's name there makes the
        // container's factory come from create below, which grants the test licence.
        props.setProperty ("jdoPMF", props.getProperty ("jdoPMF").replace
            (PMFResource.class.getName (), getClass ().getName ()));
        // Compiles and enhances the example's model package, cached per package by TestModel.
        ClassLoader model = TestModel.loader (EjbExample.MODEL,
            EjbExample.CLASSES);
        // Autoflush makes every printed line reach the buffer before it is read.
        ByteArrayOutputStream out = new ByteArrayOutputStream ();
        EjbExample.run (model, props, new PrintStream (out, true));
        String seen = out.toString ();
        // Each assertion passes the whole output as its message, so a failure shows what the
        // example printed.
        assertTrue (seen, seen.contains ("found by key: bolts 10, nuts 20"));
        assertTrue (seen, seen.contains
            ("committed: bolts 11, rolled back: nuts 20"));
        assertTrue (seen, seen.contains ("count > 15: nuts\n"));
        assertTrue (seen, seen.contains
            ("removed bolts: javax.ejb.ObjectNotFoundException"));

        // a plain factory reads back the one item left
        FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
        TestLicense.grant (conf);
        // Same directory the example wrote to, so this factory sees the container's data.
        conf.setConnectionURL (dir.getPath ());
        PersistenceManagerFactory pmf = FlatFilePersistenceManagerFactory.
            getPersistenceManagerFactory (conf);
        PersistenceManager pm = pmf.getPersistenceManager ();
        // Loaded through the model loader, so the query runs on the enhanced class the store
        // holds.
        Class item = Class.forName (EjbExample.CLASSES[0], true, model);
        Collection items = (Collection) pm.newQuery (item).execute ();
        // Only nuts is left, since the example removed bolts.
        assertEquals (1, items.size ());
        assertEquals ("nuts", item.getMethod ("getName").invoke
            (items.iterator ().next ()));
        pm.close ();
        pmf.close ();
    }

    /**
     * The container's resource jdoPMF in the example, with the test's
     * licence double.
     */
    public static PersistenceManagerFactory create (String dir)
    {
        FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
        TestLicense.grant (conf);
        // The store settings come from the example's resource and are applied after the licence
        // grant.
        conf.fromProperties (PMFResource.properties (dir));
        return FlatFilePersistenceManagerFactory.getPersistenceManagerFactory
            (conf);
    }

    /**
     * A managed persistence manager commits and rolls back with the JTA
     * transaction it joins.
     */
    private void commitAndRollback (PersistenceManagerFactory pmf)
        throws Exception
    {
        // The finally block ends any transaction left open and closes the factory, even when an
        // assertion fails partway through.
        try
        {
            _tm.begin ();
            PersistenceManager pm = pmf.getPersistenceManager ();
            // A manager obtained inside a JTA transaction already has an active transaction, with
            // no explicit begin.
            assertTrue (pm.currentTransaction ().isActive ());
            // A second request in the same JTA transaction returns the same manager.
            assertSame (pm, pmf.getPersistenceManager ());
            Object kept = newCompany ("Kept");
            pm.makePersistent (kept);
            Object keptId = pm.getObjectId (kept);
            // The manager is closed before commit; the JTA commit is what stores Kept.
            pm.close ();
            _tm.commit ();

            _tm.begin ();
            pm = pmf.getPersistenceManager ();
            Object dropped = newCompany ("Dropped");
            pm.makePersistent (dropped);
            Object droppedId = pm.getObjectId (dropped);
            pm.close ();
            // Rolling back the JTA transaction must discard Dropped.
            _tm.rollback ();

            // Obtained outside any JTA transaction and used only for reads.
            pm = pmf.getPersistenceManager ();
            assertEquals ("Kept", call (pm.getObjectById (keptId, true),
                "getName", null));
            try
            {
                // Validating lookup of the rolled-back id must throw JDOObjectNotFoundException.
                pm.getObjectById (droppedId, true);
                fail ("rolled back object found");
            }
            catch (JDOObjectNotFoundException onfe)
            {
            }
            pm.close ();
        }
        finally
        {
            end ();
            pmf.close ();
        }
    }

    /**
     * Roll back a transaction a failure left open.
     */
    private void end ()
        throws Exception
    {
        // getTransaction is null when no transaction is bound to this thread, so rollback runs
        // only when one is open.
        if (_tm.getTransaction () != null)
            _tm.rollback ();
    }

    private PersistenceManagerFactory factory (String runtime)
        throws Exception
    {
        FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
        TestLicense.grant (conf);
        // A fresh directory for each factory, so each runtime test starts on an empty store.
        conf.setConnectionURL (TestModel.tempDir ("managed").getPath ());
        conf.setTransactionMode ("managed");
        // Managed mode makes managers join the JTA transaction; the runtime string chooses how the
        // manager is found.
        conf.setManagedRuntime (runtime);
        return FlatFilePersistenceManagerFactory.getPersistenceManagerFactory
            (conf);
    }

    private Object newCompany (String name)
        throws Exception
    {
        return _company.getConstructor (new Class[]{ String.class }).
            newInstance (new Object[]{ name });
    }

    private Object call (Object obj, String method, String arg)
        throws Exception
    {
        // With a null arg the method is looked up with no parameters; otherwise it takes one
        // String.
        if (arg == null)
            return _company.getMethod (method, new Class[0]).invoke (obj,
                new Object[0]);
        return _company.getMethod (method, new Class[]{ String.class }).
            invoke (obj, new Object[]{ arg });
    }
}
