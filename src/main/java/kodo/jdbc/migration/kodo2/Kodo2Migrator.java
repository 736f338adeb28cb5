/*
 * Migrates old-format persistence metadata to the current format. main turns command-line options
 * into a current configuration and picks an optional output writer, then calls run. run copies
 * connection settings into the old configuration when it names no driver or factory, resolves the
 * arguments into an ordered set of classes without duplicates, and calls migrate. migrate runs the
 * old mapping engine, converts each class's old mapping into current mapping info and serializes
 * it, and only then rewrites each metadata source file. The rewrite reads _mappings, which the
 * conversion loop fills, so this order of calls is required.
 */
package kodo.jdbc.migration.kodo2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import com.belridex.meta.ClassArgParser;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.meta.MappingInfo;
import kodo.jdbc.meta.MappingInfoRepository;
import kodo.jdbc.meta.XMLMappingInfoSerializer;
import kodo.jdbc.migration.kodo2.conf.JDBCSimpleConfiguration;
import kodo.jdbc.migration.kodo2.datasource.DataSourceImpl;
import kodo.jdbc.migration.kodo2.meta.ClassMetaData;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.ormapping.AbstractCollectionMapping;
import kodo.jdbc.migration.kodo2.ormapping.AbstractMapMapping;
import kodo.jdbc.migration.kodo2.ormapping.BlobMapping;
import kodo.jdbc.migration.kodo2.ormapping.ClassMapping;
import kodo.jdbc.migration.kodo2.ormapping.ClobMapping;
import kodo.jdbc.migration.kodo2.ormapping.CollectionMapping;
import kodo.jdbc.migration.kodo2.ormapping.FieldMapping;
import kodo.jdbc.migration.kodo2.ormapping.IntegerSubclassProvider;
import kodo.jdbc.migration.kodo2.ormapping.ManyToManyMapping;
import kodo.jdbc.migration.kodo2.ormapping.MapMapping;
import kodo.jdbc.migration.kodo2.ormapping.Mapping;
import kodo.jdbc.migration.kodo2.ormapping.NToManyMapMapping;
import kodo.jdbc.migration.kodo2.ormapping.OneToManyMapping;
import kodo.jdbc.migration.kodo2.ormapping.OneToOneMapping;
import kodo.jdbc.migration.kodo2.ormapping.Ordered;
import kodo.jdbc.migration.kodo2.ormapping.OrderedCollectionMapping;
import kodo.jdbc.migration.kodo2.ormapping.OrderedManyToManyMapping;
import kodo.jdbc.migration.kodo2.ormapping.ValueMapping;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.ConfigurationConnector;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.MultiLoaderClassResolver;
import kodo.meta.JDOEntityResolver;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

import serp.util.Files;
import serp.util.Localizer;
import serp.util.Options;

/**
 * Metadata migration tool. The old-format engine maps the given classes
 * (names, .class, .java or .jdo files) as it did; the result is written
 * as <code>.mapping</code> documents beside the metadata (or to the given
 * writer), and the metadata files are rewritten in place, after a backup,
 * with the current extension keys.
 */
public class Kodo2Migrator
{
    private static final Localizer _loc = Localizer.forPackage
        (Kodo2Migrator.class);

    /**
     * Old field extension keys and their current names; keys mapped to
     * null move to the mapping document and leave the metadata.
     */
    private static final Map _fieldKeys = new HashMap ();
    /**
     * Same rule as _fieldKeys, applied to extensions placed directly on class elements.
     */
    private static final Map _classKeys = new HashMap ();

