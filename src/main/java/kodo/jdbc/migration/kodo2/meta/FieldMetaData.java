package kodo.jdbc.migration.kodo2.meta;

import java.lang.reflect.Modifier;

import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.FatalInternalException;
import kodo.jdbc.migration.kodo2.util.FatalUserException;

import serp.util.Localizer;

/**
 * Meta-data for a single field of a PersistenceCapable class.
 */
public class FieldMetaData extends Extensions implements Comparable {

	/**
	 * Null-value policies set from the "null-value" attribute; 0 is also the initial value, so a
	 * field with no attribute reads as NULL_NONE.
	 */
	public static final int NULL_NONE = 0;
	public static final int NULL_DEFAULT = 1;
	public static final int NULL_EXCEPTION = 2;

	public static final String DEPENDENT = "dependent";
	public static final String ELEMENT_DEPENDENT = "element-dependent";
	public static final String KEY_DEPENDENT = "key-dependent";
	public static final String VALUE_DEPENDENT = "value-dependent";
	public static final String FETCH_GROUP = "fetch-group";

	public static final int TYPE_BOOLEAN = 0;
	public static final int TYPE_BYTE = 1;
	public static final int TYPE_CHAR = 2;
	public static final int TYPE_DOUBLE = 3;
	public static final int TYPE_FLOAT = 4;
	public static final int TYPE_INT = 5;
	public static final int TYPE_LONG = 6;
	public static final int TYPE_SHORT = 7;
	public static final int TYPE_STRING = 8;
	public static final int TYPE_OBJECT = 9;
	public static final int TYPE_ARRAY = 10;
	public static final int TYPE_COLLECTION = 11;
	public static final int TYPE_MAP = 12;
	public static final int TYPE_DATE = 13;
	public static final int TYPE_FCO = 14;
	public static final int TYPE_BOOLEAN_OBJ = 15;
	public static final int TYPE_BYTE_OBJ = 16;
	public static final int TYPE_CHAR_OBJ = 17;
	public static final int TYPE_DOUBLE_OBJ = 18;
	public static final int TYPE_FLOAT_OBJ = 19;
	public static final int TYPE_INT_OBJ = 20;
	public static final int TYPE_LONG_OBJ = 21;
	public static final int TYPE_SHORT_OBJ = 22;
	public static final int TYPE_BIGDECIMAL = 23;
	public static final int TYPE_BIGINTEGER = 24;
	public static final int TYPE_LOCALE = 25;
	public static final int TYPE_INTERFACE = 26;

	/**
	 * Tri-state for dfg and embedded settings: DEFAULT means not set in metadata, and finish()
	 * replaces it with a type-derived FALSE or TRUE.
	 */
	private static final int DEFAULT = 0;
	private static final int FALSE = 1;
	private static final int TRUE = 2;

	private static Localizer s_loc = Localizer.forPackage(
			FieldMetaData.fieldMetaDataClass == null ? (FieldMetaData.fieldMetaDataClass = loadClass("kodo.jdbc.migration.kodo2.meta.FieldMetaData")) : FieldMetaData.fieldMetaDataClass);

	private String _name = null;
	private Class _class = null;
	private int _nullValue = 0;

	private boolean _primKey = false;
	private boolean _persistent = true;
	private int _dfg = 0;
	private boolean _dfgSet = false;
	private int _embedded = 0;

	private int _index = 0;
	private int _decIndex = 0;

	private int _type = TYPE_OBJECT;
	private boolean _explicit = false;

	private Class _elementClass = objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
	private int _elementType = TYPE_OBJECT;
	private int _embeddedElement = 0;

	private Class _keyClass = objectClass == null ? (objectClass = loadClass("java.lang.Object")) : objectClass;
	private int _keyType = TYPE_OBJECT;
	private int _embeddedKey = 0;

	private ClassMetaData _owner = null;
	private ClassMetaData _meta = null;
	private ClassMetaData _keyMeta = null;
	private ClassMetaData _elementMeta = null;

	private boolean _declaresMap = false;
	private boolean _declaresCollection = false;

