/*
 * Runs queries on a flat-file store, evaluated in memory. setUp swaps in the model class loader
 * and configures a flat-file factory. It persists two companies (Acme with Ann 30, Bob 40 and Cal
 * 50; Zed with Dan 25) and an unemployed person, Eve 60, then opens _pm with an active transaction
 * that every test queries through. tearDown rolls back that transaction, closes the manager and
 * factory, and restores the loader. The helpers build model objects by reflection and map results
 * to names, so each assertion checks both membership and order.
 */
package kodo.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import kodo.conf.TestLicense;
import kodo.enhance.TestModel;
import kodo.flatfile.FlatFileConfigurationImpl;
import kodo.flatfile.FlatFilePersistenceManagerFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Queries run in memory over a flat-file store.
 */
public class InMemoryQueryTest
{
    private ClassLoader _ctx;
    private PersistenceManagerFactory _pmf;
    private PersistenceManager _pm;

    /**
     * A result class filled through its public fields.
     */
    public static class NameAge
    {
        public String name;
        public int age;
    }

    @Before
    public void setUp ()
        throws Exception
    {
        _ctx = Thread.currentThread ().getContextClassLoader ();
        // The model classes come from TestModel.loader, so the context loader is switched before
        // any model type is touched.
        Thread.currentThread ().setContextClassLoader (TestModel.loader ());
        FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
        TestLicense.grant (conf);
        conf.setConnectionURL (TestModel.tempDir ("query").getPath ());
        conf.setPersistenceManagerFactoryClass
            (FlatFilePersistenceManagerFactory.class.getName ());
        FlatFilePersistenceManagerFactory.getPersistenceManagerFactory (conf);
        // _pmf is obtained through JDOHelper from the configuration's property form.
        _pmf = JDOHelper.getPersistenceManagerFactory (conf.toProperties ());

        PersistenceManager pm = _pmf.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        Object acme = company ("Acme", new Object[]{
            employee ("Ann", 30, 1000), employee ("Bob", 40, 2000),
            employee ("Cal", 50, 3000) });
        Object zed = company ("Zed", new Object[]{
            employee ("Dan", 25, 500) });
        // Eve is a plain Person with no employer; several queries exclude her on that basis.
        Object eve = TestModel.type ("Person").getConstructor (new Class[]{
            String.class, int.class }).newInstance (new Object[]{ "Eve",
            new Integer (60) });
        // Passing only the companies and Eve is enough: each employee is reachable from a
        // company's employees collection.
        pm.makePersistentAll (new Object[]{ acme, zed, eve });
        pm.currentTransaction ().commit ();
        pm.close ();

        _pm = _pmf.getPersistenceManager ();
        _pm.currentTransaction ().begin ();
    }

    @After
    public void tearDown ()
    {
        // The rollback runs only if the transaction is still active, so a test may end its own
        // transaction without breaking cleanup.
        if (_pm.currentTransaction ().isActive ())
            _pm.currentTransaction ().rollback ();
        _pm.close ();
        _pmf.close ();
        Thread.currentThread ().setContextClassLoader (_ctx);
    }

    @Test
    public void testParametersAndOrdering ()
        throws Exception
    {
        Query q = _pm.newQuery (TestModel.type ("Person"),
            "age-1 >= min && employer != null");
        q.declareParameters ("int min");
        q.setOrdering ("age descending");
        // With min 29 the filter keeps ages of 30 or more, so Eve is dropped for having no
        // employer and Dan for being 25. Descending age gives Cal 50, Bob 40, Ann 30.
        assertEquals (Arrays.asList (new String[]{ "Cal", "Bob", "Ann" }),
            names ((Collection) q.execute (new Integer (29))));

        q = _pm.newQuery (TestModel.type ("Employee"),
            "salary > 1500.5 && employer.name == \"Acme\"");
        q.setOrdering ("name ascending");
        // Of Acme's salaries, only Bob's 2000 and Cal's 3000 exceed 1500.5.
        assertEquals (Arrays.asList (new String[]{ "Bob", "Cal" }),
            names ((Collection) q.execute ()));
    }

    @Test
    public void testVariables ()
        throws Exception
    {
        Query q = _pm.newQuery (TestModel.type ("Company"),
            "employees.contains (e) && e.age < limit");
        q.declareVariables ("kodo.model.Person e");
        q.declareParameters ("int limit");
        q.setOrdering ("name ascending");
        // Limit 26 is met only by Dan (25), so Zed alone matches. At 31 Ann (30) also qualifies,
        // which adds Acme.
        assertEquals (Arrays.asList (new String[]{ "Zed" }),
            names ((Collection) q.execute (new Integer (26))));
        assertEquals (Arrays.asList (new String[]{ "Acme", "Zed" }),
            names ((Collection) q.execute (new Integer (31))));
    }

