/*
 * Runs the enhancer's run entry point on kodo.model sources that setUp compiles into a fresh
 * directory for each test. One test enhances into an output directory, then checks the types, the
 * bytecode of Payroll.raise, execution and persistence, and that a second run over enhanced
 * classes writes nothing. Another test compares serialVersionUID before and after enhancement on a
 * different model package. A third test passes a BytecodeWriter and checks that the class files on
 * disk stay unchanged. Each run gets the licensed configuration from setUp, which tearDown closes.
 */
package kodo.enhance;

import java.io.File;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.spi.PersistenceCapable;

import kodo.conf.JDOConfigurationImpl;
import kodo.conf.TestLicense;
import kodo.flatfile.FlatFileConfigurationImpl;
import kodo.flatfile.FlatFilePersistenceManagerFactory;
import kodo.jdbc.TestDB;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import serp.bytecode.BCClass;
import serp.bytecode.FieldInstruction;
import serp.bytecode.Instruction;
import serp.bytecode.MethodInstruction;
import serp.bytecode.Project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The enhancer run as its main runs it, over the test model.
 */
public class JDOEnhancerTest
{
    /**
     * Licensed configuration passed to every enhancer run and closed after each test.
     */
    private JDOConfigurationImpl _conf;
    /**
     * Unenhanced compile output with its package.jdo, made anew for each test.
     */
    private File _src;

    @Before
    public void setUp ()
        throws Exception
    {
        _conf = new JDOConfigurationImpl ();
        TestLicense.grant (_conf);
        _src = TestModel.tempDir ("enh-src");
        TestModel.compile (_src);
    }

    @After
    public void tearDown ()
    {
        _conf.close ();
    }

    /**
     * <code>-d dir package.jdo kodo.model.Payroll</code>: the persistent
     * classes become PersistenceCapable, Payroll goes through the field
     * accessors, and the result loads, verifies, runs and persists; a
     * second run leaves the persistent classes alone.
     */
    @Test
    public void testEnhanceToDirectory ()
        throws Exception
    {
        File out = TestModel.tempDir ("enh-out");
        String jdo = new File (_src, "kodo/model/package.jdo").getPath ();
        // Input is the metadata file plus the persistence-aware class; run must return true, and
        // the output goes to out.
        assertTrue (JDOEnhancer.run (_conf, new String[]{ jdo,
            "kodo.model.Payroll" }, null, out, TestModel.loader (_src), null,
            true));
        // The compiled input in _src is left alone: Company loaded from there is still not
        // PersistenceCapable.
        assertFalse (PersistenceCapable.class.isAssignableFrom (Class.forName
            ("kodo.model.Company", false, TestModel.loader (_src))));

        ClassLoader loader = TestModel.loader (out);
        String[] pcs = new String[]{ "Company", "Person", "Employee" };
        for (int i = 0; i < pcs.length; i++)
            assertTrue (PersistenceCapable.class.isAssignableFrom (Class.forName
                ("kodo.model." + pcs[i], true, loader)));
        Class payroll = Class.forName ("kodo.model.Payroll", true, loader);
        // Payroll is only persistence-aware, so it is rewritten but does not become
        // PersistenceCapable.
        assertFalse (PersistenceCapable.class.isAssignableFrom (payroll));

        // Reads the written Payroll class file with serp to inspect the instructions of raise.
        Instruction[] code = new Project ().loadClass (new File (out,
            "kodo/model/Payroll.class")).getDeclaredMethod ("raise").
            getCode (false).getInstructions ();
        List calls = new ArrayList ();
        for (int i = 0; i < code.length; i++)
        {
            // No direct field instruction may remain in raise; every field access must go through
            // a generated accessor.
            assertFalse (code[i] instanceof FieldInstruction);
            if (code[i] instanceof MethodInstruction)
                calls.add (((MethodInstruction) code[i]).getMethodName ());
        }
        // The accessors are named jdoGet or jdoSet followed by the field name.
        assertTrue (calls.contains ("jdoGetsalary"));
        assertTrue (calls.contains ("jdoSetsalary"));

        Class emp = Class.forName ("kodo.model.Employee", true, loader);
        Object e = emp.getConstructor (new Class[]{ String.class, int.class,
            double.class }).newInstance (new Object[]{ "Ann", new Integer (30),
            new Double (100) });
        // For an Employee with salary 100, raise with 10 must return 110.
        assertEquals (new Double (110), payroll.getMethod ("raise",
            new Class[]{ emp, double.class }).invoke (null, new Object[]{ e,
            new Double (10) }));
        // The new salary is written back through jdoSetsalary, so getSalary also shows 110.
        assertEquals (new Double (110), emp.getMethod ("getSalary",
            (Class[]) null).invoke (e, (Object[]) null));
        // persist stores the object and reloads it through a new manager, so this 110 comes from
        // the store.
        assertEquals (new Double (110), emp.getMethod ("getSalary",
            (Class[]) null).invoke (persist (e), (Object[]) null));

        File again = TestModel.tempDir ("enh-again");
        // The input here is the already enhanced Company; the return value is not checked, only
        // that no class file was written.
        JDOEnhancer.run (_conf, new String[]{ "kodo.model.Company" }, null,
            again, loader, null, true);
        assertFalse (new File (again, "kodo/model/Company.class").exists ());
    }