	/**
	 * The type code is fixed from the declared class here; for arrays the element class comes from
	 * the component type, so a later element-type attribute can still override it.
	 */
	FieldMetaData(String name, Class type, boolean explicit, ClassMetaData owner) {
		_name = name;
		_class = type;
		_explicit = explicit;
		_owner = owner;

		_type = getTypeCode(_class);
		if (_type == TYPE_ARRAY) setElementType(type.getComponentType());
	}

	/**
	 * Error checking on parsing completion.
     */
	void finish(ClassResolver loader, JDOMetaDataParser parser, boolean validate) {
		// Defaults for simple types: in the default fetch group and embedded. The switch lowers
		// these for references and containers.
		int dfg = TRUE;
		int embedded = TRUE;
		int embeddedKey = TRUE;
		int embeddedElement = TRUE;

		switch (_type) {
			case TYPE_OBJECT:
				dfg = FALSE;
				// A non-null result means the field type has its own class metadata, so the field
				// becomes a first-class reference that is neither in the default fetch group nor
				// embedded.
				_meta = ClassMetaData.getInstance(_class, loader, parser, validate);
				if (_meta != null) {
					_type = TYPE_FCO;
					embedded = FALSE;
				}
				break;
			case TYPE_MAP:
				_keyMeta = ClassMetaData.getInstance(_keyClass, loader, parser, validate);
				if (_keyType == TYPE_OBJECT && _keyMeta != null) {
					_keyType = TYPE_FCO;
					embeddedKey = FALSE;
				}
				if (validate && getDeclaresCollection())
					throw new FatalUserException(s_loc.get("map-declares-collection", _owner.getDescribedType().getName(), _name));
				// fall through to handle the map values like elements
			case TYPE_ARRAY:
			case TYPE_COLLECTION:
				embedded = FALSE;
				dfg = FALSE;
				_elementMeta = ClassMetaData.getInstance(_elementClass, loader, parser, validate);
				if (_elementType == TYPE_OBJECT && _elementMeta != null) {
					_elementType = TYPE_FCO;
					embeddedElement = FALSE;
				}
				if (_type == TYPE_COLLECTION && validate && getDeclaresMap())
					throw new FatalUserException(s_loc.get("collection-declares-map", _owner.getDescribedType().getName(), _name));
		}

		// Arrays are stored embedded by default, overriding the FALSE set by the container branch
		// above.
		if (_type == TYPE_ARRAY) embedded = TRUE;

		// An explicit dfg attribute leaves _dfg non-DEFAULT, and that alone marks it as specified.
		if (_dfg == DEFAULT) {
			_dfgSet = false;
			_dfg = dfg;
		}
		else _dfgSet = true;
		if (_embedded == DEFAULT) _embedded = embedded;
		if (_embeddedKey == DEFAULT) _embeddedKey = embeddedKey;
		if (_embeddedElement == DEFAULT) _embeddedElement = embeddedElement;

		// A collection element is only valid on a collection field and a map element only on a map
		// field; any other combination fails when validating.
		if (validate && _type != TYPE_COLLECTION && getDeclaresCollection())
			throw new FatalUserException(s_loc.get("field-declares-collection", _owner.getDescribedType().getName(), _name));
		if (validate && _type != TYPE_MAP && getDeclaresMap())
			throw new FatalUserException(s_loc.get("field-declares-map", _owner.getDescribedType().getName(), _name));
	}

	public ClassMetaData getOwner() {
		return _owner;
	}

	/**
	 * The field name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Return the absolute field index. This number is based on all the declared
	 * fields of all superclasses. Unlike declared index, it can only be used
	 * once meta-data parsing has fully completed.
	 */
	public int getIndex() {
		// The absolute index is only meaningful after the owner finishes parsing, so this check
		// runs first.
		_owner.checkFinished();
		return _index;
	}

	/**
	 * Return the field index of the java field.
	 */
	public int getDeclaredIndex() {
		return _decIndex;
	}

	/**
	 * The field's type.
	 */
	public Class getType() {
		return _class;
	}

