/*
 * Exercises JDO lifecycle behaviour against a flat-file store, reaching the model classes only
 * through reflection on classes loaded by TestModel's loader. setUp installs that loader as the
 * thread's context loader and builds a licensed configuration on a temporary directory. It
 * registers the factory, fetches it through JDOHelper, and puts both sides of the company–employee
 * relation into the "graph" fetch group. Each test seeds data with persistCompany and then works
 * through fresh managers. The call and invoke helpers rethrow a model method's own exception, so
 * JDO exceptions can be caught by type; tearDown closes the factory and puts the original context
 * loader back.
 */
package kodo.flatfile;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import javax.jdo.JDOHelper;
import javax.jdo.JDOOptimisticVerificationException;
import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Transaction;
import javax.jdo.spi.PersistenceCapable;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.KodoPersistenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Lifecycle parts, over a flat-file store: rollback, nontransactional
 * reads, and detach and attach of a company and its employees.
 */
public class FlatFileStateTest
{
    /**
     * The context loader in place before setUp replaced it; tearDown restores it so later tests do
     * not inherit the model loader.
     */
    private ClassLoader _ctx;
    private PersistenceManagerFactory _pmf;
    /**
     * Model classes from TestModel's loader, so every construction and method call on them goes
     * through reflection.
     */
    private Class _company;
    private Class _person;

    @Before
    public void setUp ()
        throws Exception
    {
        ClassLoader loader = TestModel.loader ();
        _ctx = Thread.currentThread ().getContextClassLoader ();
        Thread.currentThread ().setContextClassLoader (loader);
        _company = TestModel.type ("Company");
        _person = TestModel.type ("Person");

        FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
        TestLicense.grant (conf);
        // The store's location is a fresh temporary directory, so each test starts from an empty
        // store.
        conf.setConnectionURL (TestModel.tempDir ("state").getPath ());
        conf.setPersistenceManagerFactoryClass
            (FlatFilePersistenceManagerFactory.class.getName ());
        // Called for its effect only; the factory actually used comes from JDOHelper on the same
        // properties, as TestDB.pmf does for JDBC.
        FlatFilePersistenceManagerFactory.getPersistenceManagerFactory (conf);
        _pmf = JDOHelper.getPersistenceManagerFactory (conf.toProperties ());

        // the detached graph: a company's employees and their employer
        JDOMetaDataRepository repos = conf.getMetaDataRepository ();
        // With employees and employer both in "graph", a detach that adds that group brings back
        // the company, its employees and each employee's employer.
        repos.getMetaData (_company, loader, true).getField ("employees").
            setFetchGroup ("graph");
        repos.getMetaData (_person, loader, true).getField ("employer").
            setFetchGroup ("graph");
    }

    @After
    public void tearDown ()
    {
        _pmf.close ();
        Thread.currentThread ().setContextClassLoader (_ctx);
    }

    @Test
    public void testRollbackRestores ()
        throws Exception
    {
        Object oid = persistCompany ("Acme", new String[]{ "Ann" });
        // Runs twice, with restore values off and then on. Either way the rollback returns the
        // persistent company to "Acme" and makes the new instance transient again. Its name comes
        // back to "New", its value at makePersistent, only when values are restored; otherwise it
        // keeps "Renamed".
        for (int restore = 0; restore < 2; restore++)
        {
            PersistenceManager pm = _pmf.getPersistenceManager ();
            Transaction tx = pm.currentTransaction ();
            tx.setRestoreValues (restore == 1);
            tx.begin ();
            Object company = pm.getObjectById (oid, true);
            call (company, "setName", "Changed");
            Object fresh = _company.getConstructor (new Class[]
                { String.class }).newInstance (new Object[]{ "New" });
            pm.makePersistent (fresh);
            call (fresh, "setName", "Renamed");
            tx.rollback ();

            assertEquals ("Acme", call (company, "getName"));
            assertFalse (((PersistenceCapable) fresh).jdoIsPersistent ());
            assertEquals ((restore == 1) ? "New" : "Renamed",
                call (fresh, "getName"));
            pm.close ();
        }
        // Neither rollback left the new company in the store, so the extent holds only the seeded
        // one.
        assertEquals (1, count (_company));
    }