    @Test
    public void testExtensions ()
        throws Exception
    {
        Query q = _pm.newQuery (TestModel.type ("Person"),
            "name.startsWith (\"B\") || name.wildcardMatch (\"?a?\")"
            + " || name.toLowerCase () == \"eve\"");
        q.setOrdering ("name ascending");
        // Bob matches startsWith, Cal and Dan match the wildcard pattern, and Eve matches the
        // lower-case comparison. Ann matches none of the three.
        assertEquals (Arrays.asList (new String[]{ "Bob", "Cal", "Dan",
            "Eve" }), names ((Collection) q.execute ()));
    }

    @Test
    public void testAggregatesAndResultClass ()
        throws Exception
    {
        Query q = _pm.newQuery (TestModel.type ("Employee"),
            "employer.name == \"Acme\"");
        ((KodoQuery) q).setResult ("count(this), sum(salary), avg(salary)");
        // A result made only of aggregates yields one Object[] row, not a collection: count 3, sum
        // 1000+2000+3000 = 6000, average 2000.
        Object[] row = (Object[]) q.execute ();
        assertEquals (new Long (3), row[0]);
        assertEquals (new Double (6000), row[1]);
        assertEquals (new Double (2000), row[2]);

        q = _pm.newQuery (TestModel.type ("Person"), "age >= 40");
        ((KodoQuery) q).setResult ("name, age");
        ((KodoQuery) q).setResultClass (NameAge.class);
        q.setOrdering ("name ascending");
        List res = new ArrayList ((Collection) q.execute ());
        // Ages of 40 or more give Bob, Cal and Eve, so index 0 is Bob and index 2 is Eve.
        assertEquals (3, res.size ());
        NameAge first = (NameAge) res.get (0);
        assertEquals ("Bob", first.name);
        assertEquals (40, first.age);
        assertEquals ("Eve", ((NameAge) res.get (2)).name);

        // each row holds the values of one candidate; Eve, with no
        // employer, gives no row
        q = _pm.newQuery (TestModel.type ("Person"));
        ((KodoQuery) q).setResult ("name, employer.name");
        q.setOrdering ("name descending");
        res = new ArrayList ();
        for (Iterator itr = ((Collection) q.execute ()).iterator ();
            itr.hasNext ();)
            res.add (Arrays.asList ((Object[]) itr.next ()));
        // Descending names over the four employed people give Dan, Cal, Bob, Ann.
        assertEquals ("[[Dan, Zed], [Cal, Acme], [Bob, Acme], [Ann, Acme]]",
            res.toString ());
    }

    @Test
    public void testTransientCandidate ()
        throws Exception
    {
        Object tom = TestModel.type ("Person").getConstructor (new Class[]{
            String.class, int.class }).newInstance (new Object[]{ "Tom",
            new Integer (70) });
        Query q = _pm.newQuery (TestModel.type ("Person"), "age > 65");
        // The candidate is a transient Tom who was never persisted. The filter is evaluated
        // against him directly, and the last assertion checks that running the query left him
        // without a persistence manager.
        q.setCandidates (Arrays.asList (new Object[]{ tom }));
        assertEquals (Arrays.asList (new String[]{ "Tom" }),
            names ((Collection) q.execute ()));
        assertNull (JDOHelper.getPersistenceManager (tom));
    }

    private Object employee (String name, int age, double salary)
        throws Exception
    {
        // Looks up the (String, int, double) constructor, so the primitive types must match
        // exactly.
        return TestModel.type ("Employee").getConstructor (new Class[]{
            String.class, int.class, double.class }).newInstance
            (new Object[]{ name, new Integer (age), new Double (salary) });
    }

    private Object company (String name, Object[] emps)
        throws Exception
    {
        Object company = TestModel.type ("Company").getConstructor
            (new Class[]{ String.class }).newInstance (new Object[]{ name });
        // Both sides of the relation are set: the employee joins the company's collection and gets
        // the company as employer.
        Collection set = (Collection) company.getClass ().getMethod
            ("getEmployees", new Class[0]).invoke (company, new Object[0]);
        for (int i = 0; i < emps.length; i++)
        {
            set.add (emps[i]);
            emps[i].getClass ().getMethod ("setEmployer", new Class[]{
                company.getClass () }).invoke (emps[i], new Object[]{
                company });
        }
        return company;
    }

    private static List names (Collection objs)
        throws Exception
    {
        // Names keep the result's iteration order, so list equality in the tests checks the query
        // ordering too.
        List names = new ArrayList ();
        for (Iterator itr = objs.iterator (); itr.hasNext ();)
        {
            Object obj = itr.next ();
            names.add (obj.getClass ().getMethod ("getName", new Class[0]).
                invoke (obj, new Object[0]));
        }
        return names;
    }
}
