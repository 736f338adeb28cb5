/*
 * Checks JDOQL on the JDBC model, run once for each test database. Each setUp builds the model
 * class loader and a factory, then stores three departments, two projects and three employees in
 * one datastore transaction. names runs a query over the Emp extent, subclasses included, and
 * turns the result into a bracketed list of names, for example "[Ann, Bob]". The tests cover
 * filters, parameters, variables and contains, then result expressions, aggregates and unique
 * results.
 */
package kodo.jdbc.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import kodo.jdbc.TestDB;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.query.KodoQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.assertEquals;

/**
 * JDOQL run as SQL over the JDBC model.
 */
@RunWith (Parameterized.class)
public class JDBCQueryTest
{
    private final TestDB _db;
    private ClassLoader _old;
    private ClassLoader _loader;
    private PersistenceManagerFactory _pmf;
    private PersistenceManager _pm;
    private Class _emp;

    // name only labels the run through the "{0}" pattern.
    public JDBCQueryTest (String name, TestDB db)
    {
        _db = db;
    }

    @Parameterized.Parameters (name = "{0}")
    public static Collection params ()
    {
        return TestDB.params ();
    }

    /**
     * R&D (phone "desk") has Ann (10, Apollo) and Bob (20, Zeus); Ops has
     * Cy (30, Apollo); Lab has none.
     */
    @Before
    public void setUp ()
        throws Exception
    {
        JDBCConfiguration conf = _db.newConfiguration ();
        _loader = TestDB.model (conf);
        _old = Thread.currentThread ().getContextClassLoader ();
        // The model loader becomes the context loader before the factory is built; tearDown
        // restores it.
        Thread.currentThread ().setContextClassLoader (_loader);
        _pmf = TestDB.pmf (conf);
        _emp = Class.forName ("kodo.jdbcmodel.Emp", true, _loader);

        _pm = _pmf.getPersistenceManager ();
        // A datastore transaction stores the fixtures, whatever the factory's default.
        _pm.currentTransaction ().setOptimistic (false);
        _pm.currentTransaction ().begin ();
        Object rd = TestDB.create (_loader, "Dept", new Object[]{ "R&D" });
        Object ops = TestDB.create (_loader, "Dept", new Object[]{ "Ops" });
        Object apollo = TestDB.create (_loader, "Project", new Object[]{
            new Integer (1), "Apollo" });
        Object zeus = TestDB.create (_loader, "Project", new Object[]{
            new Integer (2), "Zeus" });
        emp ("Ann", 10, rd, apollo);
        emp ("Bob", 20, rd, zeus);
        emp ("Cy", 30, ops, apollo);
        ((Map) TestDB.get (rd, "phones")).put ("desk", "1");
        // Lab is reached by no employee, so it is made persistent on its own; R&D, Ops and the
        // projects are reached from the employees.
        _pm.makePersistent (TestDB.create (_loader, "Dept", new Object[]{
            "Lab" }));
        _pm.currentTransaction ().commit ();
    }

    private void emp (String name, double salary, Object dept, Object proj)
        throws Exception
    {
        // Sets both sides of the department link and adds the project, then persisting the
        // employee reaches its department and project.
        Object emp = TestDB.create (_loader, "Emp", new Object[]{ name,
            new Double (salary) });
        TestDB.call (emp, "setDept", dept);
        ((Set) TestDB.get (dept, "emps")).add (emp);
        ((Set) TestDB.get (emp, "projects")).add (proj);
        _pm.makePersistent (emp);
    }

    @After
    public void tearDown ()
    {
        // Each member is checked for null because setUp may fail before assigning it.
        if (_pm != null)
            _pm.close ();
        if (_pmf != null)
            _pmf.close ();
        Thread.currentThread ().setContextClassLoader (_old);
    }

    /**
     * The names of the emps the filter finds, in query order.
     */
    private String names (String filter, String params, String vars,
        String ordering, Object[] args)
        throws Exception
    {
        return names (_emp, filter, params, vars, ordering, args);
    }

    private String names (Class type, String filter, String params,
        String vars, String ordering, Object[] args)
        throws Exception
    {
        // Unused parameters, variables or ordering are passed as null.
        Query q = _pm.newQuery (_pm.getExtent (type, true), filter);
        q.declareParameters (params);
        q.declareVariables (vars);
        q.setOrdering (ordering);
        List names = new ArrayList ();
        Collection res = (Collection) q.executeWithArray (args);
        for (Iterator itr = res.iterator (); itr.hasNext ();)
            names.add (TestDB.get (itr.next (), "name"));
        // Results are read fully before closeAll releases them.
        q.closeAll ();
        return names.toString ();
    }