    /**
     * A serializable persistent class gets the serialVersionUID of the
     * class as compiled, so both serialize alike.
     */
    @Test
    public void testSerialVersionUID ()
        throws Exception
    {
        String[] address = new String[]{ "kodo.jdbcmodel.Address" };
        File src = TestModel.tempDir ("enh-ser-src");
        File out = TestModel.tempDir ("enh-ser-out");
        // Compiles the TestDB model package, which holds Address.
        TestModel.compile (src, "kodo.jdbcmodel", TestDB.MODEL);
        assertTrue (JDOEnhancer.run (_conf, address, null, out,
            TestModel.loader (src), null, true));
        // ObjectStreamClass computes a default UID when a class declares none, so both loaders
        // must yield the same number.
        assertEquals (ObjectStreamClass.lookup (Class.forName (address[0],
            true, TestModel.loader (src))).getSerialVersionUID (),
            ObjectStreamClass.lookup (Class.forName (address[0], true,
            TestModel.loader (out))).getSerialVersionUID ());
    }

    /**
     * Commit <code>pc</code> to a flat-file store and read it back in a new
     * persistence manager.
     */
    private static Object persist (Object pc)
        throws Exception
    {
        FlatFileConfigurationImpl conf = new FlatFileConfigurationImpl ();
        // A new directory on each call, so the store holds only this object.
        conf.setConnectionURL (TestModel.tempDir ("enh-db").getPath ());
        TestLicense.grant (conf);
        PersistenceManagerFactory pmf = FlatFilePersistenceManagerFactory.
            getPersistenceManagerFactory (conf);
        PersistenceManager pm = pmf.getPersistenceManager ();
        pm.currentTransaction ().begin ();
        pm.makePersistent (pc);
        pm.currentTransaction ().commit ();
        // The id is read after commit; closing the manager makes the read below go through a new
        // one.
        Object oid = pm.getObjectId (pc);
        pm.close ();

        pm = pmf.getPersistenceManager ();
        try
        {
            // A validating lookup, returned before finally closes the manager and the factory.
            return pm.getObjectById (oid, true);
        }
        finally
        {
            pm.close ();
            pmf.close ();
        }
    }

    /**
     * With a BytecodeWriter the enhanced classes go to it, and the class
     * files are left as they were.
     */
    @Test
    public void testBytecodeWriter ()
        throws Exception
    {
        // Final so the anonymous writer can record into it.
        final List names = new ArrayList ();
        BytecodeWriter writer = new BytecodeWriter ()
        {
            public void write (BCClass bc)
            {
                names.add (bc.getName ());
                // Each class handed to the writer is already enhanced.
                assertTrue (bc.isInstanceOf (PersistenceCapable.class.
                    getName ()));
            }
        };
        File file = new File (_src, "kodo/model/Person.class");
        // Length taken before the run, to compare with the length afterward.
        long len = file.length ();
        // A null output directory with a writer: enhanced classes go only to the writer.
        JDOEnhancer.run (_conf, new String[]{ "kodo.model.Person" }, null,
            null, TestModel.loader (_src), writer, true);
        assertEquals ("[kodo.model.Person]", names.toString ());
        // An unchanged length is the check that the class file was not rewritten.
        assertEquals (len, file.length ());
    }
}