    /**
     * Moved keys are stored with a null value and renamed keys with their new name. With these
     * tables, a field extension "column-length" becomes "jdbc-size", while "table" is dropped from
     * the metadata.
     */
    static
    {
        String[] moved = new String[]{ "table", "data-column", "ref-column",
            "key-column", "order-column", "custom-mapping", "read-only",
            "blob", "mapping" };
        for (int i = 0; i < moved.length; i++)
            _fieldKeys.put (moved[i], null);
        _fieldKeys.put ("column-length", "jdbc-size");
        _fieldKeys.put ("key-column-length", "jdbc-key-size");
        _fieldKeys.put ("column-index", "jdbc-indexed");
        _fieldKeys.put ("key-column-index", "jdbc-key-indexed");
        _fieldKeys.put ("ordered", "jdbc-ordered");
        _fieldKeys.put ("value-dependent", "element-dependent");

        moved = new String[]{ "table", "pk-column", "lock-column",
            "class-column", "custom-mapping", "subclass-provider", "mapping" };
        for (int i = 0; i < moved.length; i++)
            _classKeys.put (moved[i], null);
        // The only renamed class key is the integer provider's indicator-value key; every other
        // class key listed here is removed.
        _classKeys.put (IntegerSubclassProvider.INDICATOR_VALUE,
            "jdbc-class-ind-value");
    }

    /**
     * Current-format configuration; it supplies the log, the mapping info repository and the
     * serializer.
     */
    private final JDBCConfiguration _conf;
    /**
     * Old-format configuration that drives the old mapping engine and its database dictionary.
     */
    private final JDBCSimpleConfiguration _kodo2;
    /**
     * Wraps the given loader and is passed to every old metadata and mapping lookup.
     */
    private final ClassResolver _resolver;
    private final Log _log;

    /**
     * Mappings by class name, of the classes migrated.
     */
    private final Map _mappings = new HashMap ();

    /**
     * Logs to the "kodo.Tool" channel of the current configuration.
     */
    public Kodo2Migrator (JDBCConfiguration conf,
        JDBCSimpleConfiguration kodo2Conf, ClassLoader loader)
    {
        _conf = conf;
        _kodo2 = kodo2Conf;
        _resolver = new MultiLoaderClassResolver (loader);
        _log = conf.getLog ("kodo.Tool");
    }

    public static void main (String[] args)
        throws IOException
    {
        Options opts = new Options ();
        args = opts.setFromCmdLine (args);
        if (opts.containsKey ("help") || opts.containsKey ("-help"))
        {
            System.out.println (_loc.get ("mig-usage"));
            return;
        }

        // Output target: "stdout" for standard output, a file name resolved against the loader, or
        // null. With null, migrate writes .mapping files beside each metadata source.
        String fileName = opts.removeProperty ("file", "f", null);
        JDBCConfiguration conf = new JDBCConfigurationImpl (false);
        Writer out = null;
        try
        {
            com.belridex.conf.Configurations.populateConfiguration (conf,
                opts);
            ClassLoader loader = conf.getClassResolverInstance ().
                getClassLoader (Kodo2Migrator.class, null);
            if ("stdout".equals (fileName))
                out = new OutputStreamWriter (System.out);
            else if (fileName != null)
                out = new FileWriter (com.belridex.conf.Configurations.getFile
                    (fileName, loader));
            // run returns false only when no class arguments remain after option parsing; the
            // usage text is printed in that case.
            if (!run (conf, new JDBCSimpleConfiguration (), args, out,
                loader))
                System.err.println (_loc.get ("mig-usage"));
        }
        finally
        {
            // The writer is always flushed, but it is closed only when it is a file writer.
            // Closing the stdout wrapper would also close System.out.
            if (out != null)
                out.flush ();
            if (out != null && fileName != null && !"stdout".equals
                (fileName))
                out.close ();
            conf.close ();
        }
    }

