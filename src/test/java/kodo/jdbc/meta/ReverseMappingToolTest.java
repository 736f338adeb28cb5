/*
 * Creates two HSQL tables, AUTHOR and BOOK, joined by a foreign key, with one row each.
 * ReverseMappingTool then generates source, package.jdo and package.mapping from them into a temp
 * directory. The source is compiled with the Eclipse batch compiler, and the metadata is copied
 * next to the compiled and the enhanced classes. The classes are enhanced into a third directory.
 * Finally a PersistenceManagerFactory on a new configuration for the same URL reads the book, its
 * author and the author's books back through that directory's loader.
 */
package kodo.jdbc.meta;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

import kodo.conf.JDOConfigurationImpl;
import kodo.conf.TestLicense;
import kodo.enhance.JDOEnhancer;
import kodo.enhance.TestModel;
import kodo.jdbc.TestDB;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Two tables joined by a foreign key become classes, package.jdo
 * and package.mapping that compile, enhance and read the rows back.
 */
public class ReverseMappingToolTest
{
    /**
     * The four generated class names handed to the enhancer; they must match the classes the
     * reverse tool writes for package kodo.revmodel.
     */
    private static final String[] CLASSES = { "kodo.revmodel.Author",
        "kodo.revmodel.AuthorId", "kodo.revmodel.Book",
        "kodo.revmodel.BookId" };

    /**
     * Copies one file from pkg into root/kodo/revmodel, creating the directories and overwriting
     * any earlier copy.
     */
    private static void copy (File pkg, File root, String name)
        throws Exception
    {
        File dir = new File (root, "kodo/revmodel");
        dir.mkdirs ();
        Files.copy (new File (pkg, name).toPath (), new File (dir, name)
            .toPath (), StandardCopyOption.REPLACE_EXISTING);
    }

    @Test
    public void testReverseMapAndReadBack ()
        throws Exception
    {
        TestDB db = (TestDB) ((Object[]) TestDB.params ().iterator ().next ())
            [1];
        JDBCConfigurationImpl conf = db.newConfiguration ();
        Connection conn = conf.getDataSource2 (null).getConnection ();
        Statement stmnt = conn.createStatement ();
        // The foreign key from BOOK.AUTHOR_ID to AUTHOR.ID is what the reverse tool turns into the
        // book's author field and the author's books collection.
        stmnt.execute ("CREATE TABLE AUTHOR (ID INTEGER NOT NULL PRIMARY KEY,"
            + " NAME VARCHAR(50))");
        stmnt.execute ("CREATE TABLE BOOK (ID INTEGER NOT NULL PRIMARY KEY,"
            + " TITLE VARCHAR(50), AUTHOR_ID INTEGER,"
            + " FOREIGN KEY (AUTHOR_ID) REFERENCES AUTHOR (ID))");
        stmnt.execute ("INSERT INTO AUTHOR VALUES (1, 'Ann')");
        stmnt.execute ("INSERT INTO BOOK VALUES (10, 'Atlas', 1)");
        stmnt.close ();
        conn.close ();

        File src = TestModel.tempDir ("revmodel-src");
        // The package name decides both the generated classes' package and the kodo/revmodel
        // subdirectory checked below.
        ReverseMappingTool.run (conf, null, "kodo.revmodel", src, false,
            false, true, null);
        File pkg = new File (src, "kodo/revmodel");
        assertTrue (new File (pkg, "package.jdo").exists ());
        assertTrue (new File (pkg, "package.mapping").exists ());

        // compile as the model is compiled, then enhance
        File classes = TestModel.tempDir ("revmodel-classes");
        // bootClassPath is private in TestModel, so it is reached by reflection and made
        // accessible first.
        Method boot = TestModel.class.getDeclaredMethod ("bootClassPath");
        boot.setAccessible (true);
        // Compiles every source file in the generated package directory into classes, with source
        // level 1.4 and target 1.5.
        String[] args = { "-1.5", "-source", "1.4", "-target", "1.5",
            "-nowarn", "-bootclasspath", ((File) boot.invoke (null)).getPath (),
            "-d", classes.getPath (), pkg.getPath () };
        StringWriter err = new StringWriter ();
        boolean ok = BatchCompiler.compile (args, new PrintWriter (err),
            new PrintWriter (err), null);
        // The compiler's error output becomes the failure message.
        assertTrue (err.toString (), ok);
        File out = TestModel.tempDir ("revmodel");
        // package.jdo goes beside the compiled classes for the enhancer's loader, and both
        // metadata files go into out, where the enhanced classes are written.
        copy (pkg, classes, "package.jdo");
        copy (pkg, out, "package.jdo");
        copy (pkg, out, "package.mapping");
        JDOConfigurationImpl enh = new JDOConfigurationImpl ();
        TestLicense.grant (enh);
        JDOEnhancer.run (enh, CLASSES, null, out, TestModel.loader (classes),
            null, true);
        enh.close ();

        ClassLoader loader = TestModel.loader (out);
        ClassLoader old = Thread.currentThread ().getContextClassLoader ();
        Thread.currentThread ().setContextClassLoader (loader);
        // A fresh configuration on the same URL, created after the context loader is switched, so
        // the runtime finds the enhanced classes and their metadata.
        JDBCConfigurationImpl conf2 = db.newConfiguration ();
        conf2.setConnectionURL (conf.getConnectionURL ());
        PersistenceManagerFactory pmf = TestDB.pmf (conf2);
        PersistenceManager pm = pmf.getPersistenceManager ();
        try
        {
            Class book = Class.forName ("kodo.revmodel.Book", true, loader);
            Iterator itr = pm.getExtent (book, false).iterator ();
            // The extent must hold exactly the one BOOK row inserted above.
            Object b = itr.next ();
            assertFalse (itr.hasNext ());
            assertEquals ("Atlas", TestDB.get (b, "title"));
            Object author = TestDB.get (b, "author");
            assertEquals ("Ann", TestDB.get (author, "name"));
            // The author's books collection is the inverse side of the foreign key and holds the
            // one book.
            assertEquals (1, ((Collection) TestDB.get (author, "books"))
                .size ());
        }
        finally
        {
            // The manager, the factory and the context loader are all reset even when an assertion
            // fails.
            pm.close ();
            pmf.close ();
            Thread.currentThread ().setContextClassLoader (old);
        }
    }
}
