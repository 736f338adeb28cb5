/*
 * Tests that the class-argument parser turns a class name, a compiled .class file, a .java source
 * or a .jdo metadata file into loaded classes, and that it refuses arguments it cannot resolve.
 * Each test uses a parser set up with this class's loader and with an entity resolver that records
 * the requested system id and returns empty input.
 */
package com.belridex.meta;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ClassArgParserTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder ();

    private final ClassArgParser _parser = new ClassArgParser ();
    /**
     * Holds the last system id the resolver saw, for the DTD check.
     */
    private String[] _resolved = new String[1];

    @Before
    public void setUp ()
    {
        _parser.setClassLoader (getClass ().getClassLoader ());
        _parser.setEntityResolver (new EntityResolver ()
        {
            public InputSource resolveEntity (String pub, String sys)
            {
                _resolved[0] = sys;
                // Returning empty input means the parser reads nothing from the DTD's address.
                return new InputSource (new StringReader (""));
            }
        });
    }

    private String write (String name, String text)
        throws IOException
    {
        File file = tmp.newFile (name);
        FileWriter out = new FileWriter (file);
        out.write (text);
        out.close ();
        return file.getPath ();
    }

    @Test
    public void namesAndFilesBecomeClasses ()
        throws Exception
    {
        assertArrayEquals (new Class[] { String.class },
            _parser.parseClasses ("java.lang.String"));

        String cls = new File (getClass ().getResource
            ("ClassArgParserTest.class").toURI ()).getPath ();
        assertArrayEquals (new Class[] { getClass () },
            _parser.parseClasses (cls));

        // The source holds decoys: a package and class inside a block comment, a class in a line
        // comment, and a non-public Helper with an inner class. Only the public top-level class in
        // the real package is expected.
        String java = write ("Any.java", "/* package x; public class Y */\n"
            + "package com.belridex.meta; // class Z\n"
            + "import java.util.List;\n"
            + "class Helper { public class Inner { } }\n"
            + "public final class ClassArgParserTest { }\n");
        assertArrayEquals (new Class[] { getClass () },
            _parser.parseClasses (java));

        String jdo = write ("x.jdo", "<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE jdo SYSTEM \"http://invalid.example/jdo.dtd\">\n"
            + "<jdo><package name=\"com.belridex.meta\">"
            + "<class name=\"ClassArgParserTest\"/><class name=\"ClassArgParser\">"
            + "<field name=\"x\"/></class></package>"
            + "<package name=\"java.lang\"><class name=\"String\"/></package>"
            + "</jdo>");
        // Classes come back in document order across packages, and the field element adds no
        // class.
        assertArrayEquals (new Class[] { getClass (), ClassArgParser.class,
            String.class }, _parser.parseClasses (jdo));
        assertArrayEquals (new String[] { "http://invalid.example/jdo.dtd" },
            _resolved);
    }

    @Test
    public void badArgumentsAreRefused ()
        throws Exception
    {
        // Three failures: an unknown class name, a source whose only class is inside a comment,
        // and a .jdo path that does not exist.
        String[] args = new String[] { "no.such.Type",
            write ("Empty.java", "package a; // class B\n"),
            tmp.getRoot () + "/missing.jdo" };
        for (int i = 0; i < args.length; i++)
        {
            try
            {
                _parser.parseClasses (args[i]);
                fail (args[i]);
            }
            catch (IllegalArgumentException e)
            {
            }
        }
    }
}