    /**
     * Migrate the classes the arguments name. The old configuration
     * takes the connection settings of <code>conf</code> when it has none.
     * With <code>out</code>, the mapping goes there instead of to files.
     *
     * @return false when there are no arguments
     */
    public static boolean run (JDBCConfiguration conf,
        JDBCSimpleConfiguration kodo2Conf, String[] args, Writer out,
        ClassLoader loader)
        throws IOException
    {
        // An empty argument list does no work, so main can report usage.
        if (args.length == 0)
            return false;
        // With no loader given, the calling thread's context loader resolves the classes.
        if (loader == null)
            loader = Thread.currentThread ().getContextClassLoader ();
        // The current connection settings are copied only when the old configuration has neither a
        // driver nor a factory name. A partially set old configuration is left unchanged.
        if (kodo2Conf.getConnectionDriverName () == null
            && kodo2Conf.getConnectionFactoryName () == null)
        {
            kodo2Conf.setConnectionDriverName (conf.getConnectionDriverName ());
            kodo2Conf.setConnectionURL (conf.getConnectionURL ());
            kodo2Conf.setConnectionUserName (conf.getConnectionUserName ());
            kodo2Conf.setConnectionPassword (conf.getConnectionPassword ());
        }

        // The parser accepts class names and .class, .java or .jdo files; the JDO entity resolver
        // is used when it parses .jdo documents.
        ClassArgParser parser = new ClassArgParser ();
        parser.setClassLoader (loader);
        parser.setEntityResolver (new JDOEntityResolver ());
        // The insertion-ordered set keeps the first-seen order and merges classes named more than
        // once. For example, a .jdo file and one of its classes named again yield a single entry.
        Set types = new LinkedHashSet ();
        for (int i = 0; i < args.length; i++)
        {
            Class[] parsed = parser.parseClasses (args[i]);
            for (int j = 0; j < parsed.length; j++)
                types.add (parsed[j]);
        }
        new Kodo2Migrator (conf, kodo2Conf, loader).migrate ((Class[])
            types.toArray (new Class[types.size ()]), out);
        return true;
    }

    /**
     * Map the types with the old engine and write the results.
     */
    public void migrate (Class[] types, Writer out)
        throws IOException
    {
        // The connector opens the old configuration's data source, which the dictionary lookup
        // needs.
        ConfigurationConnector connector = new ConfigurationConnector
            (_kodo2);
        try
        {
            // The finally block closes the data source even when mapping throws, so a failed run
            // does not leave connections open.
            Mapping.createMappings (types, _kodo2, _resolver,
                _kodo2.getDictionary (connector), true);
        }
        finally
        {
            close (connector.getDataSource ());
        }

        // Collects the converted class records that the serializer writes in one pass.
        MappingInfoRepository infos = new MappingInfoRepository (_conf);
        // An insertion-ordered set means that a metadata file declaring several classes is backed
        // up and rewritten only once.
        Set sources = new LinkedHashSet ();
        for (int i = 0; i < types.length; i++)
        {
            ClassMetaData meta = ClassMetaData.getInstance (types[i],
                _resolver);
            // A class without old metadata is skipped with a warning. No entry goes into
            // _mappings, so its fields later have no mapping when extensions are renamed.
            if (meta == null)
            {
                _log.warn (_loc.get ("mig-no-meta", types[i].getName ()));
                continue;
            }
            _log.info (_loc.get ("mig-class", types[i].getName ()));
            ClassMapping cm = ClassMapping.getInstance (meta);
            // Kept by class name so that migrateMetaData can find the old mapping for each class
            // element.
            _mappings.put (types[i].getName (), cm);
            ClassMappingInfo info = toMappingInfo (cm);
            File src = meta.getSourceFile ();
            if (src != null)
            {
                sources.add (src);
                String path = src.getPath ();
                // The part after the last dot is replaced, so "pkg/package.jdo" becomes
                // "pkg/package.mapping". A path with no dot gives lastIndexOf -1, and the result
                // is just "mapping".
                info.setSourceFile (new File (path.substring (0,
                    path.lastIndexOf ('.') + 1) + "mapping"));
            }
            infos.addMappingInfo (info);
        }

        XMLMappingInfoSerializer ser = new XMLMappingInfoSerializer (_conf);
        ser.setRepository (infos);
        // With a writer, all mapping documents go to that one stream. Otherwise each record is
        // written to the source file set above.
        if (out != null)
            ser.serialize (out, true);
        else
            ser.serialize ();
        // Metadata is rewritten only after the mapping has been serialized successfully.
        for (Iterator itr = sources.iterator (); itr.hasNext ();)
            migrateMetaData ((File) itr.next ());
    }

