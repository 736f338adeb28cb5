/*
 * Tests of the SQL that AbstractSelect produces, compared as exact strings. setUp builds EMP, DEPT
 * and PROJ, with a foreign key from EMP.DEPT_ID to DEPT.ID. newSelect wraps a dynamic proxy
 * configuration whose only answer is the shared DBDictionary, with null for every other method. It
 * also makes an AbstractSelect subclass whose selectInternal does nothing and whose newSelect
 * calls back here, so selects it creates get the same stub. Aliases are numbered t0, t1, t2 in the
 * order tables are first reserved.
 */
package kodo.jdbc.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The SQL a select builds: aliases per relation path, join order, batches.
 */
public class AbstractSelectTest
{
    private final DBDictionary _dict = new DBDictionary ();
    private Column _empName;
    private Column _deptName;
    private ForeignKey _fk;
    private Table _proj;

    @Before
    public void setUp ()
    {
        Schema schema = new SchemaGroup ().addSchema ();
        Table emp = schema.addTable ("EMP");
        Table dept = schema.addTable ("DEPT");
        _proj = schema.addTable ("PROJ");
        _empName = emp.addColumn ("NAME");
        _deptName = dept.addColumn ("NAME");
        _fk = emp.addForeignKey ("FK");
        _fk.join (emp.addColumn ("DEPT_ID"), dept.addColumn ("ID"));
    }

    private AbstractSelect newSelect ()
    {
        // Every method other than getDBDictionaryInstance returns null, so the selects under test
        // can use only the dictionary from this configuration.
        final JDBCConfiguration conf = (JDBCConfiguration) Proxy.newProxyInstance
            (getClass ().getClassLoader (), new Class[]{
            JDBCConfiguration.class }, new InvocationHandler ()
            {
                public Object invoke (Object p, Method m, Object[] args)
                {
                    return (m.getName ().equals ("getDBDictionaryInstance"))
                        ? _dict : null;
                }
            });
        return new AbstractSelect (conf)
        {
            protected void selectInternal (ClassMapping mapping, int subs,
                JDBCFetchConfiguration fetch, int batch)
            {
            }

            protected AbstractSelect newSelect ()
            {
                // Selects made from inside the select, such as batches, are built the same way and
                // share the stub configuration.
                return AbstractSelectTest.this.newSelect ();
            }
        };
    }

    @Test
    public void testRelationPaths ()
    {
        AbstractSelect sel = newSelect ();
        sel.select (_empName);
        // The path name sets the alias: "dept" gets t1, while "boss" uses the same key but is a
        // different path, so it gets t2.
        sel.select (_deptName, sel.newJoins ().outerJoinRelation ("dept",
            _fk, false, false));
        // the same key on another path gets its own alias
        Joins boss = sel.newJoins ().joinRelation ("boss", _fk, false, true);
        sel.where (new SQLBuffer (_dict).append (boss.getColumnAlias
            (_deptName)).append (" = ").appendValue ("X"), boss);
        // the where's inner join wins over the select's outer one
        sel.where (sel.newJoins ().joinRelation ("dept", _fk, false, false));
        assertEquals ("SELECT DISTINCT t0.NAME, t1.NAME FROM EMP t0"
            + " INNER JOIN DEPT t1 ON t0.DEPT_ID = t1.ID"
            + " INNER JOIN DEPT t2 ON t0.DEPT_ID = t2.ID WHERE t2.NAME = ?",
            sel.toSelect ().getSQL ());
    }

    @Test
    public void testCrossJoinAndBatch ()
    {
        AbstractSelect sel = newSelect ();
        sel.select (_empName);
        // A reserved table with no join condition takes alias t1 and shows up as a CROSS JOIN.
        sel.reserveTableAlias (_proj);
        // The first batchSelect for a key makes the batch; a second call with the same key returns
        // null.
        Select batch = sel.batchSelect ("key", null, Select.BATCH_SELECT);
        // The batch shares the parent's alias numbering, so its DEPT join becomes t2, after t0 and
        // t1 are taken.
        batch.select (_deptName, batch.newJoins ().joinRelation ("dept",
            _fk, false, true));
        assertEquals (null, sel.batchSelect ("key", null,
            Select.BATCH_SELECT));
        // conditions made after batching still reach the batch
        sel.where (new SQLBuffer (_dict).append ("t0.NAME = ").appendValue
            ("A"));
        assertEquals ("SELECT t0.NAME FROM EMP t0 CROSS JOIN PROJ t1"
            + " WHERE t0.NAME = ?", sel.toSelect ().getSQL ());
        assertEquals (batch, sel.getBatchedSelect ("key"));
        assertEquals ("SELECT t2.NAME FROM EMP t0 INNER JOIN DEPT t2"
            + " ON t0.DEPT_ID = t2.ID CROSS JOIN PROJ t1 WHERE t0.NAME = ?",
            batch.toSelect ().getSQL ());
    }
}
