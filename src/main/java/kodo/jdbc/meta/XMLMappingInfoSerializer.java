/*
 * Writes the class mapping infos of a repository as mapping XML, either each info to the source
 * file it was parsed from, or all infos to one given file or writer. Every route ends in
 * write(List, Writer), which sorts the infos, opens a package element whenever the package changes
 * from the previous info, and writes for each class its class map, version indicator, class
 * indicator and nested field elements. Attribute values are escaped on the way out. The repository
 * is created from the configuration when first asked for, unless one is set.
 */
package kodo.jdbc.meta;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kodo.jdbc.conf.JDBCConfiguration;

import org.apache.commons.logging.Log;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Writes mapping infos as the <code>.mapping</code> XML that
 * {@link XMLMappingInfoParser} reads.
 */
public class XMLMappingInfoSerializer
    implements MappingInfoSerializer
{
    private static final Localizer _loc = Localizer.forPackage
        (XMLMappingInfoSerializer.class);

    private final JDBCConfiguration _conf;
    private MappingInfoRepository _repos = null;

    public XMLMappingInfoSerializer (JDBCConfiguration conf)
    {
        _conf = conf;
    }

    /**
     * The repository whose infos are written; never null.
     */
    public synchronized MappingInfoRepository getRepository ()
    {
        if (_repos == null)
            _repos = new MappingInfoRepository (_conf);
        return _repos;
    }

    public synchronized void setRepository (MappingInfoRepository repos)
    {
        _repos = repos;
    }

    public void clear ()
    {
        // Unlike the parser's clear, this acts on the repository and not on state of the
        // serializer.
        getRepository ().clear ();
    }

    /**
     * The class mapping infos to write.
     */
    public Collection getObjects ()
    {
        // Callers copy this list into an ArrayList before write sorts it, so the sort never works
        // on this list view.
        return Arrays.asList (getRepository ().getMappingInfos ());
    }

    /**
     * Write each info to its source file, the infos of one file together.
     * Infos without a source file are skipped with a warning.
     */
    public void serialize ()
        throws IOException
    {
        // Infos are grouped by their source File, so each file is opened once and gets all of its
        // infos in one document.
        Map files = new HashMap ();
        ClassMappingInfo info;
        for (Iterator itr = getObjects ().iterator (); itr.hasNext ();)
        {
            info = (ClassMappingInfo) itr.next ();
            if (info.getSourceFile () == null)
            {
                Log log = _conf.getLog ("kodo.MetaData");
                if (log.isWarnEnabled ())
                    log.warn (_loc.get ("no-map-source", info.getClassName ()));
                continue;
            }
            List list = (List) files.get (info.getSourceFile ());
            if (list == null)
                files.put (info.getSourceFile (), list = new ArrayList ());
            list.add (info);
        }

        Map.Entry entry;
        for (Iterator itr = files.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            // Source files are overwritten without a backup.
            write ((File) entry.getKey (), (List) entry.getValue (), false);
        }
    }

    /**
     * Write all infos to <code>file</code>, making its directory.
     *
     * @param backup whether to back up an existing file first
     * @param flush unused: the file is always closed
     */
    public void serialize (File file, boolean backup, boolean flush)
        throws IOException
    {
        // Every info goes to this one file, whatever its source file.
        write (file, new ArrayList (getObjects ()), backup);
    }

    /**
     * Write all infos to <code>out</code> as one document.
     */
    public void serialize (Writer out, boolean flush)
        throws IOException
    {
        write (new ArrayList (getObjects ()), out);
        if (flush)
            out.flush ();
    }

    private void write (File file, List infos, boolean backup)
        throws IOException
    {
        if (backup && file.exists ())
            Files.backup (file);
        // The absolute form gives a bare file name a parent directory; mkdirs creates any missing
        // directories.
        File dir = file.getAbsoluteFile ().getParentFile ();
        if (dir != null)
            dir.mkdirs ();
        // UTF-8 matches the encoding the document declares.
        Writer out = new OutputStreamWriter (new FileOutputStream (file),
            "UTF-8");
        try
        {
            write (infos, out);
        }
        finally
        {
            out.close ();
        }
    }

    /**
     * Write the document of the given infos, grouped by package.
     */
    private void write (List infos, Writer out)
        throws IOException
    {
        // Package grouping only merges consecutive infos with the same package, so the order from
        // this sort decides whether a package gets one element or several.
        Collections.sort (infos);
        out.write ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<mapping>\n");
        String pkg = null;
        ClassMappingInfo info;
        for (Iterator itr = infos.iterator (); itr.hasNext ();)
        {
            info = (ClassMappingInfo) itr.next ();
            String name = info.getClassName ();
            int dot = name.lastIndexOf ('.');
            // a.b.C gives package a.b and class C; a name with no dot gives package "", which the
            // parser does not prefix when reading it back.
            String next = (dot == -1) ? "" : name.substring (0, dot);
            if (!next.equals (pkg))
            {
                // A package change closes the previous package element before opening the next
                // one.
                if (pkg != null)
                    out.write ("    </package>\n");
                pkg = next;
                out.write ("    <package name=\"" + escape (pkg) + "\">\n");
            }
            out.write ("        <class name=\"" + escape (name.substring
                (dot + 1)) + "\">\n");
            // The class info itself carries the class map's type and attributes.
            writeInfo ("jdbc-class-map", info, "            ", out);
            writeInfo ("jdbc-version-ind", info.getVersionIndicator (),
                "            ", out);
            writeInfo ("jdbc-class-ind", info.getClassIndicator (),
                "            ", out);
            writeFields (info, "            ", out);
            out.write ("        </class>\n");
        }
        // With no infos no package element is opened, leaving an empty mapping element.
        if (pkg != null)
            out.write ("    </package>\n");
        out.write ("</mapping>\n");
    }

    /**
     * Write the fields of the given info, each with its nested fields.
     */
    private void writeFields (MappingInfo info, String indent, Writer out)
        throws IOException
    {
        FieldMappingInfo[] fields = info.getFields ();
        for (int i = 0; i < fields.length; i++)
        {
            out.write (indent + "<field name=\"" + escape (fields[i].getName ())
                + "\">\n");
            writeInfo ("jdbc-field-map", fields[i], indent + "    ", out);
            // Nested fields recurse with a deeper indent, matching the field nesting the parser's
            // stack rebuilds.
            writeFields (fields[i], indent + "    ", out);
            out.write (indent + "</field>\n");
        }
    }

    /**
     * Write an empty element of the info's type and attributes.
     */
    private void writeInfo (String elem, MappingInfo info, String indent,
        Writer out)
        throws IOException
    {
        // An info with neither a type nor attributes is omitted, as is a missing indicator.
        if (info == null || (info.getMappingType () == null
            && info.getAttributeNames ().length == 0))
            return;
        StringBuffer buf = new StringBuffer (indent).append ('<').append (elem);
        if (info.getMappingType () != null)
            buf.append (" type=\"").append (escape (info.getMappingType ())).
                append ('"');
        String[] names = info.getAttributeNames ();
        for (int i = 0; i < names.length; i++)
        {
            String val = info.getAttribute (names[i]);
            // Attributes whose value is null are not written.
            if (val != null)
                buf.append (' ').append (names[i]).append ("=\"").
                    append (escape (val)).append ('"');
        }
        out.write (buf.append ("/>\n").toString ());
    }

    private static String escape (String str)
    {
        // Only &, < and double quotes are replaced; e.g. a<b&"c" becomes a&lt;b&amp;&quot;c&quot;
        // inside the double-quoted attribute values written above.
        StringBuffer buf = new StringBuffer (str.length ());
        for (int i = 0; i < str.length (); i++)
        {
            char c = str.charAt (i);
            switch (c)
            {
                case '&':
                    buf.append ("&amp;");
                    break;
                case '<':
                    buf.append ("&lt;");
                    break;
                case '"':
                    buf.append ("&quot;");
                    break;
                default:
                    buf.append (c);
            }
        }
        return buf.toString ();
    }
}