    @Test
    public void testFilters ()
        throws Exception
    {
        // Salaries are 10, 20 and 30; with s = 15, Bob and Cy match, and descending order gives
        // [Cy, Bob].
        assertEquals ("[Cy, Bob]", names ("salary > s", "double s", null,
            "salary descending", new Object[]{ new Double (15) }));
        assertEquals ("[Bob, Cy]", names ("name.startsWith (\"B\") "
            + "|| name.endsWith (\"y\")", null, null, "name ascending",
            new Object[0]));
        assertEquals ("[Ann, Bob]", names ("dept.name == d", "String d",
            null, "name ascending", new Object[]{ "R&D" }));
        // Apollo has Ann (R&D) and Cy (Ops); Ops sorts before R&D, so the result is [Cy, Ann].
        assertEquals ("[Cy, Ann]", names ("projects.contains (p) "
            + "&& p.title == t", "String t", "kodo.jdbcmodel.Project p",
            "dept.name ascending, name descending", new Object[]{
            "Apollo" }));
        // Every employee has a department, and salary * 2 is 20, 40 or 60, so nothing matches.
        assertEquals ("[]", names ("dept == null || salary * 2 == 41", null,
            null, null, new Object[0]));

        // a parameter compared with a constant
        assertEquals ("[Bob, Cy]", names ("y > 0 && (y == 0 || salary > y)",
            "int y", null, "name ascending", new Object[]{ new Integer (15) }));

        // null differs from any value
        assertEquals ("[Ann, Bob, Cy]", names ("hired != d", "java.util.Date d",
            null, "name ascending", new Object[]{ new java.util.Date (0) }));

        // a function with no SQL form runs in memory
        assertEquals ("[Ann]", names ("name.matches (\"A.*\")", null, null,
            null, new Object[0]));
    }

    /**
     * Negated contains and containsKey, and a lone variable contains.
     */
    @Test
    public void testContains ()
        throws Exception
    {
        Class dept = Class.forName ("kodo.jdbcmodel.Dept", true, _loader);
        // setUnique makes execute return Ann herself rather than a collection.
        Query q = _pm.newQuery (_pm.getExtent (_emp, true), "name == \"Ann\"");
        ((KodoQuery) q).setUnique (true);
        Object ann = q.execute ();
        // Ann is in R&D, so the departments without her are Lab and Ops.
        assertEquals ("[Lab, Ops]", names (dept, "!emps.contains (e)",
            "kodo.jdbcmodel.Emp e", null, "name ascending", new Object[]{
            ann }));
        // Only R&D has the desk key.
        assertEquals ("[Lab, Ops]", names (dept, "!phones.containsKey "
            + "(\"desk\")", null, null, "name ascending", new Object[0]));
        // Lab has no employees, so no binding of e exists for it.
        assertEquals ("[Ops, R&D]", names (dept, "emps.contains (e)", null,
            "kodo.jdbcmodel.Emp e", "name ascending", new Object[0]));
        // a negation on the row the variable is bound to
        assertEquals ("[R&D]", names (dept, "emps.contains (e) "
            + "&& !e.projects.contains (p)", "kodo.jdbcmodel.Project p",
            "kodo.jdbcmodel.Emp e", null, new Object[]{ ((Set) TestDB.get
            (ann, "projects")).iterator ().next () }));
    }

    @Test
    public void testResults ()
        throws Exception
    {
        Query q = _pm.newQuery (_pm.getExtent (_emp, true));
        q.setFilter ("salary < 25");
        ((KodoQuery) q).setResult ("count(this), avg(salary)");
        Object[] row = (Object[]) q.execute ();
        // Salary < 25 keeps Ann (10) and Bob (20), so the count is 2 and the average 15.
        assertEquals (2, ((Number) row[0]).intValue ());
        assertEquals (15, ((Number) row[1]).intValue ());

        ((KodoQuery) q).setResult ("max(salary)");
        q.setFilter ("dept.name == \"R&D\"");
        // R&D's salaries are 10 and 20, so the max is 20.
        assertEquals (20, ((Number) q.execute ()).intValue ());

        ((KodoQuery) q).setResult ("name, salary");
        // With the filter cleared and descending order, the rows are Cy 30, Bob 20, Ann 10.
        q.setFilter (null);
        q.setOrdering ("salary descending");
        List rows = (List) q.execute ();
        assertEquals (3, rows.size ());
        assertEquals ("Cy", ((Object[]) rows.get (0))[0]);
        assertEquals (20, ((Number) ((Object[]) rows.get (1))[1]).intValue ());

        q = _pm.newQuery (_pm.getExtent (_emp, true), "name == n");
        q.declareParameters ("String n");
        ((KodoQuery) q).setUnique (true);
        Object ann = q.execute ("Ann");
        assertEquals ("Ann", TestDB.get (ann, "name"));

        q = _pm.newQuery (_pm.getExtent (_emp, true), "dept == d");
        q.declareParameters ("kodo.jdbcmodel.Dept d");
        ((KodoQuery) q).setResult ("count(this)");
        // Ann's department R&D has two employees.
        assertEquals (2, ((Number) q.execute (TestDB.get (ann, "dept"))).
            intValue ());

        // each candidate counts once, whatever rows its variable joins
        q = _pm.newQuery (_pm.getExtent (Class.forName
            ("kodo.jdbcmodel.Dept", true, _loader), true), "emps.contains (e)");
        q.declareVariables ("kodo.jdbcmodel.Emp e");
        ((KodoQuery) q).setResult ("count(this)");
        // R&D and Ops each have an employee, so 2, not the 3 employee rows the join produces.
        assertEquals (2, ((Number) q.execute ()).intValue ());
    }
}