	/**
	 * Metadata for the field type, if it is FCO; null otherwise.
	 */
	public ClassMetaData getTypeMetaData() {
		return _meta;
	}

	/**
	 * Type code for this field.
	 */
	public int getTypeCode() {
		return _type;
	}

	/**
	 * True if this is a persistent field.
	 */
	public boolean isPersistent() {
		return _persistent;
	}

	/**
	 * True if this is part of the primary key for the declaring class.
	 */
	public boolean isPrimaryKey() {
		return _primKey;
	}

	/**
	 * The field flags for this field: the serializable bit plus the
	 * read/write mediation bits.
	 */
	public byte getFieldFlag() {
		// 16 marks primitive or Serializable types. Then: unmanaged gets 4, primary key 8, a
		// default-fetch-group field 5, and any other field 10. For example, a persistent int in
		// the default fetch group gives 16|5 = 21.
		byte flags = 0;
		if (_class.isPrimitive() || (serializableClass == null ? (serializableClass = loadClass("java.io.Serializable")) : serializableClass).isAssignableFrom(_class))
			flags = 16;
		if (!_persistent)
			flags |= 4;
		else if (_primKey)
			flags |= 8;
		else if (_dfg == TRUE)
			flags |= 5;
		else
			flags |= 10;
		return flags;
	}

	public int getNullValue() {
		return _nullValue;
	}

	public boolean isExplicit() {
		return _explicit;
	}

	/**
	 * Whether the field is in the default fetch group. A field starts in the
	 * default fetch group unless one of the following is true:
	 * <ul>
	 *  <li> Field is unmanaged </li>
	 *  <li> Field is managed, but is explicitly made non dfg </li>
	 *  <li> Field is a FCO or collection/map, and is not explicitly made dfg</li>
	 *  <li> Field is part of the primary key </li>
	 * </ul>
	 */
	public boolean isInDefaultFetchGroup() {
		// Primary-key and non-persistent fields are never reported in the default fetch group,
		// whatever _dfg holds.
		return _dfg == TRUE && _persistent && !_primKey;
	}

	public boolean isDefaultFetchGroupSpecified() {
		return _dfgSet;
	}

	/**
	 * Whether this is an embedded field.
	 */
	public boolean isEmbedded() {
		return _embedded == TRUE;
	}

	/**
	 * The type of the element (for arrays, collections, or maps); null value
	 * for other types.
	 */
	public Class getElementType() {
		switch (_type) {
			case TYPE_ARRAY:
			case TYPE_COLLECTION:
			case TYPE_MAP: return _elementClass;
			default: return null;
		}
	}

	/**
	 * Metadata for the element type, if it is FCO; null otherwise.
	 */
	public ClassMetaData getElementTypeMetaData() {
		return _elementMeta;
	}

	/**
	 * Element type code (for arrays, collections, and maps); -1 for other types.
	 */
	public int getElementTypeCode() {
		switch (_type) {
			case TYPE_ARRAY:
			case TYPE_COLLECTION:
			case TYPE_MAP: return _elementType;
			default: return -1;
		}
	}

	/**
	 * Whether the element of an array or collection, or the value of a map,
	 * is embedded.
	 */
	public boolean isEmbeddedElement() {
		return _embeddedElement == TRUE;
	}

	/**
	 * The key class, for map fields, or null for other types.
	 */
	public Class getKeyType() {
		return (_type == TYPE_MAP) ? _keyClass : null;
	}

	/**
	 * Metdata for the key type, if it is fco; null otherwise.
	 */
	public ClassMetaData getKeyTypeMetaData() {
		return _keyMeta;
	}

	/**
	 * Key type code; -1 for other types.
	 */
	public int getKeyTypeCode() {
		return (_type == TYPE_MAP) ? _keyType : -1;
	}

	/**
	 * Whether the key of a map field is embedded.
	 */
	public boolean isEmbeddedKey() {
		return _embeddedKey == TRUE;
	}

