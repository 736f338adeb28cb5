/*
 * Reads JDO XML metadata documents with a SAX parser and turns each class element into
 * ClassMetaData, starting from the repository generator's defaults. The public parse methods
 * choose the source and class loader and record the sources they have seen in _parsed. The private
 * parse runs one Handler over the document, and the Handler collects that document's metadata.
 * Only after the whole document succeeds are identity types filled in and the metadata handed to
 * the repository. _loader and _pmLoader are shared by every parse of this parser.
 */
package kodo.meta;

import com.belridex.meta.MetaDataParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import kodo.conf.JDOConfiguration;
import kodo.util.FatalUserException;

import org.apache.commons.logging.Log;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import serp.util.Localizer;

/**
 * Parses JDO <code>.jdo</code> metadata. Each described class starts from
 * the defaults of the repository's {@link JDOMetaDataGenerator}, gets the
 * settings of the document, and is added to the repository. A source is
 * parsed once until {@link #clear}; found as a resource, once for the
 * classes of each loader.
 */
public class JDOMetaDataParser
    implements MetaDataParser
{
    private static final Localizer _loc = Localizer.forPackage
        (JDOMetaDataParser.class);

    /**
     * Back end field extensions that set a field property.
     */
    private static final String[] FIELD_EXTS = new String[]{ "fetch-group",
        "dependent", "element-dependent", "key-dependent", "inverse-owner",
        "lrs", "externalizer", "factory", "type" };

    private final JDOConfiguration _conf;
    /**
     * Keys of sources already parsed. For resource lookups a key is the class's loader joined to a
     * canonical path or URL; for parse(File) it is the bare canonical path.
     */
    private final Set _parsed = new HashSet ();
    private JDOMetaDataRepository _repos = null;
    private ClassLoader _loader = null;
    private ClassLoader _pmLoader = null;

    public JDOMetaDataParser (JDOConfiguration conf)
    {
        _conf = conf;
    }

    /**
     * The repository parsed metadata goes to; a new one using this parser
     * is made when none is set.
     */
    public synchronized JDOMetaDataRepository getRepository ()
    {
        // When none is set, a repository is built on this parser's configuration and handed this
        // parser.
        if (_repos == null)
            new JDOMetaDataRepositoryImpl (_conf).setParser (this);
        return _repos;
    }

    public synchronized void setRepository (JDOMetaDataRepository repos)
    {
        _repos = repos;
    }

    /**
     * The loader that the classes named in metadata are loaded with.
     */
    public void setClassLoader (ClassLoader loader)
    {
        _loader = loader;
    }

    /**
     * The loader given to the parsed metadata.
     */
    public void setPMClassLoader (ClassLoader loader)
    {
        _pmLoader = loader;
    }

    /**
     * Parse the metadata resources that may describe <code>cls</code>, in
     * the JDO order: <code>META-INF/package.jdo</code>,
     * <code>WEB-INF/package.jdo</code>, <code>package.jdo</code> of each
     * enclosing package, then <code>&lt;Class&gt;.jdo</code>. Stops once the
     * class is described.
     */
    public void parse (Class cls)
        throws IOException
    {
        // Loader order: the one set here, else the class's own, else the thread context loader,
        // since classes of the bootstrap loader report a null loader.
        ClassLoader loader = (_loader != null) ? _loader : cls.getClassLoader ();
        if (loader == null)
            loader = Thread.currentThread ().getContextClassLoader ();

        List names = new ArrayList ();
        names.add ("META-INF/package.jdo");
        names.add ("WEB-INF/package.jdo");
        names.add ("package.jdo");
        // For a class a.b.C the path is a/b/C. The loop adds a/package.jdo, then a/b/package.jdo,
        // and the last name added is a/b/C.jdo.
        String path = cls.getName ().replace ('.', '/');
        for (int i = path.indexOf ('/'); i != -1; i = path.indexOf ('/', i + 1))
            names.add (path.substring (0, i) + "/package.jdo");
        names.add (path + ".jdo");

        Enumeration urls;
        URL url;
        for (Iterator itr = names.iterator (); itr.hasNext ();)
        {
            // Every resource of one name across the loader's classpath is parsed before the class
            // is checked. Two jars that each hold META-INF/package.jdo are therefore both read.
            urls = loader.getResources ((String) itr.next ());
            while (urls.hasMoreElements ())
            {
                url = (URL) urls.nextElement ();
                File file = null;
                if ("file".equals (url.getProtocol ()))
                    file = new File (URLDecoder.decode (url.getPath (), "UTF-8"));
                // The key joins the class's own loader with the canonical path or URL. One
                // document is thus parsed once per loader, but again for classes of another
                // loader.
                String key = cls.getClassLoader () + " " + ((file != null)
                    ? file.getCanonicalPath () : url.toExternalForm ());
                if (!_parsed.add (key))
                    continue;

                // The stream is closed in finally even when parsing throws.
                InputStream in = url.openStream ();
                try
                {
                    InputSource src = new InputSource (in);
                    src.setSystemId (url.toExternalForm ());
                    parse (src, url.toExternalForm (), file, loader);
                }
                finally
                {
                    in.close ();
                }
            }
            // The check follows each name, so later and more specific names are read only while
            // cls is still undescribed.
            if (getRepository ().hasMetaData (cls))
                return;
        }
    }

    /**
     * Parse a metadata file; its classes remember it as their source file.
     */
    public void parse (File file)
        throws IOException
    {
        // A repeated file is skipped silently. The system id is the file URI, and the SAX parser
        // opens the file itself.
        if (!_parsed.add (file.getCanonicalPath ()))
            return;
        InputSource src = new InputSource (file.toURI ().toString ());
        parse (src, file.getPath (), file, null);
    }

    public void parse (Reader in, String sourceName)
        throws IOException
    {
        // Nothing is recorded in _parsed, so each call parses again, and the metadata gets no
        // source file.
        parse (new InputSource (in), sourceName, null, null);
    }

    /**
     * Forget the sources parsed so far.
     */
    public void clear ()
    {
        // Classes already added to the repository stay there, so a reparse skips them in
        // startClass.
        _parsed.clear ();
    }

    /**
     * Parse a document and add the classes it describes to the repository.
     */
    private void parse (InputSource src, String name, File file,
        ClassLoader loader)
        throws IOException
    {
        // Without a loader from parse(Class), classes load through the set loader or else the
        // thread context loader.
        if (loader == null)
            loader = (_loader != null) ? _loader
                : Thread.currentThread ().getContextClassLoader ();
        Log log = _conf.getLog ("kodo.MetaData");
        if (log.isInfoEnabled ())
            log.info (_loc.get ("parse-source", name));

        Handler handler = new Handler (file, loader);
        try
        {
            SAXParserFactory.newInstance ().newSAXParser ().parse (src,
                handler);
        }
        catch (SAXParseException spe)
        {
            // A SAXParseException carries the line number into the message, including those built
            // by Handler.error from its locator.
            throw new FatalUserException (_loc.get ("parse-error", name,
                new Integer (spe.getLineNumber ()), spe.getMessage ()), spe);
        }
        catch (SAXException se)
        {
            throw new FatalUserException (_loc.get ("parse-error", name,
                "?", se.getMessage ()), se);
        }
        catch (IOException ioe)
        {
            // An IOException passes through unwrapped. This catch must stay ahead of the catch of
            // Exception.
            throw ioe;
        }
        catch (Exception e)
        {
            // This catches the rest, such as a failure to configure the parser or a runtime
            // exception thrown from the handler.
            throw new FatalUserException (_loc.get ("parse-error", name, "?",
                e.toString ()), e);
        }

        JDOMetaDataRepository repos = getRepository ();
        ClassMetaData meta;
        // Metadata reaches the repository only after the whole document has parsed, so a failing
        // document adds none of its classes. Identity is resolved here rather than in startClass
        // because a superclass may be described later in the same document.
        for (Iterator itr = handler.metas.iterator (); itr.hasNext ();)
        {
            meta = (ClassMetaData) itr.next ();
            if (!handler.idSet.contains (meta))
                meta.setIdentityType (identityType (meta, handler));
            repos.addMetaData (meta);
        }
    }

    /**
     * The identity type a class without an identity-type gets: its
     * superclass's, else application when it names an id class, else
     * datastore.
     */
    private int identityType (ClassMetaData meta, Handler handler)
    {
        // A class with an objectid-class gets application identity whatever its superclass.
        // Example: class B without one, whose superclass A is described in this document, takes
        // A's explicit type, or A's own derived type by recursion.
        Class sup = meta.getPCSuperclass ();
        if (meta.getObjectIdClass () != null || sup == null)
            return (meta.getObjectIdClass () != null) ? ClassMetaData.ID_APPLICATION : ClassMetaData.ID_DATASTORE;

        ClassMetaData supMeta = (ClassMetaData) handler.types.get (sup);
        if (supMeta != null)
            return (handler.idSet.contains (supMeta)) ? supMeta.
                getIdentityType () : identityType (supMeta, handler);
        // A superclass outside this document is looked up in the repository without requiring it
        // to exist; no metadata means datastore.
        supMeta = getRepository ().getMetaData (sup, _pmLoader, false);
        return (supMeta == null) ? ClassMetaData.ID_DATASTORE : supMeta.getIdentityType ();
    }

    /**
     * The SAX handler building the metadata of one document.
     */
    private class Handler
        extends DefaultHandler
    {
        /**
         * metas keeps the finished classes in document order. types maps each described Class to
         * its metadata for superclass lookups. idSet holds the metadata that had an explicit
         * identity-type attribute.
         */
        final List metas = new LinkedList ();
        final Map types = new HashMap ();
        final Set idSet = new HashSet ();

        private final File _file;
        private final ClassLoader _clsLoader;
        private Locator _locator = null;
        private String _pkg = "";
        private ClassMetaData _meta = null;
        private FieldMetaData _field = null;
        /**
         * True while inside a class element whose class is already described, so that element's
         * content is ignored.
         */
        private boolean _skip = false;
        /**
         * Stack of open extension elements, each an Object[] of target Extensions or null, vendor
         * and key. One entry is pushed per start tag and popped per end tag.
         */
        private final LinkedList _exts = new LinkedList ();

        public Handler (File file, ClassLoader loader)
        {
            _file = file;
            _clsLoader = loader;
        }

        public void setDocumentLocator (Locator locator)
        {
            _locator = locator;
        }

        public InputSource resolveEntity (String pub, String sys)
            throws SAXException
        {
            InputSource src = new JDOEntityResolver ().resolveEntity (pub,
                sys);
            // Any entity other than the JDO DTD resolves to empty input, so the SAX parser does
            // not open the external system id.
            return (src != null) ? src : new InputSource (new StringReader
                (""));
        }

        public void startElement (String uri, String local, String qName,
            Attributes attrs)
            throws SAXException
        {
            // Extension elements are still handled while skipping, so that pushes on _exts stay
            // matched with the pops in endElement.
            if (_skip && !"extension".equals (qName))
                return;
            // A package without a name resets to the empty package, and class names are then
            // looked up as given.
            if ("package".equals (qName))
                _pkg = (attrs.getValue ("name") == null) ? ""
                    : attrs.getValue ("name");
            else if ("class".equals (qName))
                startClass (attrs);
            else if ("field".equals (qName))
                startField (attrs);
            else if ("collection".equals (qName) || "array".equals (qName))
            {
                // This assumes the element sits inside a field element that set _field.
                String type = attrs.getValue ("element-type");
                if (type != null)
                    _field.setElementTypeName (type);
                String embed = attrs.getValue ("embedded-element");
                if (embed != null)
                    _field.setElementEmbedded ("true".equals (embed));
            }
            else if ("map".equals (qName))
                startMap (attrs);
            else if ("extension".equals (qName))
                startExtension (attrs);
        }

        public void endElement (String uri, String local, String qName)
        {
            // The pop comes before the skip test because startElement pushes for every extension,
            // skipped or not.
            if ("extension".equals (qName))
                _exts.removeLast ();
            else if (_skip && "class".equals (qName))
                _skip = false;
            else if (_skip)
                return;
            else if ("field".equals (qName))
                _field = null;
            else if ("class".equals (qName))
            {
                // Only a fully read class is recorded. Clearing _meta leaves later document-level
                // extensions without a target.
                metas.add (_meta);
                types.put (_meta.getDescribedType (), _meta);
                _meta = null;
            }
        }

        private void startClass (Attributes attrs)
            throws SAXException
        {
            Class type = classForName (attrs.getValue ("name"), true);
            // A class already in the repository or earlier in this document has its whole element
            // skipped, keeping the first description.
            if (getRepository ().hasMetaData (type) || types.containsKey (type))
            {
                _skip = true;
                return;
            }

            // Generator defaults come first, and the attributes below override them.
            _meta = getRepository ().getGenerator ().generateMetaData (type);
            _meta.setSourceFile (_file);
            _meta.setPMClassLoader (_pmLoader);
            // An absent attribute gives null here and replaces any superclass the generator
            // assumed.
            _meta.setPCSuperclass (classForName (attrs.getValue
                ("persistence-capable-superclass"), false));
            _meta.setObjectIdClass (classForName (attrs.getValue
                ("objectid-class"), false));
            // The class requires an extent unless the attribute is exactly false.
            _meta.setRequiresExtent (!"false".equals (attrs.getValue
                ("requires-extent")));

            String id = attrs.getValue ("identity-type");
            if (id != null)
            {
                idSet.add (_meta);
                // Any identity-type other than application or nondurable, including datastore,
                // means datastore. Joining idSet makes identityType leave this class alone.
                if ("application".equals (id))
                    _meta.setIdentityType (ClassMetaData.ID_APPLICATION);
                else if ("nondurable".equals (id))
                    _meta.setIdentityType (ClassMetaData.ID_NONDURABLE);
                else
                    _meta.setIdentityType (ClassMetaData.ID_DATASTORE);
            }
        }

        private void startField (Attributes attrs)
            throws SAXException
        {
            String name = attrs.getValue ("name");
            // The field is looked up among the managed declared fields, then the unmanaged ones. A
            // field in neither list is reflected from the described class; only its own declared
            // fields count, not inherited ones, and a missing one fails the parse.
            _field = _meta.getDeclaredField (name);
            FieldMetaData[] unmanaged = _meta.getDeclaredUnmanagedFields ();
            for (int i = 0; _field == null && i < unmanaged.length; i++)
                if (unmanaged[i].getName ().equals (name))
                    _field = unmanaged[i];
            if (_field == null)
            {
                Class type;
                try
                {
                    type = _meta.getDescribedType ().getDeclaredField (name).
                        getType ();
                }
                catch (NoSuchFieldException nsfe)
                {
                    throw error (_loc.get ("no-field", name,
                        _meta.getDescribedType ()));
                }
                _field = new FieldMetaDataImpl (name, type);
                _meta.addDeclaredField (_field);
            }
            // This marks the field as named in metadata, and the serializer always writes explicit
            // fields.
            _field.setExplicit (true);

            // Codes 0, 1 and 3 are the values the serializer maps back. An absent or other value
            // keeps the generated management.
            String val = attrs.getValue ("persistence-modifier");
            if ("none".equals (val))
                _field.setManagement (0);
            else if ("transactional".equals (val))
                _field.setManagement (1);
            else if ("persistent".equals (val))
                _field.setManagement (3);

            // Always set, so an absent primary-key means false.
            _field.setPrimaryKey ("true".equals (attrs.getValue
                ("primary-key")));
            // An absent or unknown null-value resets to 0, which the serializer writes as none.
            val = attrs.getValue ("null-value");
            if ("default".equals (val))
                _field.setNullValue (1);
            else if ("exception".equals (val))
                _field.setNullValue (2);
            else
                _field.setNullValue (0);

            // These two change only when present and otherwise keep the generator's defaults.
            val = attrs.getValue ("default-fetch-group");
            if (val != null)
                _field.setInDefaultFetchGroup ("true".equals (val));
            val = attrs.getValue ("embedded");
            if (val != null)
                _field.setEmbedded ("true".equals (val));
        }

        private void startMap (Attributes attrs)
        {
            // value-type and embedded-value reuse the element settings that collections and arrays
            // use.
            String val = attrs.getValue ("key-type");
            if (val != null)
                _field.setKeyTypeName (val);
            val = attrs.getValue ("value-type");
            if (val != null)
                _field.setElementTypeName (val);
            val = attrs.getValue ("embedded-key");
            if (val != null)
                _field.setKeyEmbedded ("true".equals (val));
            val = attrs.getValue ("embedded-value");
            if (val != null)
                _field.setElementEmbedded ("true".equals (val));
        }

        /**
         * Add the extension to the enclosing extension, field, class or
         * nothing (document and package extensions are not kept).
         */
        private void startExtension (Attributes attrs)
        {
            String vendor = attrs.getValue ("vendor-name");
            String key = attrs.getValue ("key");
            String value = attrs.getValue ("value");

            Extensions exts = null;
            // Inside another extension, the target is the nested extensions of the parent's vendor
            // and key, created on demand. A parent that stored nothing passes null down, so its
            // children are dropped too.
            if (!_exts.isEmpty ())
            {
                Object[] parent = (Object[]) _exts.getLast ();
                if (parent[0] != null)
                    exts = ((Extensions) parent[0]).getEmbeddedExtensions
                        ((String) parent[1], (String) parent[2], true);
            }
            else if (!_skip && _field != null)
                exts = _field;
            else if (!_skip)
                exts = _meta;

            if (exts != null && key != null)
            {
                exts.addExtension (vendor, key, value);
                // Only kodo extensions placed directly on a field are also applied as field
                // properties.
                if (exts == _field && Extensions.KODO.equals (vendor))
                    setFieldExtension (key, value);
            }
            // The entry is pushed even when nothing was stored, keeping the stack in step with
            // endElement. A null key records a null target, so nested extensions are dropped.
            _exts.add (new Object[]{ (key == null) ? null : exts, vendor,
                key });
        }

        /**
         * Apply a kodo field extension that stands for a field property.
         */
        private void setFieldExtension (String key, String value)
        {
            // A boolean extension is true only for the exact value true.
            boolean bool = "true".equals (value);
            // The case numbers are positions in FIELD_EXTS; for example lrs is 5. A key not in the
            // array gives -1 and is ignored, and reordering the array changes the mapping.
            switch (Arrays.asList (FIELD_EXTS).indexOf (key))
            {
                case 0:
                    _field.setFetchGroup (value);
                    break;
                case 1:
                    _field.setDependent (bool);
                    break;
                case 2:
                    _field.setElementDependent (bool);
                    break;
                case 3:
                    _field.setKeyDependent (bool);
                    break;
                case 4:
                    _field.setInverseOwner (value);
                    break;
                case 5:
                    _field.setLRS (bool);
                    break;
                case 6:
                    _field.setExternalizer (value);
                    break;
                case 7:
                    _field.setFactory (value);
                    break;
                case 8:
                    _field.setTypeName (value);
                    break;
            }
        }

        /**
         * Load a class named in the document: as given, else in the
         * current package. Null for a null name unless required.
         */
        private Class classForName (String name, boolean required)
            throws SAXException
        {
            // An optional attribute that is absent gives null. A required absent name falls
            // through to the error.
            if (name == null && !required)
                return null;
            if (name != null)
            {
                // A dotted name tries itself, then the package-qualified form; a bare name tries
                // the package-qualified form first. With package a.b, C tries a.b.C then C, and
                // x.C tries x.C then a.b.x.C. In the empty package the second candidate is null
                // and is skipped.
                String[] names = new String[]{ name, (_pkg.length () == 0)
                    ? null : _pkg + "." + name };
                if (name.indexOf ('.') == -1)
                {
                    names[0] = names[1];
                    names[1] = name;
                }
                for (int i = 0; i < names.length; i++)
                {
                    if (names[i] == null)
                        continue;
                    // A failed load of one candidate moves on to the next, and linkage errors are
                    // treated like a missing class.
                    try
                    {
                        // initialized, so that an enhanced class registers
                        return Class.forName (names[i], true, _clsLoader);
                    }
                    catch (ClassNotFoundException cnfe)
                    {
                    }
                    catch (LinkageError le)
                    {
                    }
                }
            }
            throw error (_loc.get ("no-class", name));
        }

        private SAXException error (String msg)
        {
            // With a locator the error carries the current line, which parse puts in its message.
            if (_locator == null)
                return new SAXException (msg);
            return new SAXParseException (msg, _locator);
        }
    }
}
