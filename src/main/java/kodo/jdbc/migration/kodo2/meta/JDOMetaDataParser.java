/*
 * Reads JDO metadata XML into class and field metadata, at most once per source string for each
 * class resolver, with the record of parsed sources kept in a static map shared by all instances.
 * For each accepted source, parseMetaData resolves the source URL to a local file when it is a
 * file URL, then hands the reader to the inherited parser. The class and element hooks share
 * state: _meta is the class being built, _field is the field being built, and _skip is set for a
 * class that is already cached. Array, collection, map and extension elements act on the current
 * field, so they depend on startField having set _field first. reset clears this state.
 */
package kodo.jdbc.migration.kodo2.meta;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.UserException;
import kodo.meta.JDOEntityResolver;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import serp.util.Localizer;

/**
 * Parses JDO metadata into <code>ClassMetaData</code> and
 * <code>FieldMetaData</code> instances.
 */
public class JDOMetaDataParser extends CFMetaDataParser {

	/**
	 * Message bundle for this package; the class object is loaded once and kept in
	 * jdoMetaDataParserClass.
	 */
	private static Localizer _loc = Localizer.forPackage(
			JDOMetaDataParser.jdoMetaDataParserClass == null ? (JDOMetaDataParser.jdoMetaDataParserClass = loadClass("kodo.jdbc.migration.kodo2.meta.JDOMetaDataParser")) : JDOMetaDataParser.jdoMetaDataParserClass);

	private static final Log _metaLog = LogFactory.getLog("kodo.MetaData");
	/**
	 * Extensions from these vendors are stored under their bare key; any other vendor's extensions
	 * keep the vendor name.
	 */
	private static final String[] _vendors = new String[]{ "tt", "kodo" };

	// static mapping of class resolvers to the set of sources they've
	// already parsed
	private static Map _parsed = new HashMap();

	/**
	 * Non-null only between startClass and endClass of a class that is not skipped.
	 */
	private ClassMetaData _meta = null;
	/**
	 * Stays null for a field of an enhanced class that has no declared metadata, so that field's
	 * attributes and nested collection, map and array elements are ignored.
	 */
	private FieldMetaData _field = null;
	private File _file = null;
	/**
	 * While true, every element hook returns at once, until endClass clears it.
	 */
	private boolean _skip = false;

	static Class jdoMetaDataParserClass;

	public JDOMetaDataParser(ClassResolver resolver) {
		super(resolver);
	}

	public Collection parseMetaData(Reader xml, String source, boolean validate)
			throws SAXException {
		// don't parse a source again that this resolver has already parsed
		synchronized (_parsed) {
			ClassResolver cl = getClassResolver();
			Set s = (Set) _parsed.get(cl);
			if (s == null) {
				s = new HashSet();
				_parsed.put(cl, s);
			}
			// Set.add returns false for a repeat, so a second call with the same source and the
			// same resolver returns an empty set without reading the reader. Entries are never
			// removed, and a different resolver parses the source again.
			if (!s.add(source)) {
				if (_metaLog.isInfoEnabled())
					_metaLog.info(this + ": skipped already parsed source: "
							+ source);
				return Collections.EMPTY_SET;
			}
		}

		if (_metaLog.isInfoEnabled())
			_metaLog.info(this + ": parsing source: " + source);
		try {
			// A file URL must name an existing file; both a malformed URL and a missing
			// file report "no-file". Other URLs, such as jar entries, have no source file.
			URL url = new URL(source);
			// For example, "file:/tmp/my%20dir/a.jdo" first gives the path "/tmp/my%20dir/a.jdo";
			// if that does not exist, the decoded "/tmp/my dir/a.jdo" is tried.
			_file = "file".equals(url.getProtocol()) ? new File(url.getFile()) : null;
			if (_file != null && !_file.exists())
				_file = new File(URLDecoder.decode(url.getFile()));
			if (_file != null && !_file.exists()) throw new SAXException(_loc.get("no-file", source));
			return super.parseMetaData(xml, source, validate);
		} catch (MalformedURLException mue) {
			throw new SAXException(_loc.get("no-file", source));
		} finally {
			// Cleared on every exit so a later parse call cannot record a stale source file in
			// startClass.
			_file = null;
		}
	}

	protected String getExtension() {
		return "jdo";
	}

	protected void reset() {
		super.reset();
		_skip = false;
		_meta = null;
		_field = null;
	}

	protected Reader getDocType() throws IOException {
		// The doctype is a resource stored next to this class in its package.
		return new InputStreamReader(getClass().getResourceAsStream
				("jdo-doctype.rsrc"));
	}

	/**
	 * Documents that name the JDO DTD get the bundled copy, not a download.
	 */
	public InputSource resolveEntity(String publicId, String systemId) {
		return new JDOEntityResolver().resolveEntity(publicId, systemId);
	}

	protected void startClass(String className, Attributes attrs)
			throws SAXException {
		Class type = classForName(className);
		if (type == null)
			throw new UserException(_loc.get("no-class", className));
		// The class is already cached, so its whole element is skipped and the cached metadata is
		// kept.
		if (ClassMetaData.isCached(type)) {
			_skip = true;
			return;
		}

		_meta = new ClassMetaData(type);
		_meta.setSourceFile(_file);

		// getValue returns null for an attribute that is absent.
		_meta.setObjectIdClass(classForName(attrs.getValue
				("objectid-class")));
		_meta.setPersistenceCapableSuperclass(classForName
				(attrs.getValue("persistence-capable-superclass")));

		String extent = attrs.getValue("requires-extent");
		// Any value other than "true" sets false; if the attribute is absent, the value is left as
		// it was.
		if (extent != null)
			_meta.setRequiresExtent("true".equals(extent));

		String id = attrs.getValue("identity-type");
		// A missing or unrecognised identity-type leaves the identity type unchanged.
		if ("datastore".equals(id))
			_meta.setIdentityType(ClassMetaData.ID_DATASTORE);
		else if ("application".equals(id))
			_meta.setIdentityType(ClassMetaData.ID_APPLICATION);
		else if ("none".equals(id))
			_meta.setIdentityType(ClassMetaData.ID_NONE);
	}

