package kodo.jdbc.migration.kodo2.meta;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import javax.xml.parsers.SAXParser;

import kodo.jdbc.migration.kodo2.util.ClassResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import serp.util.Localizer;
import serp.xml.DocTypeReader;
import serp.xml.XMLFactory;

/**
 * Base SAX handler for parsing metadata.
 */
public abstract class MetaDataParser
    extends DefaultHandler {

    private static Localizer _loc =
        Localizer.forPackage(MetaDataParser.class);

    private final Log _log;
    private String _sourceName = null;
    private final ClassResolver _resolver;
    private Collection _metas = null;
    private StringBuffer _text = null;
    private Class _curType = null;

    /**
     * Create a parser with the given resolver to find classes.
     */
    public MetaDataParser(ClassResolver resolver) {
        _log = LogFactory.getFactory().getLog("kodo.MetaData");
        if (resolver == null)
            throw new IllegalArgumentException();
        _resolver = resolver;
    }

    /**
     * Return the configured resolver.
     */
    public ClassResolver getClassResolver() {
        if (_resolver == null)
            throw new IllegalStateException("_resolver == null");
        return _resolver;
    }

    /**
     * Parse metadata for the given type.
     */
    public Collection parseMetaData(Class type, boolean validate)
        throws SAXException {
        if (type == null)
            throw new NullPointerException("type == null");

        // look for a resource named after the class first, then fall
        // back to package-level resources
        String fullName = type.getName();

        // first check class name
        int dot = fullName.lastIndexOf('.');
        // With no dot, lastIndexOf gives -1 and substring(0) keeps the whole name; for "a.b.C"
        // this yields "C".
        String className = fullName.substring(dot + 1);

        // then check package name (adjacent to the class file)
        String parent = (dot == -1) ? "" : fullName.substring(0, dot);
        // For "a.b.C" parent is "a.b" and pkgName is "b"; in the default package both are empty.
        dot = parent.lastIndexOf('.');
        String pkgName = parent.substring(dot + 1);

        // then check parent directory's package
        parent = parent.substring(0, dot + 1);
        // For "a.b.C" this gives "/a/b". The leading slash makes getResource search from the
        // classpath root rather than the class's package.
        String upDirPkg = (parent + pkgName).replace('.', '/');
        upDirPkg = "/" + upDirPkg;

        String suffix = "." + getExtension();

        // search order
        String[] resourceNames = new String[] {
            className,
            pkgName,
            upDirPkg,
            "package",
            "/system",
        };

        URL url = null;
        int i;
        // Stops at the first match, leaving i one past the matching index, which is why the trace
        // message reads resourceNames[--i].
        for (i = 0; url == null && i < resourceNames.length; i++) {
            // try to find a resource file from these base names,
            // relative to the target class
            url = type.getResource(resourceNames[i] + suffix);
        }

        // When no resource is found, the shared immutable empty list is returned, not null.
        if (url == null)
            return Collections.EMPTY_LIST;

        if (_log.isTraceEnabled())
            _log.trace("found JDO resource " + resourceNames[--i] + suffix
                + " for " + type.getName() + " at " + url);
        try {
            _curType = type;
            return parseMetaData(url, validate);
        } finally {
            // Runs even if parsing fails. The inner parse has already called reset, so overrides
            // must tolerate being called twice.
            reset();
        }
    }

    /**
     * Parse metadata for the given URL.
     */
    public Collection parseMetaData(URL url, boolean validate)
        throws SAXException {
        if (url == null)
            return Collections.EMPTY_LIST;
        try {
            return parseMetaData(new InputStreamReader(url.openStream()),
                url.toString(), validate);
        } catch (IOException ioe) {
            throw new SAXException(url.toString() + ": " + ioe.toString());
        }
    }

    /**
     * Parse metadata from the given reader.
     */
    public Collection parseMetaData(Reader xml, String sourceName,
        boolean validate) throws SAXException {
        _sourceName = sourceName;
        SAXParser parser = XMLFactory.getSAXParser(validate, false);
        try {
            // The doctype is only injected when validating; the default getDocType returns null.
            if (validate)
                xml = new DocTypeReader(xml, getDocType());
            // A fresh collection is created per parse. reset later nulls only the field, so the
            // returned list stays usable, but addMetaData outside a parse fails.
            _metas = new LinkedList();
            parser.parse(new InputSource(xml), this);
            if (_log.isTraceEnabled())
                _log.trace("parsed " + sourceName + ": " + _metas);
            return _metas;
        } catch (IOException ioe) {
            throwException(ioe.toString());
            return null;
        } finally {
            reset();
        }
    }

    /**
     * Recoverable parser errors are escalated, so any validation error aborts the parse.
     */
    public void error(SAXParseException se)
        throws SAXException {
        throwException(se.toString());
    }

    public void fatalError(SAXParseException se)
        throws SAXException {
        throwException(se.toString());
    }

    public void startElement(String uri, String name, String qName,
        Attributes attrs) throws SAXException {
        // Subclasses dispatch on the qualified name; the namespace URI and local name are dropped.
        startElement(qName, attrs);
    }

    public void endElement(String uri, String name, String qName)
        throws SAXException {
        endElement(qName);
        // Clearing here means getText sees only text since the previous end tag, including any
        // text before this element's start tag.
        _text = null;
    }
    
    /**
     * SAX may split one text run across several calls, so the chunks are accumulated.
     */
    public void characters(char[] ch, int start, int length) {
        if (_text == null)
            _text = new StringBuffer();
        _text.append(ch, start, length);
    }

    /**
     * Start an element during parsing. Subclasses should concentrate
     * on implementing this method rather than the SAX handling methods.
     */
    protected abstract void startElement(String qName, Attributes attrs)
        throws SAXException;

    /**
     * End an element during parsing. Subclasses should concentrate
     * on implementing this method rather than the SAX handling methods.
     */
    protected abstract void endElement(String qName)
        throws SAXException;

    /**
     * Return the standard filename extension for resources this parser
     * can parse.
     */
    protected abstract String getExtension();

    /**
     * Reset type-specific parsing state.
     */
    protected void reset() {
        _metas = null;
    }

    /**
     * Return doctype data to prepend to files before parsing. Default
     * is unregistered.
     */
    protected Reader getDocType()
        throws IOException {
        return null;
    }

    /**
     * Add a metadata object to the current collection.
     */
    protected void addMetaData(Object meta) {
        _metas.add(meta);
    }


    /**
     * Return all text gathered since the last endElement call.
     */
    protected String getText() {
        return (_text == null) ? "" : _text.toString().trim();
    }


    /**
     * Throws a SAXException with the right context for better warning and
     * error reporting.
     */
    protected void throwException(String msg)
        throws SAXException {
        // The source name is the URL or name given to parseMetaData; outside a parse it may be
        // null.
        throw new SAXException(_sourceName + ": " + msg);
    }

}
