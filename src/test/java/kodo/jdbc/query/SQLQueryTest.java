/*
 * Runs raw SQL queries in the kodo.jdbc.SQL language over the employee table, once for each test
 * database. The table and column names come from the mapping repository and the dictionary, so the
 * SQL text matches each database's naming. setUp stores Ann, Bob and Cy with salaries 10, 20 and
 * 30. One test loads Emp instances; the other reads column values and counts.
 */
package kodo.jdbc.query;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.jdo.JDOUserException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;

import kodo.jdbc.TestDB;
import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.ColumnFieldMapping;
import kodo.query.KodoQuery;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Queries in the language kodo.jdbc.SQL, loading instances and values.
 */
@RunWith (Parameterized.class)
public class SQLQueryTest
{
    private final TestDB _db;
    private ClassLoader _old;
    private ClassLoader _loader;
    private PersistenceManagerFactory _pmf;
    private PersistenceManager _pm;
    private String _emp;
    private String _name;
    private String _salary;

    public SQLQueryTest (String name, TestDB db)
    {
        _db = db;
    }

    @Parameterized.Parameters (name = "{0}")
    public static Collection params ()
    {
        return TestDB.params ();
    }

    @Before
    public void setUp ()
        throws Exception
    {
        JDBCConfiguration conf = _db.newConfiguration ();
        _loader = TestDB.model (conf);
        _old = Thread.currentThread ().getContextClassLoader ();
        Thread.currentThread ().setContextClassLoader (_loader);
        _pmf = TestDB.pmf (conf);

        // The Emp mapping is resolved through the model loader so its table and columns can be
        // named.
        ClassMapping emp = conf.getMappingRepository ().getMapping
            (Class.forName ("kodo.jdbcmodel.Emp", true, _loader), _loader,
            true);
        _emp = conf.getDBDictionaryInstance ().getFullName (emp.getTable ());
        _name = column (emp, "name");
        _salary = column (emp, "salary");

        _pm = _pmf.getPersistenceManager ();
        _pm.currentTransaction ().begin ();
        _pm.makePersistent (TestDB.create (_loader, "Emp", new Object[]{
            "Ann", new Double (10) }));
        _pm.makePersistent (TestDB.create (_loader, "Emp", new Object[]{
            "Bob", new Double (20) }));
        _pm.makePersistent (TestDB.create (_loader, "Emp", new Object[]{
            "Cy", new Double (30) }));
        _pm.currentTransaction ().commit ();
    }

    // The field must map to a ColumnFieldMapping, or the cast fails.
    private static String column (ClassMapping mapping, String field)
    {
        return ((ColumnFieldMapping) mapping.getFieldMapping (field)).
            getColumn ().getName ();
    }

    @After
    public void tearDown ()
    {
        if (_pm != null)
            _pm.close ();
        if (_pmf != null)
            _pmf.close ();
        Thread.currentThread ().setContextClassLoader (_old);
    }

    @Test
    public void testInstances ()
        throws Exception
    {
        Query q = _pm.newQuery ("kodo.jdbc.SQL", "SELECT * FROM " + _emp
            + " WHERE " + _salary + " > ? ORDER BY " + _salary);
        // setClass makes each selected row load as an Emp instance.
        q.setClass (Class.forName ("kodo.jdbcmodel.Emp", true, _loader));
        // The argument 15 binds the single ? marker: Bob (20) and Cy (30) in salary order.
        List res = (List) q.execute (new Double (15));
        assertEquals (2, res.size ());
        assertEquals ("Bob", TestDB.get (res.get (0), "name"));
        assertEquals ("Cy", TestDB.get (res.get (1), "name"));
        q.closeAll ();
    }

    @Test
    public void testValues ()
    {
        Query q = _pm.newQuery ("kodo.jdbc.SQL", "SELECT " + _name + ", "
            + _salary + " FROM " + _emp + " WHERE " + _name + " = ?");
        // The declared parameter n is bound by name from the map to the one ? marker.
        q.declareParameters ("String n");
        ((KodoQuery) q).setUnique (true);
        // A unique query selecting two columns returns one Object[] row.
        Object[] row = (Object[]) q.executeWithMap (Collections.singletonMap
            ("n", "Ann"));
        assertEquals ("Ann", row[0]);
        assertEquals (10, ((Number) row[1]).intValue ());

        // The quoted '?' is a literal, not a marker; no name equals it, so all three rows are
        // counted.
        q = _pm.newQuery ("kodo.jdbc.SQL", "SELECT COUNT(*) FROM " + _emp
            + " WHERE " + _name + " <> '?'");
        ((KodoQuery) q).setUnique (true);
        assertEquals (3, ((Number) q.execute ()).intValue ());

        // An argument given to a query with no markers must raise JDOUserException; the empty
        // catch is the expected path.
        try
        {
            q.execute ("extra");
            fail ("marker count");
        }
        catch (JDOUserException ue)
        {
        }
    }
}