    /**
     * Only the package's own data source type is closed. A SQLException while closing is ignored,
     * so it cannot replace an exception already in flight from the mapping run.
     */
    private static void close (DataSource ds)
    {
        try
        {
            if (ds instanceof DataSourceImpl)
                ((DataSourceImpl) ds).close ();
        }
        catch (SQLException se)
        {
        }
    }

    /**
     * The current mapping information of an old class mapping.
     */
    private ClassMappingInfo toMappingInfo (ClassMapping cm)
    {
        ClassMetaData meta = cm.getMetaData ();
        ClassMappingInfo info = new ClassMappingInfo (meta.getDescribedType ().
            getName ());
        // The table that holds the class's own columns; field columns are compared against it to
        // decide whether a field needs its own table attribute.
        Table table = cm.getDefaultPrimaryTable ();
        Class sup = meta.getPersistenceCapableSuperclass ();
        // A class with no persistent superclass is the base of its hierarchy and carries the
        // table, primary key, version and class indicator.
        if (sup == null)
        {
            info.setMappingType ("base");
            info.addAttribute ("table", table.getName ());
            // Only the first primary key column is recorded for datastore identity.
            if (meta.getIdentityType () == ClassMetaData.ID_DATASTORE)
                info.addAttribute ("pk-column", cm.getPKColumns ()[0].
                    getName ());
            if (cm.getLockColumn () != null)
                info.setVersionIndicator (columnInfo ("version-number",
                    cm.getLockColumn ()));
            // A null indicator array means the hierarchy has no class indicator column. Otherwise
            // the first column is used: integer providers store a value from the metadata, and all
            // other providers store the class name.
            Column[] ind = cm.getSubclassProvider ().getIndicatorColumns ();
            if (ind != null)
                info.setClassIndicator (columnInfo (cm.getSubclassProvider ()
                    instanceof IntegerSubclassProvider ? "metadata-value"
                    : "in-class-name", ind[0]));
        }
        else
        {
            ClassMapping sm = ClassMapping.getInstance
                (ClassMetaData.getInstance (sup, _resolver));
            Table stable = sm.getDefaultPrimaryTable ();
            // The same table object means the subclass shares its superclass's table (flat). A
            // different table means vertical mapping joined on the primary keys.
            if (stable == table)
                info.setMappingType ("flat");
            else
            {
                info.setMappingType ("vertical");
                info.addAttribute ("table", table.getName ());
                // The keys run from superclass primary key to subclass primary key. For example,
                // with super key ID and sub key PARENT_ID, the result is ref-column.ID=PARENT_ID.
                addKeys (info, "ref-column", sm.getPKColumns (stable),
                    cm.getPKColumns (table));
            }
        }

        // Only fields declared by this class are converted; inherited fields belong to the
        // superclass's record.
        FieldMetaData[] fmds = meta.getDeclaredFields ();
        for (int i = 0; i < fmds.length; i++)
        {
            if (!fmds[i].isPersistent ())
                continue;
            FieldMappingInfo field = toMappingInfo (FieldMapping.getInstance
                (fmds[i]), table);
            // A field with no current form is left out of the record with a warning instead of
            // failing the whole class.
            if (field == null)
                _log.warn (_loc.get ("mig-no-field", fmds[i].getName (),
                    meta.getDescribedType ().getName ()));
            else
                info.addField (field);
        }
        return info;
    }

