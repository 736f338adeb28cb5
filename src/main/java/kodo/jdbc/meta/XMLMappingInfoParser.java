/*
 * Reads mapping XML with a SAX parser and adds the class mapping infos it finds to a repository
 * that is created from the configuration when first asked for. The public parse methods for URLs,
 * files and readers all end in one private parse that runs a Handler over the document and then
 * gives the handler's infos to the repository. URL and file sources are skipped when their key was
 * already parsed since the last clear. parse(Class) searches class-loader resources from the most
 * general names to the class's own and stops once the repository holds the class's info. Handler
 * keeps a stack of open class and field infos so that nested elements attach to the innermost one.
 */
package kodo.jdbc.meta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.util.FatalUserException;

import org.apache.commons.logging.Log;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import serp.util.Localizer;

/**
 * Parses <code>.mapping</code> XML into the mapping infos of its
 * repository: <code>&lt;mapping&gt;&lt;package name&gt;&lt;class
 * name&gt;</code> holding <code>jdbc-class-map</code>,
 * <code>jdbc-version-ind</code>, <code>jdbc-class-ind</code> and
 * <code>&lt;field name&gt;&lt;jdbc-field-map/&gt;</code> elements. The
 * <code>type</code> attribute is the mapping type; the others are the
 * info's attributes. A source is parsed once until {@link #clear}.
 */