    @Test
    public void testNontransactionalRead ()
        throws Exception
    {
        Object oid = persistCompany ("Acme", new String[]{ "Ann" });
        PersistenceManager pm = _pmf.getPersistenceManager ();
        Transaction tx = pm.currentTransaction ();
        tx.setNontransactionalRead (true);
        // Passing false skips checking the store; the getName load then succeeds outside a
        // transaction and leaves the instance persistent but not transactional.
        Object company = pm.getObjectById (oid, false);
        assertEquals ("Acme", call (company, "getName"));
        assertTrue (((PersistenceCapable) company).jdoIsPersistent ());
        assertFalse (((PersistenceCapable) company).jdoIsTransactional ());

        // a read that needs loading is refused once the option is off
        tx.setNontransactionalRead (false);
        // Evicting drops the loaded fields, so the next getName must go to the store, which is
        // refused now that nontransactional read is off.
        pm.evict (company);
        try
        {
            call (company, "getName");
            fail ();
        }
        catch (JDOUserException jue)
        {
        }

        // in a transaction the instance reads again, transactionally
        tx.begin ();
        // Inside a transaction the same instance loads again and becomes transactional.
        assertEquals ("Acme", call (company, "getName"));
        assertTrue (((PersistenceCapable) company).jdoIsTransactional ());
        tx.commit ();
        pm.close ();
    }

    @Test
    public void testDetachAttachGraph ()
        throws Exception
    {
        // Ann is seeded at age 30 and Bob at 31.
        Object oid = persistCompany ("Acme", new String[]{ "Ann", "Bob" });
        Object detached = detach (oid);
        assertNull (JDOHelper.getPersistenceManager (detached));
        Collection emps = (Collection) call (detached, "getEmployees");
        assertEquals (2, emps.size ());
        Object ann = null;
        for (Iterator itr = emps.iterator (); itr.hasNext ();)
        {
            Object emp = itr.next ();
            // Each detached employee's employer is the detached company instance itself, so the
            // back-reference keeps identity within the graph.
            assertSame (detached, call (emp, "getEmployer"));
            if ("Ann".equals (call (emp, "getName")))
                ann = emp;
        }

        // change the detached graph, then attach it in a new manager
        call (detached, "setName", "Acme 2");
        // Ann goes from 30 to 41 and Bob stays at 31, so after attach the ages sum to 41 + 31 =
        // 72.
        _person.getMethod ("setAge", new Class[]{ int.class }).invoke (ann,
            new Object[]{ new Integer (41) });
        PersistenceManager pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        // Attach returns a managed copy, not the detached object, under the same id; the commit
        // writes the detached changes to the store.
        Object attached = ((KodoPersistenceManager) pm).attach (detached);
        assertNotSame (detached, attached);
        assertEquals (oid, JDOHelper.getObjectId (attached));
        pm.currentTransaction ().commit ();
        pm.close ();

        pm = _pmf.getPersistenceManager ();
        Object company = pm.getObjectById (oid, true);
        assertEquals ("Acme 2", call (company, "getName"));
        int ages = 0;
        emps = (Collection) call (company, "getEmployees");
        for (Iterator itr = emps.iterator (); itr.hasNext ();)
            ages += ((Integer) call (itr.next (), "getAge")).intValue ();
        assertEquals (41 + 31, ages);
        pm.close ();
    }