    /**
     * The current mapping information of an old field mapping, or null if
     * it has no current form.
     */
    private FieldMappingInfo toMappingInfo (FieldMapping fm, Table table)
    {
        FieldMappingInfo info = new FieldMappingInfo (fm.getMetaData ().
            getName ());
        // Data columns come from the old mapping; the single-column kinds below use only the first
        // entry.
        Column[] data = fm.getDataColumns ();
        if (fm instanceof ClobMapping || fm instanceof BlobMapping
            || fm instanceof ValueMapping)
        {
            info.setMappingType ((fm instanceof ClobMapping) ? "clob"
                : (fm instanceof BlobMapping) ? "blob" : "value");
            info.addAttribute ("column", data[0].getName ());
            // The table attribute is written only when the column lives outside the class's
            // primary table.
            if (data[0].getTable () != table)
                info.addAttribute ("table", data[0].getTable ().getName ());
        }
        else if (fm instanceof OneToOneMapping
            && fm.getClass () == OneToOneMapping.class)
        {
            OneToOneMapping oom = (OneToOneMapping) fm;
            info.setMappingType ("one-one");
            // An inverse one-to-one has its foreign key on the other side, so no column keys are
            // written.
            if (!oom.isInverse ())
                addKeys (info, "column", oom.getRelationPKColumns (), data);
        }
        else if (fm instanceof OneToManyMapping)
        {
            AbstractCollectionMapping acm = (AbstractCollectionMapping) fm;
            info.setMappingType ("one-many");
            // The table is taken from the first ref column, the table holding the back-reference
            // to the owner.
            info.addAttribute ("table", acm.getRefColumns ()[0].getTable ().
                getName ());
            addKeys (info, "ref-column", acm.getPKColumns (),
                acm.getRefColumns ());
        }
        else if (fm instanceof ManyToManyMapping)
        {
            ManyToManyMapping mmm = (ManyToManyMapping) fm;
            info.setMappingType ("many-many");
            info.addAttribute ("table", mmm.getSecondaryTable ().getName ());
            // The element keys join the related class's primary key to the data columns; the ref
            // keys join the owner's primary key to the ref columns.
            addKeys (info, "element-column", mmm.getRelationPKColumns (),
                data);
            addKeys (info, "ref-column", mmm.getPKColumns (),
                mmm.getRefColumns ());
        }
        else if (fm instanceof CollectionMapping)
        {
            CollectionMapping cm = (CollectionMapping) fm;
            info.setMappingType ("collection");
            info.addAttribute ("table", cm.getSecondaryTable ().getName ());
            info.addAttribute ("element-column", data[0].getName ());
            addKeys (info, "ref-column", cm.getPKColumns (),
                cm.getRefColumns ());
        }
        else if (fm instanceof MapMapping || fm instanceof NToManyMapMapping)
        {
            // Both map kinds share the table and key column; they differ only in how the value is
            // stored.
            AbstractMapMapping amm = (AbstractMapMapping) fm;
            info.addAttribute ("table", amm.getSecondaryTable ().getName ());
            info.addAttribute ("key-column", amm.getKeyColumn ().getName ());
            if (fm instanceof MapMapping)
            {
                info.setMappingType ("map");
                info.addAttribute ("value-column", data[0].getName ());
            }
            else
            {
                info.setMappingType ("n-many-map");
                // The value of an n-many map is a relation, so its columns are keyed by the
                // related primary key rather than named singly.
                addKeys (info, "value-column", ((NToManyMapMapping) fm).
                    getRelationPKColumns (), data);
            }
            addKeys (info, "ref-column", amm.getPKColumns (),
                amm.getRefColumns ());
        }
        else
            return null;

        // Ordered mappings of any kind add the column that stores element positions.
        if (fm instanceof Ordered)
            info.addAttribute ("order-column", orderColumn (fm).getName ());
        return info;
    }

    /**
     * Precondition: fm is one of these two ordered types; any Ordered mapping that is not an
     * OrderedCollectionMapping is cast to OrderedManyToManyMapping.
     */
    private static Column orderColumn (FieldMapping fm)
    {
        if (fm instanceof OrderedCollectionMapping)
            return ((OrderedCollectionMapping) fm).getOrderColumn ();
        return ((OrderedManyToManyMapping) fm).getOrderColumn ();
    }

    /**
     * Builds a one-column sub-record, as used for the version and class indicators.
     */
    private static MappingInfo columnInfo (String type, Column col)
    {
        MappingInfo info = new MappingInfo ();
        info.setMappingType (type);
        info.addAttribute ("column", col.getName ());
        return info;
    }