public class XMLMappingInfoParser
    implements MappingInfoParser
{
    private static final Localizer _loc = Localizer.forPackage
        (XMLMappingInfoParser.class);

    private final JDBCConfiguration _conf;
    /**
     * Keys are canonical paths for local files and external URL forms otherwise; reader sources
     * are never recorded here.
     */
    private final Set _parsed = new HashSet ();
    private MappingInfoRepository _repos = null;

    public XMLMappingInfoParser (JDBCConfiguration conf)
    {
        _conf = conf;
    }

    /**
     * The repository parsed infos go to; never null.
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

    /**
     * Forget the sources parsed so far.
     */
    public void clear ()
    {
        _parsed.clear ();
    }

    public void parse (URL url)
        throws IOException
    {
        File file = null;
        // File URLs are decoded, e.g. file:/a%20b/x.mapping gives /a b/x.mapping, so the same file
        // reached as a URL or as a File gets the same canonical key.
        if ("file".equals (url.getProtocol ()))
            file = new File (URLDecoder.decode (url.getPath (), "UTF-8"));
        String key = (file != null) ? file.getCanonicalPath ()
            : url.toExternalForm ();
        // The key is recorded before parsing, so a duplicate returns at once, and a source that
        // fails to parse is not tried again until clear.
        if (!_parsed.add (key))
            return;

        InputStream in = url.openStream ();
        try
        {
            InputSource src = new InputSource (in);
            // The system id lets the parser resolve relative references in the document against
            // the URL.
            src.setSystemId (url.toExternalForm ());
            // file is only set for file URLs, so only infos read from those remember a source
            // file.
            parse (src, url.toExternalForm (), file);
        }
        finally
        {
            in.close ();
        }
    }

    /**
     * Parse a mapping file; its infos remember it as their source file.
     */
    public void parse (File file)
        throws IOException
    {
        if (!_parsed.add (file.getCanonicalPath ()))
            return;
        // The parser opens the file itself through its URI, used as the system id.
        parse (new InputSource (file.toURI ().toString ()), file.getPath (),
            file);
    }

    /**
     * Parse the mapping resources that may hold the info of
     * <code>cls</code>, in the order of the JDO metadata resources:
     * <code>META-INF/package.mapping</code>,
     * <code>WEB-INF/package.mapping</code>, the <code>package.mapping</code>
     * of each enclosing package, then <code>&lt;Class&gt;.mapping</code>.
     * Stops once the class has its info.
     */
    public void parse (Class cls)
        throws IOException
    {
        // A class whose info is already in the repository needs no search.
        if (getRepository ().getMappingInfo (cls, false) != null)
            return;
        ClassLoader loader = cls.getClassLoader ();
        // A class loaded by the bootstrap loader has a null loader, so the thread's context loader
        // is used instead.
        if (loader == null)
            loader = Thread.currentThread ().getContextClassLoader ();

        List names = new LinkedList ();
        names.add ("META-INF/package.mapping");
        names.add ("WEB-INF/package.mapping");
        names.add ("package.mapping");
        String path = cls.getName ().replace ('.', '/');
        // For class a.b.C the path is a/b/C: the slash at 1 adds a/package.mapping, the one at 3
        // adds a/b/package.mapping, and a/b/C.mapping follows.
        for (int i = path.indexOf ('/'); i != -1; i = path.indexOf ('/', i + 1))
            names.add (path.substring (0, i) + "/package.mapping");
        names.add (path + ".mapping");

        for (int i = 0; i < names.size (); i++)
        {
            // One name can match resources in several class-path entries; all of them are parsed
            // before the check.
            Enumeration urls = loader.getResources ((String) names.get (i));
            while (urls.hasMoreElements ())
                parse ((URL) urls.nextElement ());
            // Checking after each name means the more specific files are not read once a general
            // one has given the class its info.
            if (getRepository ().getMappingInfo (cls, false) != null)
                return;
        }
    }

    public void parse (Reader in, String sourceName)
        throws IOException
    {
        // Reader sources are not recorded in _parsed, so each call parses again, and their infos
        // have no source file.
        parse (new InputSource (in), sourceName, null);
    }

    private void parse (InputSource src, String name, File file)
        throws IOException
    {
        Log log = _conf.getLog ("kodo.MetaData");
        if (log.isInfoEnabled ())
            log.info (_loc.get ("parse-mapping", name));

        Handler handler = new Handler (file);
        try
        {
            SAXParserFactory.newInstance ().newSAXParser ().parse (src,
                handler);
        }
        catch (SAXParseException spe)
        {
            // Parse errors report their line number; the other failures below report "?".
            throw new FatalUserException (_loc.get ("mapping-parse-error",
                name, new Integer (spe.getLineNumber ()), spe.getMessage ()),
                spe);
        }
        catch (SAXException se)
        {
            throw new FatalUserException (_loc.get ("mapping-parse-error",
                name, "?", se.getMessage ()), se);
        }
        catch (IOException ioe)
        {
            // I/O failures are rethrown as they are, before the Exception clause below could wrap
            // them.
            throw ioe;
        }
        catch (Exception e)
        {
            throw new FatalUserException (_loc.get ("mapping-parse-error",
                name, "?", e.toString ()), e);
        }

        // Infos reach the repository only after the whole document parsed; a failing document adds
        // none.
        MappingInfoRepository repos = getRepository ();
        for (int i = 0; i < handler.infos.size (); i++)
            repos.addMappingInfo ((ClassMappingInfo) handler.infos.get (i));
    }

    /**
     * Builds the infos of one document.
     */
    private static class Handler
        extends DefaultHandler
    {
        /**
         * Class infos in document order, read by parse once the handler is done.
         */
        public final List infos = new LinkedList ();
        private final File _file;
        /**
         * Innermost open class or field info is last; class and field elements push in
         * startElement and pop in endElement.
         */
        private final LinkedList _stack = new LinkedList ();
        /**
         * Package of the enclosing package element, reset to null when it ends.
         */
        private String _pkg = null;

        public Handler (File file)
        {
            _file = file;
        }

        public void startElement (String uri, String local, String qName,
            Attributes attrs)
        {
            if ("package".equals (qName))
                _pkg = attrs.getValue ("name");
            else if ("class".equals (qName))
            {
                String name = attrs.getValue ("name");
                // A class in package a.b named C becomes a.b.C; a missing or empty package leaves
                // the name as written.
                if (_pkg != null && _pkg.length () > 0)
                    name = _pkg + "." + name;
                ClassMappingInfo info = new ClassMappingInfo (name);
                info.setSourceFile (_file);
                infos.add (info);
                _stack.addLast (info);
            }
            else if ("field".equals (qName))
            {
                FieldMappingInfo field = new FieldMappingInfo
                    (attrs.getValue ("name"));
                ((MappingInfo) _stack.getLast ()).addField (field);
                _stack.addLast (field);
            }
            else if ("jdbc-class-map".equals (qName)
                || "jdbc-field-map".equals (qName))
                fill ((MappingInfo) _stack.getLast (), attrs);
            else if ("jdbc-version-ind".equals (qName))
            {
                MappingInfo ind = new MappingInfo ();
                fill (ind, attrs);
                ((ClassMappingInfo) _stack.getLast ()).setVersionIndicator
                    (ind);
            }
            else if ("jdbc-class-ind".equals (qName))
            {
                MappingInfo ind = new MappingInfo ();
                fill (ind, attrs);
                ((ClassMappingInfo) _stack.getLast ()).setClassIndicator (ind);
            }
        }

        public void endElement (String uri, String local, String qName)
        {
            // Popping only for class and field matches the pushes in startElement and keeps the
            // stack balanced.
            if ("class".equals (qName) || "field".equals (qName))
                _stack.removeLast ();
            else if ("package".equals (qName))
                _pkg = null;
        }

        /**
         * <code>type</code> is the mapping type; the rest are attributes.
         */
        private static void fill (MappingInfo info, Attributes attrs)
        {
            for (int i = 0; i < attrs.getLength (); i++)
            {
                // Attributes are matched by qualified name, so a type attribute is never stored as
                // an ordinary attribute.
                if ("type".equals (attrs.getQName (i)))
                    info.setMappingType (attrs.getValue (i));
                else
                    info.addAttribute (attrs.getQName (i), attrs.getValue (i));
            }
        }
    }
}