	protected void endClass(String name) {
		if (_skip) {
			_skip = false;
			return;
		}
		addMetaData(_meta);
		_meta = null;
	}

	protected void startClassElement(String name, Attributes attrs)
			throws SAXException {
		if (_skip) return;

		// Only the first letter is checked: array, collection, map, field and extension elements.
		// Other names are ignored.
		switch (name.charAt(0)) {
			case 'a':
				startArray(attrs);
				break;
			case 'c':
				startCollection(attrs);
				break;
			case 'm':
				startMap(attrs);
				break;
			case 'f':
				startField(attrs);
				break;
			case 'e':
				startExtension(attrs);
				break;
		}
	}

	protected void endClassElement(String name) throws SAXException {
		if (_skip) return;

		// Only a field element clears state, so _field stays set across its nested elements until
		// the field closes.
		if (name.charAt(0) == 'f')
			endField();
	}

	protected void startField(Attributes attrs) throws SAXException {
		// check for declared field; if we've already run enhancement, fields
		// should already be declared
		String name = attrs.getValue("name");
		_field = _meta.getDeclaredField(name);
		if (_field == null) {
			if (_meta.isEnhanced())
				return;

			Class type = null;
			try {
				// Any reflection failure, such as no field of that name, is reported as
				// invalid-field.
				type = _meta.getDescribedType().getDeclaredField(name)
						.getType();
			} catch (Exception e) {
				throwException(_loc.get("invalid-field", new Object[]{
					name, getDeclaredClass()
				}));
			}
			_field = _meta.addField(name, type);
		}

		String val = attrs.getValue("persistence-modifier");
		// "none" marks the field invalid by setting its declared index to -1. "persistent" sets it
		// persistent, and any other value, such as "transactional", sets it non-persistent.
		if ("none".equals(val))
			_field.invalidate();
		else if (val != null)
			_field.setPersistent("persistent".equals(val));

		val = attrs.getValue("primary-key");
		if (val != null)
			_field.setPrimaryKey("true".equals(val));

		val = attrs.getValue("default-fetch-group");
		// An explicit value makes the field's finish step keep this setting and report it as
		// specified.
		if (val != null)
			_field.setInDefaultFetchGroup("true".equals(val));

		val = attrs.getValue("embedded");
		if (val != null)
			_field.setEmbedded("true".equals(val));

		val = attrs.getValue("null-value");
		// An unknown or absent null-value keeps the default, NULL_NONE.
		if ("none".equals(val))
			_field.setNullValue(FieldMetaData.NULL_NONE);
		else if ("default".equals(val))
			_field.setNullValue(FieldMetaData.NULL_DEFAULT);
		else if ("exception".equals(val))
			_field.setNullValue(FieldMetaData.NULL_EXCEPTION);
	}

	protected void endField() {
		_field = null;
	}

	protected void startArray(Attributes attrs) throws SAXException {
		if (_field == null) return;
		String val = attrs.getValue("embedded-element");
		if (val != null)
			_field.setEmbeddedElement("true".equals(val));
	}

	protected void startCollection(Attributes attrs) throws SAXException {
		if (_field == null) return;
		// Records that a collection element was seen, so that validation in the field's finish
		// step can reject it on a field whose type is not a collection.
		_field.setDeclaresCollection(true);

		String val = attrs.getValue("element-type");
		if (val != null)
			_field.setElementType(classForName(val));

		val = attrs.getValue("embedded-element");
		if (val != null)
			_field.setEmbeddedElement("true".equals(val));
	}

	protected void startMap(Attributes attrs) throws SAXException {
		if (_field == null) return;
		_field.setDeclaresMap(true);

		String val = attrs.getValue("value-type");
		// Map values share the element slots, which matches the field's finish step treating map
		// values as elements.
		if (val != null)
			_field.setElementType(classForName(val));

		val = attrs.getValue("embedded-value");
		if (val != null)
			_field.setEmbeddedElement("true".equals(val));

		val = attrs.getValue("key-type");
		if (val != null)
			_field.setKeyType(classForName(val));

		val = attrs.getValue("embedded-key");
		if (val != null)
			_field.setEmbeddedKey("true".equals(val));
	}

	protected void startExtension(Attributes attrs) {
		String vendor = attrs.getValue("vendor-name");
		boolean accepted = false;
		// The loop stops at the first match; a missing vendor-name is never accepted.
		for (int i = 0; !accepted && i < _vendors.length; i++)
			accepted = _vendors[i].equals(vendor);

		String key = attrs.getValue("key");
		String value = attrs.getValue("value");
		// A field-level extension takes precedence over the class. When neither _field nor _meta
		// is set, the extension is dropped.
		if (_field != null) {
			if (accepted)
				_field.addExtension(key, value);
			else
				_field.addExtension(vendor, key, value);
		} else if (_meta != null) {
			if (accepted)
				_meta.addExtension(key, value);
			else
				_meta.addExtension(vendor, key, value);
		}
	}

    /**
     * Turns a missing class into an error rather than a checked exception, so it can be used in
     * static initializers such as the one for _loc.
     */
    static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