    /**
     * Add <code>prefix.TO=FROM</code> for each pair of the columns.
     */
    private static void addKeys (MappingInfo info, String prefix,
        Column[] to, Column[] from)
    {
        // The loop follows the length of from, so to must be at least as long. For example, prefix
        // "ref-column" with to [ID] and from [OWNER_ID] gives ref-column.ID=OWNER_ID.
        for (int i = 0; i < from.length; i++)
            info.addAttribute (prefix + "." + to[i].getName (),
                from[i].getName ());
    }

    /**
     * Back up the metadata file and rewrite it with the current extension
     * keys of the product's vendors.
     */
    private void migrateMetaData (File file)
        throws IOException
    {
        Document doc;
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance ().
                newDocumentBuilder ();
            // no DTD, so that no default attributes are added
            builder.setEntityResolver (new EntityResolver ()
            {
                public InputSource resolveEntity (String pub, String sys)
                {
                    return new InputSource (new StringReader (""));
                }
            });
            doc = builder.parse (file);
        }
        catch (Exception e)
        {
            // Any parse or configuration failure is reported as an IOException that names the
            // file.
            throw new IOException (_loc.get ("mig-parse", file, e), e);
        }

        // Package elements are found at any depth; their classes and fields are direct children
        // only.
        NodeList pkgs = doc.getElementsByTagName ("package");
        for (int i = 0; i < pkgs.getLength (); i++)
        {
            Element pkg = (Element) pkgs.item (i);
            String prefix = pkg.getAttribute ("name");
            // Builds full class names for the _mappings lookup: package "com.x" plus class "Foo"
            // gives "com.x.Foo", and an empty package name gives "Foo".
            prefix = (prefix.length () == 0) ? "" : prefix + ".";
            List classes = children (pkg, "class");
            for (int j = 0; j < classes.size (); j++)
            {
                Element cls = (Element) classes.get (j);
                // cm is null for classes not migrated in this run. Their fields then get a null
                // mapping, and any inverse extension on them is removed.
                ClassMapping cm = (ClassMapping) _mappings.get (prefix
                    + cls.getAttribute ("name"));
                renameExtensions (cls, _classKeys, null);
                List fields = children (cls, "field");
                for (int k = 0; k < fields.size (); k++)
                {
                    Element field = (Element) fields.get (k);
                    FieldMapping fm = null;
                    // The old mapping is used only when the class declares the named field;
                    // otherwise fm stays null.
                    if (cm != null && cm.getMetaData ().getDeclaredField
                        (field.getAttribute ("name")) != null)
                        fm = FieldMapping.getInstance (cm.getMetaData ().
                            getDeclaredField (field.getAttribute ("name")));
                    renameExtensions (field, _fieldKeys, fm);
                    // Non-extension child elements of a field, such as its collection or map
                    // element, get their extensions renamed with the same field mapping.
                    List colls = children (field, null);
                    for (int m = 0; m < colls.size (); m++)
                        renameExtensions ((Element) colls.get (m),
                            _fieldKeys, fm);
                }
            }
        }

