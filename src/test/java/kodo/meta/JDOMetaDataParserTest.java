/*
 * Parses the JDO metadata document in DOC, writes it back with JDOMetaDataSerializer and parses
 * that output again. It then checks that the non-default field settings, a nested vendor extension
 * and the superclass link came through. A second test breaks a field name and checks that the
 * error reports its line. parse builds a fresh parser on the shared configuration, with the model
 * loader, for each document.
 */
package kodo.meta;

import java.io.StringReader;
import java.io.StringWriter;

import kodo.conf.JDOConfigurationImpl;
import kodo.enhance.TestModel;
import kodo.util.FatalUserException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Settings unlike the JDO defaults survive a write and a read back, and
 * a wrong field is reported with its line.
 */
public class JDOMetaDataParserTest
{
    private static final String DOC = "<?xml version=\"1.0\"?>\n"
        + "<jdo><package name=\"kodo.model\">\n"
        + "<class name=\"Person\"><field name=\"name\" persistence-modifier="
        + "\"transactional\"/><field name=\"age\" null-value=\"exception\""
        + " default-fetch-group=\"false\"/>\n"
        + "<extension vendor-name=\"kodo\" key=\"a\" value=\"1\">"
        + "<extension vendor-name=\"x\" key=\"b\" value=\"2\"/></extension>"
        + "</class>\n"
        + "<class name=\"Employee\" persistence-capable-superclass=\"Person\"/>"
        + "\n</package></jdo>";

    private JDOConfigurationImpl _conf;

    @Before
    public void setUp ()
    {
        _conf = new JDOConfigurationImpl ();
    }

    @After
    public void tearDown ()
    {
        _conf.close ();
    }

    @Test
    public void testRoundTrip ()
        throws Exception
    {
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer (_conf);
        ser.addMetaDatas (parse (DOC));
        StringWriter out = new StringWriter ();
        ser.serialize (out, true);
        // The repository checked is the one parsed from the serialized text, so every assertion
        // covers both writing and reading.
        JDOMetaDataRepository repos = parse (out.toString ());

        ClassMetaData person = repos.getMetaData (TestModel.type ("Person"),
            null, true);
        FieldMetaData name = person.getDeclaredField ("name");
        assertEquals (1, name.getManagement ());
        FieldMetaData age = person.getDeclaredField ("age");
        assertEquals (2, age.getNullValue ());
        assertFalse (age.isInDefaultFetchGroup ());
        // The extension of vendor x nested inside the kodo extension a must come back with the
        // value "2".
        assertEquals ("2", person.getEmbeddedExtensions ("a", false).
            getStringExtension ("x", "b"));
        assertEquals (person, repos.getMetaData (TestModel.type
            ("Employee"), null, true).getPCSuperclassMetaData ());
    }

    @Test
    public void testBadField ()
        throws Exception
    {
        try
        {
            parse (DOC.replaceFirst ("\"age\"", "\"nosuch\""));
            fail ();
        }
        catch (FatalUserException fue)
        {
            assertTrue (fue.getMessage (), fue.getMessage ().indexOf
                ("line 3") != -1 && fue.getMessage ().indexOf ("nosuch") != -1);
        }
    }

    private JDOMetaDataRepository parse (String doc)
        throws Exception
    {
        JDOMetaDataParser parser = new JDOMetaDataParser (_conf);
        parser.setClassLoader (TestModel.loader ());
        parser.parse (new StringReader (doc), "test");
        return parser.getRepository ();
    }
}
