package kodo.ee;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;

import javax.ejb.EntityContext;
import javax.ejb.ObjectNotFoundException;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.transaction.TransactionManager;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.flatfile.FlatFileConfigurationImpl;
import kodo.flatfile.FlatFilePersistenceManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Job 4: persistence managers join the JTA transactions of a served
 * transaction manager found through JNDI, with the automatic and the
 * invocation managed runtimes; and an entity bean driven as its container
 * would drive it.
 */
public class ManagedTransactionTest
{
    private ClassLoader _ctx;
    private String _naming;
    private TransactionManager _tm;
    private Class _company;

    @Before
    public void setUp ()
        throws Exception
    {
        _ctx = Thread.currentThread ().getContextClassLoader ();
        Thread.currentThread ().setContextClassLoader (TestModel.loader ());
        _company = TestModel.type ("Company");
        String store = TestModel.tempDir ("jta").getPath ();
        System.setProperty ("ObjectStoreEnvironmentBean.objectStoreDir",
            store);
        System.setProperty ("com.arjuna.ats.arjuna.objectstore.objectStoreDir",
            store);
        _naming = System.setProperty (Context.INITIAL_CONTEXT_FACTORY,
            "appserver.naming.InMemoryContextFactory");
        _tm = com.arjuna.ats.jta.TransactionManager.transactionManager ();
        new InitialContext ().rebind ("java:/TransactionManager", _tm);
    }

    @After
    public void tearDown ()
        throws Exception
    {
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
        commitAndRollback (factory ("invocation(TransactionManagerMethod="
            + "com.arjuna.ats.jta.TransactionManager.transactionManager)"));
    }

    @Test
    public void testEntityBean ()
        throws Exception
    {
        PersistenceManagerFactory pmf = factory ("auto");
        new InitialContext ().rebind ("java:/PersistenceManagerFactory", pmf);
        try
        {
            // create
            CompanyBean bean = new CompanyBean ();
            _tm.begin ();
            bean.setEntityContext (context (null));
            Object pk = bean.ejbCreate ();
            bean.ejbPostCreate ();
            _tm.commit ();

            // load and store a change in a later transaction
            CompanyBean loaded = new CompanyBean ();
            _tm.begin ();
            loaded.setEntityContext (context (pk));
            loaded.ejbActivate ();
            loaded.ejbLoad ();
            loaded.setName ("Acme");
            loaded.ejbStore ();
            _tm.commit ();

            // find by key and by query
            CompanyBean home = new CompanyBean ();
            home.setEntityContext (context (null));
            assertEquals (pk, home.ejbFindByPrimaryKey (pk));
            Collection found = home.ejbFindByQuery ("name == \"Acme\"");
            assertEquals (1, found.size ());
            assertEquals (pk, found.iterator ().next ());

            // remove
            _tm.begin ();
            loaded.ejbRemove ();
            _tm.commit ();
            loaded.unsetEntityContext ();
            try
            {
                home.ejbFindByPrimaryKey (pk);
                fail ("removed bean still found");
            }
            catch (ObjectNotFoundException onfe)
            {
            }
            home.unsetEntityContext ();
        }
        finally
        {
            end ();
            new InitialContext ().unbind ("java:/PersistenceManagerFactory");
            pmf.close ();
        }
    }

    /**
     * A managed persistence manager commits and rolls back with the JTA
     * transaction it joins.
     */
    private void commitAndRollback (PersistenceManagerFactory pmf)
        throws Exception
    {
        try
        {
            _tm.begin ();
            PersistenceManager pm = pmf.getPersistenceManager ();
            assertTrue (pm.currentTransaction ().isActive ());
            assertSame (pm, pmf.getPersistenceManager ());
            Object kept = newCompany ("Kept");
            pm.makePersistent (kept);
            Object keptId = pm.getObjectId (kept);
            pm.close ();
            _tm.commit ();

            _tm.begin ();
            pm = pmf.getPersistenceManager ();
            Object dropped = newCompany ("Dropped");
            pm.makePersistent (dropped);
            Object droppedId = pm.getObjectId (dropped);
            pm.close ();
            _tm.rollback ();

            pm = pmf.getPersistenceManager ();
            assertEquals ("Kept", call (pm.getObjectById (keptId, true),
                "getName", null));
            try
            {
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
        if (_tm.getTransaction () != null)
            _tm.rollback ();
    }

    private PersistenceManagerFactory factory (String runtime)
        throws Exception
    {
        FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
        TestLicense.grant (conf);
        conf.setConnectionURL (TestModel.tempDir ("managed").getPath ());
        conf.setTransactionMode ("managed");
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
        if (arg == null)
            return _company.getMethod (method, new Class[0]).invoke (obj,
                new Object[0]);
        return _company.getMethod (method, new Class[]{ String.class }).
            invoke (obj, new Object[]{ arg });
    }

    /**
     * The container's context of an entity with the given key.
     */
    private static EntityContext context (final Object pk)
    {
        return (EntityContext) Proxy.newProxyInstance
            (EntityContext.class.getClassLoader (),
            new Class[]{ EntityContext.class }, new InvocationHandler ()
            {
                public Object invoke (Object proxy, Method m, Object[] args)
                {
                    if (m.getName ().equals ("getPrimaryKey"))
                        return pk;
                    if (m.getName ().equals ("toString"))
                        return "EntityContext[" + pk + "]";
                    throw new UnsupportedOperationException (m.getName ());
                }
            });
    }
}