	/**
	 * Type code based on the class of field.
	 */
	private static int getTypeCode(Class type) {
		// Types that are not persistent by default stay OBJECT; finish() may later promote them to
		// FCO.
		if (!ClassMetaData.isDefaultPersistent(type))
			return TYPE_OBJECT;

		if (type.isPrimitive()) {
			// Primitive names are told apart by their first letter; only "boolean" and "byte"
			// share one, so boolean is tested directly.
			switch (type.getName().charAt(0)) {
				case 'b':
					return ((type == Boolean.TYPE) ? TYPE_BOOLEAN : TYPE_BYTE);
				case 'c':
					return TYPE_CHAR;
				case 's':
					return TYPE_SHORT;
				case 'i':
					return TYPE_INT;
				case 'l':
					return TYPE_LONG;
				case 'f':
					return TYPE_FLOAT;
				case 'd':
					return TYPE_DOUBLE;
			}
		}
		if (type.isArray())
			return TYPE_ARRAY;

        // Collection and Map are checked before the exact-class tests, so any implementation type
        // maps to the container code.
        if ((collectionClass == null ? (collectionClass = loadClass("java.util.Collection")) : collectionClass).isAssignableFrom(type))
            return TYPE_COLLECTION;

        if ((mapClass == null ? (mapClass = loadClass("java.util.Map")) : mapClass).isAssignableFrom(type))
            return TYPE_MAP;

		if (type == (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass))
			return TYPE_STRING;
		if (type == (dateClass == null ? (dateClass = loadClass("java.util.Date")) : dateClass))
			return TYPE_DATE;
		if (type == (bigIntegerClass == null ? (bigIntegerClass = loadClass("java.math.BigInteger")) : bigIntegerClass))
			return TYPE_BIGINTEGER;
		if (type == (bigDecimalClass == null ? (bigDecimalClass = loadClass("java.math.BigDecimal")) : bigDecimalClass))
			return TYPE_BIGDECIMAL;
		if (type == (localeClass == null ? (localeClass = loadClass("java.util.Locale")) : localeClass))
			return TYPE_LOCALE;
		if (Modifier.isInterface(type.getModifiers()))
			return TYPE_INTERFACE;

		// Character 10 is the first letter after the "java.lang." prefix, for example 'I' in
		// "java.lang.Integer". This relies on the remaining default-persistent types being
		// java.lang wrappers; anything else falls to the exception.
		switch (type.getName().charAt(10)) {
			case 'B': return ((type == (booleanClass == null ? (booleanClass = loadClass("java.lang.Boolean")) : booleanClass)) ? TYPE_BOOLEAN_OBJ : TYPE_BYTE_OBJ);
			case 'C': return TYPE_CHAR_OBJ;
			case 'S': return TYPE_SHORT_OBJ;
			case 'I': return TYPE_INT_OBJ;
			case 'L': return TYPE_LONG_OBJ;
			case 'F': return TYPE_FLOAT_OBJ;
			case 'D': return TYPE_DOUBLE_OBJ;
		}
		throw new FatalInternalException(type.getName());
	}

	/**
	 * Ordering is by field name only, so two fields with the same name compare as equal.
	 */
	public int compareTo(Object other) {
		return _name.compareTo(((FieldMetaData) other).getName());
	}

	/**
	 * A declared index of -1 marks the field as not persistent at all; isInvalid() tests this
	 * sentinel.
	 */
	void invalidate() {
		_decIndex = -1;
	}

	boolean isInvalid() {
		return _decIndex == -1;
	}

	void setInDefaultFetchGroup(boolean dfg) {
		_dfg = (dfg) ? TRUE : FALSE;
	}

	void setIndex(int index) {
		_index = index;
	}

	void setDeclaredIndex(int index) {
		_decIndex = index;
	}

	void setPersistent(boolean persistent) {
		_persistent = persistent;
	}

	void setPrimaryKey(boolean primKey) {
		_primKey = primKey;
	}

	void setNullValue(int nullValue) {
		_nullValue = nullValue;
	}

	void setEmbedded(boolean embedded) {
		_embedded = (embedded) ? TRUE : FALSE;
	}