    @Test
    public void testAttachDeletedFails ()
        throws Exception
    {
        Object oid = persistCompany ("Acme", new String[]{ "Ann", "Bob" });
        Object detached = detach (oid);

        // another manager deletes one employee
        PersistenceManager pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        Object company = pm.getObjectById (oid, true);
        // Takes whichever employee the iterator gives first and removes it from the collection
        // before deleting it, so the company no longer refers to the deleted employee.
        Object emp = ((Collection) call (company, "getEmployees")).iterator ().
            next ();
        ((Collection) call (company, "getEmployees")).remove (emp);
        pm.deletePersistent (emp);
        pm.currentTransaction ().commit ();
        pm.close ();

        pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        // The detached graph still holds the deleted employee, so attaching it fails verification;
        // exactly one nested optimistic failure is reported, matching the single deletion.
        try
        {
            ((KodoPersistenceManager) pm).attachAll (Collections.singleton
                (detached));
            fail ();
        }
        catch (JDOOptimisticVerificationException ove)
        {
            Throwable[] nested = ove.getNestedExceptions ();
            assertEquals (1, nested.length);
            assertTrue (nested[0] instanceof
                JDOOptimisticVerificationException);
        }
        // The failed attach leaves the transaction open, so it is rolled back before close.
        pm.currentTransaction ().rollback ();
        pm.close ();
    }

    /**
     * Persist a company with employees aged 30, 31, ...; return its id.
     */
    private Object persistCompany (String name, String[] emps)
        throws Exception
    {
        PersistenceManager pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        Object company = _company.getConstructor (new Class[]
            { String.class }).newInstance (new Object[]{ name });
        for (int i = 0; i < emps.length; i++)
        {
            // Employee i gets age 30 + i, so the first is 30, the second 31.
            Object emp = _person.getConstructor (new Class[]
                { String.class, int.class }).newInstance (new Object[]
                { emps[i], new Integer (30 + i) });
            // Both sides of the relation are set before makePersistent, so the company's
            // persistence reaches each employee by reachability.
            call (emp, "setEmployer", company);
            ((Collection) call (company, "getEmployees")).add (emp);
        }
        pm.makePersistent (company);
        pm.currentTransaction ().commit ();
        // The id is read after commit but while the manager is still open.
        Object oid = JDOHelper.getObjectId (company);
        pm.close ();
        return oid;
    }

    /**
     * Detach the company of the given id with its employees.
     */
    private Object detach (Object oid)
    {
        KodoPersistenceManager pm = (KodoPersistenceManager)
            _pmf.getPersistenceManager ();
        // The group is added before loading, so getObjectById and detach both include the relation
        // fields.
        pm.getFetchConfiguration ().addFetchGroup ("graph");
        pm.currentTransaction ().begin ();
        Object detached = pm.detach (pm.getObjectById (oid, true));
        pm.currentTransaction ().commit ();
        pm.close ();
        return detached;
    }

    private int count (Class type)
    {
        PersistenceManager pm = _pmf.getPersistenceManager ();
        int count = 0;
        // The extent includes subclasses; the update clause advances the iterator, so the body
        // only counts.
        for (Iterator itr = pm.getExtent (type, true).iterator ();
            itr.hasNext (); itr.next ())
            count++;
        pm.close ();
        return count;
    }

    /**
     * Call a public model method by name, unwrapping its exception.
     */
    private static Object call (Object o, String name)
        throws Exception
    {
        return invoke (o, name, new Class[0], new Object[0]);
    }

    private static Object call (Object o, String name, Object arg)
        throws Exception
    {
        // A String argument selects a String parameter; any other argument is matched against the
        // Company class from the object's own loader, so it fits only methods such as setEmployer.
        Class type = (arg instanceof String) ? String.class
            : o.getClass ().getClassLoader ().loadClass ("kodo.model.Company");
        return invoke (o, name, new Class[]{ type }, new Object[]{ arg });
    }

    private static Object invoke (Object o, String name, Class[] types,
        Object[] args)
        throws Exception
    {
        try
        {
            return o.getClass ().getMethod (name, types).invoke (o, args);
        }
        catch (InvocationTargetException ite)
        {
            throw (Exception) ite.getTargetException ();
        }
    }
}