        // The backup is made after the document is fully edited in memory and before the file is
        // overwritten.
        Files.backup (file);
        try
        {
            Transformer trans = TransformerFactory.newInstance ().
                newTransformer ();
            // The transformer's own declaration is suppressed because a UTF-8 declaration is
            // written by hand just before the body, so exactly one appears.
            trans.setOutputProperty (OutputKeys.OMIT_XML_DECLARATION, "yes");
            // The doctype is carried over only when it has a system id; the public id is added
            // when present.
            if (doc.getDoctype () != null
                && doc.getDoctype ().getSystemId () != null)
            {
                if (doc.getDoctype ().getPublicId () != null)
                    trans.setOutputProperty (OutputKeys.DOCTYPE_PUBLIC,
                        doc.getDoctype ().getPublicId ());
                trans.setOutputProperty (OutputKeys.DOCTYPE_SYSTEM,
                    doc.getDoctype ().getSystemId ());
            }
            // Opening the stream truncates the original file, which is why the backup comes first;
            // the stream is closed even if the transform fails.
            FileOutputStream out = new FileOutputStream (file);
            try
            {
                out.write ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n".
                    getBytes ("UTF-8"));
                trans.transform (new DOMSource (doc), new StreamResult (out));
            }
            finally
            {
                out.close ();
            }
        }
        catch (IOException ioe)
        {
            // I/O errors pass through unchanged; transformer errors are wrapped so the method only
            // throws IOException.
            throw ioe;
        }
        catch (Exception e)
        {
            throw new IOException (e.toString (), e);
        }
        _log.info (_loc.get ("mig-meta", file));
    }

    /**
     * Rename the product's extensions directly below the element; keys
     * moved to the mapping are removed. An old inverse relation becomes
     * an inverse owner on the side that does not own the relation.
     */
    private static void renameExtensions (Element elem, Map keys,
        FieldMapping fm)
    {
        List exts = children (elem, "extension");
        for (int i = 0; i < exts.size (); i++)
        {
            Element ext = (Element) exts.get (i);
            String vendor = ext.getAttribute ("vendor-name");
            // Only "kodo" and "tt" vendor extensions are touched; both are written back with
            // vendor "kodo".
            if (!"kodo".equals (vendor) && !"tt".equals (vendor))
                continue;
            ext.setAttribute ("vendor-name", "kodo");
            String key = ext.getAttribute ("key");
            // An inverse flag survives as "inverse-owner" only on the non-owning side: a
            // one-to-many, a read-only many-to-many, or an inverse one-to-one. With a null or any
            // other mapping it is removed.
            if ("inverse".equals (key))
            {
                if (fm instanceof OneToManyMapping
                    || (fm instanceof ManyToManyMapping
                    && ((ManyToManyMapping) fm).isReadOnly ())
                    || (fm instanceof OneToOneMapping
                    && ((OneToOneMapping) fm).isInverse ()))
                    ext.setAttribute ("key", "inverse-owner");
                else
                    remove (ext);
            }
            else if (key.endsWith ("-pk-column")
                || key.endsWith ("-data-column")
                || key.endsWith ("-ref-column"))
                remove (ext);
            else if (keys.containsKey (key))
            {
                // Keys absent from the table are left as they are, apart from the vendor rename.
                String cur = (String) keys.get (key);
                if (cur == null)
                    remove (ext);
                else
                {
                    ext.setAttribute ("key", cur);
                    // An index value other than "false", such as an index name, becomes "true",
                    // because the new key holds only a flag.
                    if ("jdbc-indexed".equals (cur) && !"false".equals
                        (ext.getAttribute ("value")))
                        ext.setAttribute ("value", "true");
                }
            }
        }
    }

    /**
     * Remove the element with the white space before it; a parent left
     * without elements loses its white space too.
     */
    private static void remove (Element elem)
    {
        Node parent = elem.getParentNode ();
        // Removing the whitespace before the element prevents a blank line where the extension
        // used to be.
        Node prev = elem.getPreviousSibling ();
        if (prev != null && prev.getNodeType () == Node.TEXT_NODE
            && prev.getNodeValue ().trim ().length () == 0)
            parent.removeChild (prev);
        parent.removeChild (elem);
        // children with null excludes extensions, so both lists are checked. When only whitespace
        // remains, it is cleared: for example, a field whose one extension was removed is left
        // with no child nodes.
        if (children ((Element) parent, null).isEmpty ()
            && children ((Element) parent, "extension").isEmpty ()
            && parent.getTextContent ().trim ().length () == 0)
            while (parent.getFirstChild () != null)
                parent.removeChild (parent.getFirstChild ());
    }

    /**
     * The child elements of the given name; any but extensions for null.
     */
    private static List children (Element elem, String name)
    {
        // Returns a separate list, so callers can remove nodes from the document while walking it.
        List list = new ArrayList ();
        for (Node n = elem.getFirstChild (); n != null; n = n.
            getNextSibling ())
        {
            if (n.getNodeType () != Node.ELEMENT_NODE)
                continue;
            // With a null name every element except extensions matches; with a name, only elements
            // of exactly that name match, among direct children only.
            if (name == null ? !"extension".equals (n.getNodeName ())
                : name.equals (n.getNodeName ()))
                list.add (n);
        }
        return list;
    }
}
