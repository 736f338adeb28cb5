/*
 * Collects ClassMetaData in a sorted set and writes it as JDO XML to one Writer or file, or, in
 * serialize(), to each metadata's own source file. writeClass compares each class's fields with
 * defaults freshly made by a generator, so fields and attributes that match those defaults are
 * left out. writeField, writeContainer and writeExtensions build nested element text in
 * StringBuffers, and close ends each one as empty or with a body. The attribute spellings and
 * numeric codes match those JDOMetaDataParser reads.
 */
package kodo.meta;

import com.belridex.meta.MetaDataSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kodo.conf.JDOConfiguration;

import org.apache.commons.logging.Log;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Writes class metadata as JDO <code>.jdo</code> XML. Unless verbose, only
 * the fields named in metadata or unlike the JDO defaults are written, each
 * with the attributes that differ from the defaults. Metadata added twice
 * for one class keeps the first.
 */
public class JDOMetaDataSerializer
    implements MetaDataSerializer
{
    private static final Localizer _loc = Localizer.forPackage
        (JDOMetaDataSerializer.class);

    private final JDOConfiguration _conf;
    /**
     * A TreeSet orders by the metadata's natural order and rejects an element comparing equal to
     * one already present, so ClassMetaData must be comparable.
     */
    private final Collection _metas = new TreeSet ();
    private boolean _verbose = false;

    public JDOMetaDataSerializer (JDOConfiguration conf)
    {
        _conf = conf;
    }

    /**
     * Whether to write every field and attribute.
     */
    public void setVerbose (boolean verbose)
    {
        _verbose = verbose;
    }

    public void addMetaData (ClassMetaData meta)
    {
        // Null is ignored rather than passed to the TreeSet.
        if (meta != null)
            _metas.add (meta);
    }

    public void addMetaDatas (JDOMetaDataRepository repos)
    {
        ClassMetaData[] metas = repos.getMetaDatas ();
        for (int i = 0; i < metas.length; i++)
            addMetaData (metas[i]);
    }

    /**
     * Write each metadata to its source file, the metadata of one file
     * together. Metadata without a source file is skipped with a warning.
     */
    public void serialize ()
        throws IOException
    {
        // Metadata is grouped by File through a HashMap. Each file is rewritten whole with only
        // the metadata of that file added here, and no backup is taken.
        Map files = new HashMap ();
        ClassMetaData meta;
        for (Iterator itr = _metas.iterator (); itr.hasNext ();)
        {
            meta = (ClassMetaData) itr.next ();
            if (meta.getSourceFile () == null)
            {
                Log log = _conf.getLog ("kodo.MetaData");
                if (log.isWarnEnabled ())
                    log.warn (_loc.get ("no-source", meta));
                continue;
            }
            List list = (List) files.get (meta.getSourceFile ());
            if (list == null)
                files.put (meta.getSourceFile (), list = new ArrayList ());
            list.add (meta);
        }

        Map.Entry entry;
        for (Iterator itr = files.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            write ((File) entry.getKey (), (Collection) entry.getValue (),
                false);
        }
    }

    /**
     * Write all metadata to <code>out</code> as one document.
     *
     * @param flush whether to flush <code>out</code> after
     */
    public void serialize (Writer out, boolean flush)
        throws IOException
    {
        // The writer is not closed here; the caller keeps it.
        write (_metas, out);
        if (flush)
            out.flush ();
    }

    /**
     * Write all metadata to <code>file</code>, making its directory.
     *
     * @param backup whether to back up an existing file first
     * @param flush unused: the file is always closed
     */
    public void serialize (File file, boolean backup, boolean flush)
        throws IOException
    {
        write (file, _metas, backup);
    }

    /**
     * Drop the metadata added.
     */
    public void clear ()
    {
        _metas.clear ();
    }

    private void write (File file, Collection metas, boolean backup)
        throws IOException
    {
        // The backup is taken before the file is opened, because opening the stream truncates it.
        if (backup)
            Files.backup (file);
        // The path is made absolute so that a bare file name still has a parent directory to
        // create.
        File dir = file.getAbsoluteFile ().getParentFile ();
        if (dir != null)
            dir.mkdirs ();
        // UTF-8, matching the encoding the XML declaration states.
        Writer out = new OutputStreamWriter (new FileOutputStream (file),
            "UTF-8");
        try
        {
            write (metas, out);
        }
        finally
        {
            out.close ();
        }
    }

    /**
     * Write the document of the given metadata, grouped by package.
     */
    private void write (Collection metas, Writer out)
        throws IOException
    {
        out.write ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The DOCTYPE uses JDOEntityResolver's ids, so when the parser reads the output it
        // resolves the DTD to the bundled copy.
        out.write ("<!DOCTYPE jdo PUBLIC \"" + JDOEntityResolver.PUBLIC_ID
            + "\"\n    \"" + JDOEntityResolver.SYSTEM_ID + "\">\n<jdo>\n");
        String pkg = null;
        ClassMetaData meta;
        // This relies on the package sort: a package element closes only when the next class is in
        // another package, so each package appears once. An empty collection writes just the jdo
        // element.
        for (Iterator itr = sortByPackage (metas).iterator ();
            itr.hasNext ();)
        {
            meta = (ClassMetaData) itr.next ();
            String next = packageName (meta.getDescribedType ());
            if (!next.equals (pkg))
            {
                if (pkg != null)
                    out.write ("    </package>\n");
                pkg = next;
                out.write ("    <package name=\"" + escape (pkg) + "\">\n");
            }
            writeClass (meta, pkg, out);
        }
        if (pkg != null)
            out.write ("    </package>\n");
        out.write ("</jdo>\n");
    }

    private void writeClass (ClassMetaData meta, String pkg, Writer out)
        throws IOException
    {
        Class type = meta.getDescribedType ();
        StringBuffer buf = new StringBuffer ("        <class");
        attr (buf, "name", name (type, pkg));

        int id = meta.getIdentityType ();
        // An objectid-class is written only for a class without a PC superclass.
        Class oid = (meta.getPCSuperclass () == null)
            ? meta.getObjectIdClass () : null;
        // Outside verbose mode datastore is never written, and application only when no
        // objectid-class is written. Example: a root class with an id class gets only
        // objectid-class, which the parser reads as application. A subclass with application
        // identity has no oid written and so gets identity-type="application".
        if (_verbose || id == ClassMetaData.ID_NONDURABLE || id == ClassMetaData.ID_APPLICATION && oid == null)
            attr (buf, "identity-type", (id == ClassMetaData.ID_NONDURABLE) ? "nondurable"
                : (id == ClassMetaData.ID_APPLICATION) ? "application" : "datastore");
        if (oid != null)
            attr (buf, "objectid-class", name (oid, pkg));
        // Written only when false, as the parser treats an absent requires-extent as true.
        if (_verbose || !meta.getRequiresExtent ())
            attr (buf, "requires-extent", String.valueOf
                (meta.getRequiresExtent ()));
        // Always written when set, since the parser sets the PC superclass from this attribute
        // alone.
        if (meta.getPCSuperclass () != null)
            attr (buf, "persistence-capable-superclass", name
                (meta.getPCSuperclass (), pkg));

        StringBuffer body = new StringBuffer ();
        // Defaults come from the owning repository's generator when there is one, so its flags
        // apply; otherwise they come from a generator with default flags.
        ClassMetaData defs = meta.getRepository () != null ? meta.getRepository
            ().getGenerator ().generateMetaData (type) : new
            JDOMetaDataGenerator (_conf).generateMetaData (type);
        List fields = new ArrayList (Arrays.asList
            (meta.getDeclaredFields ()));
        fields.addAll (Arrays.asList (meta.getDeclaredUnmanagedFields ()));
        // Managed and unmanaged fields are merged and written in the natural order of
        // FieldMetaData.
        Object[] sorted = new TreeSet (fields).toArray ();
        for (int i = 0; i < sorted.length; i++)
            writeField ((FieldMetaData) sorted[i], defs, pkg, body);
        writeExtensions (meta, "            ", body);
        close (buf, body, "        ", "class");
        out.write (buf.toString ());
    }

    /**
     * Write a field that is named in metadata, has extensions or is
     * unlike its default, with the attributes unlike the default.
     */
    private void writeField (FieldMetaData fmd, ClassMetaData defs,
        String pkg, StringBuffer out)
    {
        FieldMetaData def = defs.getDeclaredField (fmd.getName ());
        FieldMetaData[] unmanaged = defs.getDeclaredUnmanagedFields ();
        for (int i = 0; def == null && i < unmanaged.length; i++)
            if (unmanaged[i].getName ().equals (fmd.getName ()))
                def = unmanaged[i];
        // defaulted means the generator knows the field. A field it does not know is compared with
        // a bare new FieldMetaDataImpl and is always written.
        boolean defaulted = def != null;
        if (def == null)
            def = new FieldMetaDataImpl (fmd.getName (),
                fmd.getDeclaredType ());

        StringBuffer buf = new StringBuffer ("            <field");
        attr (buf, "name", fmd.getName ());
        // This is the buffer length right after the name, so any later growth means some attribute
        // was written.
        int named = buf.length ();
        int manage = fmd.getManagement ();
        // Codes 0 and 1 map to none and transactional, and any other code is written as
        // persistent.
        if (_verbose || manage != def.getManagement ())
            attr (buf, "persistence-modifier", (manage == 0) ? "none"
                : (manage == 1) ? "transactional" : "persistent");
        // primary-key and null-value are compared with fixed values, not with the defaults, and
        // are written only when true or nonzero.
        if (_verbose || fmd.isPrimaryKey ())
            attr (buf, "primary-key", String.valueOf (fmd.isPrimaryKey ()));
        int nulls = fmd.getNullValue ();
        if (_verbose || nulls != 0)
            attr (buf, "null-value", (nulls == 1) ? "default"
                : (nulls == 2) ? "exception" : "none");
        if (_verbose || fmd.isInDefaultFetchGroup ()
            != def.isInDefaultFetchGroup ())
            attr (buf, "default-fetch-group", String.valueOf
                (fmd.isInDefaultFetchGroup ()));
        if (_verbose || fmd.isEmbedded () != def.isEmbedded ())
            attr (buf, "embedded", String.valueOf (fmd.isEmbedded ()));

        StringBuffer body = new StringBuffer ();
        writeContainer (fmd, def, pkg, body);
        writeExtensions (fmd, "                ", body);
        // A field is left out only when all of these hold: not verbose, not named in metadata,
        // known to the generator, no attribute written and no container or extension body.
        if (!_verbose && !fmd.isExplicit () && defaulted
            && buf.length () == named && body.length () == 0)
            return;
        close (buf, body, "            ", "field");
        out.append (buf);
    }

    /**
     * Write the collection, array or map element of a field.
     */
    private void writeContainer (FieldMetaData fmd, FieldMetaData def,
        String pkg, StringBuffer out)
    {
        // Only collection, array and map fields get a container element; other codes return
        // without writing.
        int code = fmd.getDeclaredTypeCode ();
        String elem = typeName (fmd.getElementTypeName (),
            fmd.getDeclaredElementType (), pkg);
        StringBuffer buf;
        if (code == JDOTypes.TYPE_COLLECTION)
        {
            buf = new StringBuffer ("                <collection");
            if (elem != null)
                attr (buf, "element-type", elem);
        }
        else if (code == JDOTypes.TYPE_ARRAY)
            buf = new StringBuffer ("                <array");
        else if (code == JDOTypes.TYPE_MAP)
        {
            buf = new StringBuffer ("                <map");
            String key = typeName (fmd.getKeyTypeName (),
                fmd.getDeclaredKeyType (), pkg);
            if (key != null)
                attr (buf, "key-type", key);
            if (_verbose || fmd.isKeyEmbedded () != def.isKeyEmbedded ())
                attr (buf, "embedded-key", String.valueOf
                    (fmd.isKeyEmbedded ()));
            if (elem != null)
                attr (buf, "value-type", elem);
        }
        else
            return;

        // The embedded flag belongs to values for maps and to elements for collections and arrays,
        // matching what the parser reads.
        if (_verbose || fmd.isElementEmbedded () != def.isElementEmbedded ())
            attr (buf, (code == JDOTypes.TYPE_MAP) ? "embedded-value"
                : "embedded-element", String.valueOf
                (fmd.isElementEmbedded ()));
        // The tag text itself holds no '=', so this finds any attribute. An element with none,
        // such as an array with default embedding, is left out.
        if (buf.indexOf ("=") != -1)
            out.append (buf).append ("/>\n");
    }

    /**
     * Write the extensions of all vendors, with their nested extensions.
     */
    private void writeExtensions (Extensions exts, String indent,
        StringBuffer out)
    {
        // Each key of each vendor becomes one element. Nested extensions recurse with four more
        // spaces of indent, and a null value leaves out the value attribute.
        String[] vendors = exts.getExtensionVendors ();
        for (int i = 0; i < vendors.length; i++)
        {
            String[] keys = exts.getExtensionKeys (vendors[i]);
            for (int j = 0; j < keys.length; j++)
            {
                StringBuffer buf = new StringBuffer (indent + "<extension");
                attr (buf, "vendor-name", vendors[i]);
                attr (buf, "key", keys[j]);
                Object val = exts.getObjectExtension (vendors[i], keys[j]);
                if (val != null)
                    attr (buf, "value", val.toString ());

                StringBuffer body = new StringBuffer ();
                Extensions nested = exts.getEmbeddedExtensions (vendors[i],
                    keys[j], false);
                if (nested != null)
                    writeExtensions (nested, indent + "    ", body);
                close (buf, body, indent, "extension");
                out.append (buf);
            }
        }
    }

    /**
     * The type name to write: the name given in metadata, else the name of
     * a declared type other than Object; null for none.
     */
    private static String typeName (String name, Class type, String pkg)
    {
        // A name set in metadata wins over the declared type, and Object is treated as no type.
        // For example, a null name with type java.lang.String in package a.b gives
        // java.lang.String.
        if (name != null)
            return name;
        if (type == null || type == Object.class)
            return null;
        return name (type, pkg);
    }

    /**
     * Metadata sorted by package, then class name.
     */
    private static List sortByPackage (Collection metas)
    {
        List list = new ArrayList (metas);
        Collections.sort (list, new Comparator ()
        {
            public int compare (Object o1, Object o2)
            {
                // Orders by package name, then by full class name, so write sees each package's
                // classes together.
                Class c1 = ((ClassMetaData) o1).getDescribedType ();
                Class c2 = ((ClassMetaData) o2).getDescribedType ();
                int cmp = packageName (c1).compareTo (packageName (c2));
                return (cmp != 0) ? cmp : c1.getName ().compareTo
                    (c2.getName ());
            }
        });
        return list;
    }

    private static String packageName (Class type)
    {
        int dot = type.getName ().lastIndexOf ('.');
        // This is the part before the last dot. A nested class a.b.C$D gives a.b, and a class in
        // no package gives the empty string.
        return (dot == -1) ? "" : type.getName ().substring (0, dot);
    }

    /**
     * The name of a class relative to the given package.
     */
    private static String name (Class type, String pkg)
    {
        // For example, a.b.C in package a.b gives C, while a.b.x.D stays a.b.x.D; the parser's
        // classForName finds the short form through the enclosing package. In the empty package
        // full names are kept.
        if (pkg.length () > 0 && packageName (type).equals (pkg))
            return type.getName ().substring (pkg.length () + 1);
        return type.getName ();
    }

    /**
     * End the start tag in <code>buf</code>: empty, or with the body and
     * the end tag.
     */
    private static void close (StringBuffer buf, StringBuffer body,
        String indent, String elem)
    {
        // An empty body gives a self-closing tag. Otherwise the body is followed by the end tag at
        // the start tag's indent.
        if (body.length () == 0)
            buf.append ("/>\n");
        else
            buf.append (">\n").append (body).append (indent).append ("</").
                append (elem).append (">\n");
    }

    private static void attr (StringBuffer buf, String name, String val)
    {
        // Values are quoted with double quotes, so escape must cover the double quote.
        buf.append (' ').append (name).append ("=\"").append (escape (val)).
            append ('"');
    }

    private static String escape (String val)
    {
        // Four characters are replaced; for example a<b&c becomes a&lt;b&amp;c. All other
        // characters, including the apostrophe, pass through unchanged.
        StringBuffer buf = new StringBuffer (val.length ());
        for (int i = 0; i < val.length (); i++)
        {
            char c = val.charAt (i);
            switch (c)
            {
                case '&':
                    buf.append ("&amp;");
                    break;
                case '<':
                    buf.append ("&lt;");
                    break;
                case '>':
                    buf.append ("&gt;");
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