	void setElementType(Class type) {
		_elementClass = type;
		_elementType = getTypeCode(_elementClass);
	}

	void setEmbeddedElement(boolean embedded) {
		_embeddedElement = (embedded) ? TRUE : FALSE;
	}

	void setKeyType(Class type) {
		_keyClass = type;
		_keyType = getTypeCode(_keyClass);
	}

	void setEmbeddedKey(boolean embedded) {
		_embeddedKey = (embedded) ? TRUE : FALSE;
	}

	/**
	 * Whether dependent persistent objects should have their
	 * records deleted upon their removal. Only applicable to FCO
	 * fields (second class and external).
	 */
	public boolean isDependent() {
		// The dependent flag is ignored unless the field holds a reference to a persistent or
		// interface type.
		return (getTypeCode() == TYPE_FCO || getTypeCode() == TYPE_INTERFACE)
				&& getBooleanExtension(DEPENDENT);
	}

	public void setDependent(boolean cascade) {
		removeExtension(DEPENDENT);
		if (cascade)
			addExtension(DEPENDENT, "true");
	}

	/**
	 * Whether dependent collection or array elements or map
	 * values should have their records deleted upon their
	 * removal. Only applicable to array, collection, and map
	 * fields (second class and external).
	 */
	public boolean isElementDependent() {
		// Map values share the element type code but read the value-dependent extension instead of
		// the element-dependent one.
		if (getElementTypeCode() != TYPE_FCO && getElementTypeCode() != TYPE_INTERFACE)
			return false;

		switch (getTypeCode()) {
			case TYPE_COLLECTION:
			case TYPE_ARRAY:
				return getBooleanExtension(ELEMENT_DEPENDENT);
			case TYPE_MAP:
				return getBooleanExtension(VALUE_DEPENDENT);
		}
		return false;
	}

	/**
	 * For other field types this does nothing, so no extension is recorded.
	 */
	public void setElementDependent(boolean cascade) {
		switch (getTypeCode()) {
			case TYPE_COLLECTION:
			case TYPE_ARRAY:
				removeExtension(ELEMENT_DEPENDENT);
				if (cascade)
					addExtension(ELEMENT_DEPENDENT, "true");
				break;
			case TYPE_MAP:
				removeExtension(VALUE_DEPENDENT);
				if (cascade)
					addExtension(VALUE_DEPENDENT, "true");
				break;
		}
	}

	/**
	 * Whether dependent map keys should have their
	 * records deleted upon their removal. Only applicable to map
	 * key fields (second class and external).
	 */
	public boolean isKeyDependent() {
		// Only map fields whose key type is a persistent class or interface can have dependent
		// keys.
		return getTypeCode() == TYPE_MAP
				&& (getKeyTypeCode() == TYPE_FCO || getKeyTypeCode() == TYPE_INTERFACE)
				&& getBooleanExtension(KEY_DEPENDENT);
	}

	public void setKeyDependent(boolean cascade) {
		removeExtension(KEY_DEPENDENT);
		if (cascade)
			addExtension(KEY_DEPENDENT, "true");
	}

	/**
	 * SAX parsing hint.
	 */
	public void setDeclaresMap(boolean map) {
		_declaresMap = map;
	}

	/**
	 * SAX parsing hint.
	 */
	public boolean getDeclaresMap() {
		return _declaresMap;
	}

	/**
	 * SAX parsing hint.
	 */
	public void setDeclaresCollection(boolean coll) {
		_declaresCollection = coll;
	}

	/**
	 * SAX parsing hint.
	 */
	public boolean getDeclaresCollection() {
		return _declaresCollection;
	}

	static Class fieldMetaDataClass;

	/**
	 * A missing core JDK class is reported as NoClassDefFoundError, so callers never see the
	 * checked exception.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

	static Class objectClass;
    static Class serializableClass;
	static Class collectionClass;
	static Class mapClass;
	static Class stringClass;
	static Class dateClass;
	static Class bigIntegerClass;
	static Class bigDecimalClass;
	static Class localeClass;
	static Class booleanClass;
}
