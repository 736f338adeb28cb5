package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.DelegatingFieldMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalException;
import kodo.util.FatalInternalException;

import serp.util.Localizer;

/**
 * Base class for all JDBC field mappings.
 *
 */
public abstract class FieldMapping
	extends DelegatingFieldMetaData implements Mapping, JDBCTypes
{
	/**
	 * Extension keys under which the mapping settings are stored on the field metadata. Each
	 * setter removes its key before adding it, so a key holds at most one value.
	 */
	public static final String FIELD_MAP = "jdbc-field-map-name";
	public static final String SIZE = "jdbc-size";
	public static final String ELEMENT_SIZE = "jdbc-element-size";
	public static final String VALUE_SIZE = "jdbc-value-size";
	public static final String KEY_SIZE = "jdbc-key-size";
	public static final String INDEXED = "jdbc-indexed";
	public static final String ELEMENT_INDEXED = "jdbc-element-indexed";
	public static final String VALUE_INDEXED = "jdbc-value-indexed";
	public static final String KEY_INDEXED = "jdbc-key-indexed";
	public static final String REF_INDEXED = "jdbc-ref-indexed";
	public static final String DELETE_ACTION = "jdbc-delete-action";
	public static final String ELEMENT_DELETE_ACTION =
		"jdbc-element-delete-action";
	public static final String KEY_DELETE_ACTION =
		"jdbc-key-delete-action";
	public static final String VALUE_DELETE_ACTION =
		"jdbc-value-delete-action";
	public static final String REF_DELETE_ACTION =
        "jdbc-ref-delete-action";
	public static final String AUTO_INCREMENT = "jdbc-auto-increment";
	
	/**
	 * Array of default mappings.
	 */
	private static final FieldMapping[] _fieldMappings =
		new FieldMapping[]{
			new NoneFieldMapping (null),
			new BlobFieldMapping (null),
			new ClobFieldMapping (null),
			new PCObjectOneToOneFieldMapping (null),
			new EmbeddedOneToOneFieldMapping (null),

			new OneToOneFieldMapping (null), 
			new PCObjectCollectionFieldMapping (null), 
			new ManyToManyFieldMapping (null), 
			new OneToManyFieldMapping (null), 
			new CollectionFieldMapping (null), 
			new PCObjectMapFieldMapping (null), 
			new PCObjectToManyMapFieldMapping (null), 
			new ManyToPCObjectMapFieldMapping (null), 
			new ManyToManyMapFieldMapping (null),
			new NToPCObjectMapFieldMapping (null), 
			new NToManyMapFieldMapping (null), 
			new PCObjectToNMapFieldMapping (null), 
			new ManyToNMapFieldMapping (null), 
			new MapFieldMapping (null), 
			new ValueFieldMapping (null), 
	};

	private static final Localizer _loc = Localizer.forPackage
		(FieldMapping.class);

	/**
	 * Mapping views of related classes. Each is looked up lazily through the owner's repository
	 * and cached here; it stays null until first requested.
	 */
	private ClassMapping _owner = null;
	private ClassMapping _typeMapping = null;
	private ClassMapping _decTypeMapping = null;
	private ClassMapping _elementMapping = null;
	private ClassMapping _decElementMapping = null;
	private ClassMapping _keyMapping = null;
	private ClassMapping _decKeyMapping = null;
	/**
	 * Starts as this, which means not yet looked up. That lets null record that there is no
	 * inverse, so the lookup is not repeated.
	 */
	private FieldMapping _inverseMapping = this;
	/**
	 * Set by resolve and cleared by invalidateResolve.
	 */
	private boolean _resolved = false;

	/**
	 * Factory method. Throws an exception if an error occurs trying to load
	 * a class by the given name or if loaded class is not a field mapping.
	 *
	 * @param type the alias or fully qualified class name of the field
	 * 	mapping
	 * @param meta the meta data that this mapping represents
	 */
	public static FieldMapping newInstance (String type, FieldMetaData meta) {
		// A null or empty type yields null rather than an exception.
		if (type == null || type.length () == 0)
			return null;
		// Aliases are matched against getMappingType of the built-in instances, which hold null
		// metadata. On a match, a fresh instance of that class is built for the given metadata, so
		// the built-in instances are never returned. The first match in array order wins.
		for (int i = 0; i < _fieldMappings.length; i++)
			if (_fieldMappings[i].getMappingType ().equals (type))
				return forName (_fieldMappings[i].getClass ().getName (),
					meta);
		// If no alias matches, the type is taken as a class name.
		return forName (type, meta);
	}

	private static FieldMapping forName (String type, FieldMetaData meta) {
		try {
			// Loaded and initialized through this class's loader, so the mapping class must be
			// visible to it.
			Class mappingClass = Class.forName (type, true,
				FieldMapping.class.getClassLoader ());
			// Requires a constructor declared on the class itself with exactly one FieldMetaData
			// parameter. A class that is not a FieldMapping fails at the cast.
			return (FieldMapping) mappingClass.getDeclaredConstructor
				(new Class[]{FieldMetaData.class}).newInstance
				(new Object[]{meta});
		} catch (Exception e) {
			// Any failure is rethrown as a fatal internal exception with the cause kept. That
			// covers a missing class, a missing constructor, a throwing constructor or a wrong
			// type.
			throw new FatalInternalException (e.toString (), e);
		}
	}

	/**
	 * Return the builtin mapping types.
	 */
	public static FieldMapping[] getDefaults () {
		// Returns the internal array, not a copy. Writing to it changes which aliases newInstance
		// resolves.
		return _fieldMappings;
	}

    public FieldMapping (FieldMetaData meta) {
		super (meta);
    }

	public MappingRepository getMappingRepository () {
		// Throws NullPointerException until setOwner has supplied an owner; assertRepository is
		// the checked form.
		return _owner.getMappingRepository ();
	}

	/**
	 * Return the columns this field maps to.
	 */
	public abstract Column[] getColumns ();

	/**
	 * Return the key columns, if any.
	 */
	public Column[] getKeyColumns () {
		return Mappings.EMPTY_COLUMNS;
	}

	/**
	 * Create schema components for this mapping.
	 */
	public abstract void refSchemaComponents ();

	/**
	 * Reverse-map the table name for this field.
	 */
	public void reverseMap (SchemaGroup schema, ReverseMappingTool tool) {
	}

	/**
	 * Whether this field's table is a joined or outer joined one in
	 * the select's from clause.
	 */
	public boolean containsSelectTables (Select sel) {
		// True when the table from getTable is already among the select's tables.
		return sel.getSelectedTables().contains(getTable());
	}

    /**
     * Whether this field supports two-part selection of state.
     */
    public boolean supportsTwoPartSelect() {
        return false;
    }

	/**
	 * Select the value for this field.
	 */
	public abstract int select (Select sel, KodoStateManager sm,
		JDBCStoreManager store, JDBCFetchConfiguration fetch,
		int eager);

    /**
     * Select any eager preload data.
     */
    public void selectEager(Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch) {
    }

	/**
	 * Load the field data from the given result.
	 */
	public abstract void load (KodoStateManager sm, JDBCStoreManager store,
		JDBCFetchConfiguration fetch, Result res)
		throws SQLException;

    /**
     * Load any eager preload data.
     */
    public abstract void load (KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) throws SQLException;

	/**
	 * Null the columns that represent foreign keys to any embedded
	 * objects for which the given sm is the owner.
	 */
	public void nullEmbedded (KodoStateManager sm, RowManager rm)
		throws SQLException {
	}

	/**
	 * Delete the state for any embedded objects for which the given
	 * sm is the owner.
	 */
	public void deleteEmbedded (KodoStateManager sm, RowManager rm)
		throws SQLException {
	}
	
	/**
	 * Return true if the field requires custom insert, update, delete, 
	 * etc methods.
	 */
	public Boolean isCustomInsert (KodoStateManager sm) {
		// By default no custom handling is reported. The matching custom insert, update and delete
		// methods below do nothing unless overridden.
		return Boolean.FALSE;
	}
	public Boolean isCustomUpdate (KodoStateManager sm) {
		return Boolean.FALSE;
	}
	public Boolean isCustomDelete (KodoStateManager sm) {
		return Boolean.FALSE;
	}
	public Boolean isCustomNullEmbedded (KodoStateManager sm) {
		return Boolean.FALSE;
	}
	public Boolean isCustomDeleteEmbedded (KodoStateManager sm) {
		return Boolean.FALSE;
	}
	
	/**
	 * Runs a custom insert for the given sm.
	 */
	public void insert (KodoStateManager sm, JDBCStoreManager store)
		throws SQLException {
	}

	/**
	 * Runs a custom update for the given sm.
	 */
	public void update (KodoStateManager sm, JDBCStoreManager store)
		throws SQLException {
	}
	
	/**
	 * Runs a custom delete for the given sm.
	 */
	public void delete (KodoStateManager sm, JDBCStoreManager store)
		throws SQLException {
	}
	
	/**
	 * Runs a custom nullEmbedded for the given sm.
	 */
	public void nullEmbedded (KodoStateManager sm, JDBCStoreManager store)
		throws SQLException {
	}
	
	/**
	 * Runs a custom deleteEmbedded for the given sm.
	 */
	public void deleteEmbedded (KodoStateManager sm, JDBCStoreManager store)
		throws SQLException {
	}
	

	/**
	 * Transforms the value for storage in the database.
	 */
	public Object getDataStoreValue (Object val) {
		return val;
	}

	/**
	 * Transforms the key value of the field for storage in the 
	 * database.
	 */
	public Object getKeyDataStoreValue (Object val) {
		return val;
	}

	/**
	 * Append an is-empty constraint for the field accessed through
	 * the given join to the given SQL.
	 */
	public void appendIsEmpty (SQLBuffer sql, Joins joins) {
		// An always-false predicate, so by default a field never counts as empty. The SQL stays
		// valid wherever it is appended.
		sql.append ("1 <> 1");
	}
	
	/**
	 * Append an is-null constraint for the field accessed through
	 * the given join to the given SQL.
	 */
	public abstract void appendIsNull (SQLBuffer sql, Joins joins);

	/**
	 * Append an is-not-null constraint for the field accessed through
	 * the given join to the given SQL.
	 */
	public abstract void appendIsNotNull (SQLBuffer sql, Joins joins);

	/**
	 * Perform a forward join.
	 */
	public void join (Joins joins) {
	}

	/**
	 * Perform a contains-key-join.
	 */
	public void joinKey (Joins joins) {
	}

	/**
	 * Perform a forward relational join.
	 */
	public void joinRelation (Joins joins) {
	}

	/**
	 * Perform a contains-key relational join.
	 */
	public void joinKeyRelation (Joins joins) {
	}

	/**
	 * Load the projection value that is using this field as a selec item.
	 */
	public abstract Object loadProjection (JDBCStoreManager store,
		JDBCFetchConfiguration fetch, Result res)
		throws SQLException;

	/**
	 * Load the projection value that is using this field's key as a selec item.
	 */
	public Object loadKeyProjection (JDBCStoreManager store,
			JDBCFetchConfiguration fetch, Result res)
			throws SQLException {
		// The default is that there is no key projection.
		return null;
	}
	
	protected DBDictionary getDBDictionary () {
		// Requires an owner with a repository whose configuration is a JDBCConfiguration;
		// otherwise the cast fails.
		JDBCConfiguration conf = (JDBCConfiguration) getMappingRepository ().
			getConfiguration ();
		return conf.getDBDictionaryInstance ();
	}

	private MappingRepository assertRepository () {
		// Both the owner and its repository must be set. Otherwise this fails with the localized
		// no-repos message naming this field.
		if (_owner != null && _owner.getMappingRepository () != null)
			return _owner.getMappingRepository ();
		throw new FatalException (_loc.get ("no-repos", getFullName ()));
	}
	
	/**
	 * Mapping name.
	 */
	public String getFieldMappingName () {
		return getStringExtension (FIELD_MAP);
	}

	/**
	 * Mapping name.
	 */
	public void setFieldMappingName (String map) {
		// Passing null clears the setting.
		removeExtension (FIELD_MAP);
		if (map != null)
			addExtension (FIELD_MAP, map);
	}

	/**
	 * Get the field size.
	 */
	public int getSize () {
		return getIntExtension (SIZE);
	}

	/**
	 * Set the field size.
	 */
	public void setSize (int size) {
		removeExtension (SIZE);
		// Zero is never stored; it only removes the setting.
		if (size != 0)
			addExtension (SIZE, String.valueOf (size));
	}

	/**
	 * Get the element size.
	 */
	public int getElementSize () {
		// TYPE_ARRAY and TYPE_COLLECTION keep the size under ELEMENT_SIZE, and TYPE_MAP under
		// VALUE_SIZE. Any other code reads as 0.
		switch (getTypeCode ()) {
			case TYPE_ARRAY:
			case TYPE_COLLECTION:
				return getIntExtension (ELEMENT_SIZE);
			case TYPE_MAP:
				return getIntExtension (VALUE_SIZE);
			default:
				return 0;
		}
	}

	/**
	 * Set the element size.
	 */
	public void setElementSize (int size) {
		// Uses the same key choice as getElementSize. For other type codes the call does nothing.
		switch (getTypeCode ()) {
			case TYPE_ARRAY:
			case TYPE_COLLECTION:
				removeExtension (ELEMENT_SIZE);
				if (size != 0)
					addExtension (ELEMENT_SIZE, String.valueOf (size));
				break;
			case TYPE_MAP:
				removeExtension (VALUE_SIZE);
				if (size != 0)
					addExtension (VALUE_SIZE, String.valueOf (size));
				break;
		}
	}

	/**
	 * Get the key size.
	 */
	public int getKeySize () {
		// Only TYPE_MAP reads KEY_SIZE; other codes read 0, and setKeySize ignores them.
		if (getTypeCode () == TYPE_MAP)
			return getIntExtension (KEY_SIZE);
		else
			return 0;
	}

	/**
	 * Set the key size.
	 */
	public void setKeySize (int size) {
		if (getTypeCode () == TYPE_MAP) {
			removeExtension (KEY_SIZE);
			if (size != 0)
				addExtension (KEY_SIZE, String.valueOf (size));
		}
	}

	/**
	 * Get the index for this field, or zero to not index.
	 */
	public int getIndexed () {
		// Stored as a string and converted both ways by Mappings.getIndexedConstant.
		return Mappings.getIndexedConstant (getStringExtension (INDEXED));
	}

	/**
	 * Set the index for this field, or zero to not index.
	 */
	public void setIndexed (int idx) {
		removeExtension (INDEXED);
		// Zero is stored as the absence of the extension.
		if (idx != 0)
			addExtension (INDEXED, Mappings.getIndexedConstant (idx));
	}

	/**
	 * Get the index for this element, or zero to not index.
	 */
	public int getElementIndexed () {
		// Uses the same key choice as getElementSize. Other type codes return 2 without reading
		// any extension.
		switch (getTypeCode ()) {
			case TYPE_ARRAY:
			case TYPE_COLLECTION:
				return Mappings.getIndexedConstant (getStringExtension
					(ELEMENT_INDEXED));
			case TYPE_MAP:
				return Mappings.getIndexedConstant (getStringExtension
					(VALUE_INDEXED));
			default:
				return 2;
		}
	}

	/**
	 * Set the index for this element, or zero to not index.
	 */
	public void setElementIndexed (int idx) {
		switch (getTypeCode ()) {
			case TYPE_ARRAY:
			case TYPE_COLLECTION:
				removeExtension (ELEMENT_INDEXED);
				if (idx != 0)
					addExtension (ELEMENT_INDEXED, Mappings.
						getIndexedConstant (idx));
				break;
			case TYPE_MAP:
				removeExtension (VALUE_INDEXED);
				if (idx != 0)
					addExtension (VALUE_INDEXED, Mappings.
						getIndexedConstant (idx));
				break;
		}
	}

	/**
	 * Get the index for this key, or zero to not index.
	 */
	public int getKeyIndexed () {
		// Only TYPE_MAP reads KEY_INDEXED; others return 2.
		if (getTypeCode () == TYPE_MAP)
			return Mappings.getIndexedConstant (getStringExtension
				(KEY_INDEXED));
		return 2;
	}

	/**
	 * Set the index for this key, or zero to not index.
	 */
	public void setKeyIndexed (int idx) {
		if (getTypeCode () == TYPE_MAP) {
			removeExtension (KEY_INDEXED);
			if (idx != 0)
				addExtension (KEY_INDEXED, Mappings.getIndexedConstant (idx));
		}
	}

	/**
	 * Get the index for constraints on this field as a 1-1 valued foreign 
	 * key, etc, or zero to not index.
	 */
	public int getRefIndexed () {
		return Mappings.getIndexedConstant (getStringExtension (REF_INDEXED));
	}

	/**
	 * Set the index for constraints on this field asa 1-1 valued 
	 * foreign key, etc, or zero to not index.
	 */
	public void setRefIndexed (int idx) {
		removeExtension (REF_INDEXED);
		if (idx != 0)
			addExtension (REF_INDEXED, Mappings.getIndexedConstant (idx));
	}

	/**
	 * Return the delete action to take on this relation, or
	 * <code>NONE</code> to take no action, the default.
	 */
	public int getDeleteAction () {
		// Only TYPE_FCO reads DELETE_ACTION; others return 1.
		if (getTypeCode () == TYPE_FCO)
			return Mappings.getDeleteActionConstant
				(getStringExtension (DELETE_ACTION));
		return 1;
	}

	/**
	 * Return true if the delete action for this relation should be deferred
	 * until commit time.
	 */
	public boolean isDeleteActionDeferred () {
		// Reads the stored string without checking the type code.
		return Mappings.isDeleteActionDeferred
			(getStringExtension (DELETE_ACTION));
	}

	/**
	 * Set the delete action to take on this relation.
	 */
	public void setDeleteAction (int action, boolean deferred) {
		// Acts only for TYPE_FCO. The deferred flag is encoded into the same string as the
		// action, and action 0 only clears the setting.
		if (getTypeCode () == TYPE_FCO) {
			removeExtension (DELETE_ACTION);
			if (action != 0) {
				String str = Mappings.getDeleteActionConstant(action, deferred);
				addExtension (DELETE_ACTION, str);
			}
		}
	}

	/**
	 * Return the delete action to take on this element, or
	 * <code>NONE</code> to take no action, the default.
	 */
	public int getElementDeleteAction () {
		// TYPE_ARRAY and TYPE_COLLECTION use ELEMENT_DELETE_ACTION and TYPE_MAP uses
		// VALUE_DELETE_ACTION; others return 1.
		switch (getTypeCode ()) {
			case TYPE_ARRAY:
			case TYPE_COLLECTION:
				return Mappings.getDeleteActionConstant (getStringExtension
					(ELEMENT_DELETE_ACTION));
			case TYPE_MAP:
				return Mappings.getDeleteActionConstant (getStringExtension
					(VALUE_DELETE_ACTION));
			default:
				return 1;
		}
	}

	/**
	 * Return true if the delete action for this element should be deferred
	 * until commit time.
	 */
	public boolean isElementDeleteActionDeferred () {
		// Stays null for type codes other than TYPE_ARRAY, TYPE_COLLECTION and TYPE_MAP, and null
		// is then passed to isDeleteActionDeferred.
		String str = null;
		switch (getTypeCode ()) {
			case TYPE_ARRAY:
			case TYPE_COLLECTION:
				str = getStringExtension (ELEMENT_DELETE_ACTION);
				break;
			case TYPE_MAP:
				str = getStringExtension (VALUE_DELETE_ACTION);
				break;
		}
		return Mappings.isDeleteActionDeferred (str);
	}

	/**
	 * Set the delete action to take on this element.
	 */
	public void setElementDeleteAction (int action, boolean deferred) {
		switch (getTypeCode ()) {
			case TYPE_ARRAY:
			case TYPE_COLLECTION:
				removeExtension (ELEMENT_DELETE_ACTION);
				if (action != 0) {
					String str = Mappings.getDeleteActionConstant
						(action, deferred);
					addExtension (ELEMENT_DELETE_ACTION, str);
				}
				break;
			case TYPE_MAP:
				removeExtension (VALUE_DELETE_ACTION);
				if (action != 0) {
					String str = Mappings.getDeleteActionConstant
						(action, deferred);
					addExtension (VALUE_DELETE_ACTION, str);
				}
				break;
		}
	}

	/**
	 * Return the delete action to take on this key, or
	 * <code>NONE</code> to take no action, the default.
	 */
	public int getKeyDeleteAction () {
		// Only TYPE_MAP reads KEY_DELETE_ACTION; others return 1.
		if (getTypeCode () == TYPE_MAP)
			return Mappings.getDeleteActionConstant
				(getStringExtension (KEY_DELETE_ACTION));
		return 1;
	}

	/**
	 * Return true if the delete action for this key should be deferred
	 * until commit time.
	 */
	public boolean isKeyDeleteActionDeferred () {
		return Mappings.isDeleteActionDeferred
			(getStringExtension (KEY_DELETE_ACTION));
	}

	/**
	 * Set the delete action to take on this key.
	 */
	public void setKeyDeleteAction (int action, boolean deferred) {
		// For type codes other than TYPE_MAP the call does nothing.
		if (getTypeCode () == TYPE_MAP) {
			removeExtension (KEY_DELETE_ACTION);
			if (action != 0) {
				String str = Mappings.getDeleteActionConstant(action, deferred);
				addExtension (KEY_DELETE_ACTION, str);
			}
		}
	}

	/**
	 * Return the delete action to take on this reference, or
	 * <code>NONE</code> to take no action, the default.
	 */
	public int getRefDeleteAction () {
		// No type-code check, so any field can carry a reference delete action.
		return Mappings.getDeleteActionConstant
			(getStringExtension (REF_DELETE_ACTION));
	}

	/**
	 * Return true if the delete action for this reference should be deferred
	 * until commit time.
	 */
	public boolean isRefDeleteActionDeferred () {
		return Mappings.isDeleteActionDeferred
			(getStringExtension (REF_DELETE_ACTION));
	}

	/**
	 * Set the delete action to take on this reference.
	 */
	public void setRefDeleteAction (int action, boolean deferred) {
		removeExtension (REF_DELETE_ACTION);
		if (action != 0) {
			String str = Mappings.getDeleteActionConstant(action, deferred);
			addExtension (REF_DELETE_ACTION, str);
		}
	}

	/**
	 * Return the value of the auto-increment flag, defaulting to false.
	 */
	public boolean isAutoIncrement () {
		return getBooleanExtension (AUTO_INCREMENT);
	}

	/**
	 * Set the value of the auto-increment flag, defaulting to false.
	 */
	public void setAutoIncrement (boolean autoInc) {
		removeExtension (AUTO_INCREMENT);
		// Only "true" is stored; false is the absence of the extension.
		if (autoInc)
			addExtension (AUTO_INCREMENT, "true");
	}

	/**
	 * Returns the mapping view, so callers using the metadata API get a ClassMapping.
	 */
	public ClassMetaData getOwner () {
		return getOwnerMapping ();
	}

	public ClassMapping getOwnerMapping () {
		return _owner;
	}

	public void setOwner (ClassMetaData owner) {
		// Keeps two owners in step: the mapping here, and its delegate on the wrapped metadata. A
		// non-null owner must be a ClassMapping or the cast throws. Null clears both.
		_owner = (ClassMapping) owner;
		if (owner != null)
			super.setOwner (_owner.getDelegate ());
		else
			super.setOwner (null);
	}

	/**
	 * Returns the mapping view in place of the plain metadata.
	 */
	public ClassMetaData getTypeMetaData () {
		return getTypeMapping ();
	}

	public ClassMapping getTypeMapping () {
		// Looked up only for TYPE_FCO and cached once found; for other codes this returns
		// null. The lookup needs the owner's repository.
		if (_typeMapping == null && getTypeCode () == TYPE_FCO)
			_typeMapping = assertRepository ().getMapping (super.getTypeMetaData (),
				true);
		return _typeMapping;
	}

	public ClassMetaData getDeclaredTypeMetaData () {
		return getDeclaredTypeMapping ();
	}

	public ClassMapping getDeclaredTypeMapping () {
		if (_decTypeMapping == null && getDeclaredTypeCode () == TYPE_FCO)
			_decTypeMapping = assertRepository ().getMapping (super.
				getDeclaredTypeMetaData (), true);
		return _decTypeMapping;
	}

	public ClassMetaData getElementTypeMetaData () {
		return getElementTypeMapping ();
	}

	public ClassMapping getElementTypeMapping () {
		if (_elementMapping == null && getElementTypeCode () == TYPE_FCO)
			_elementMapping = assertRepository ().getMapping (super.
				getElementTypeMetaData (), true);
		return _elementMapping;
	}

	public ClassMetaData getDeclaredElementTypeMetaData () {
		return getDeclaredElementTypeMapping ();
	}

	public ClassMapping getDeclaredElementTypeMapping () {
		if (_decElementMapping == null
			&& getDeclaredElementTypeCode () == TYPE_FCO)
			_decElementMapping = assertRepository ().getMapping (super.
				getDeclaredElementTypeMetaData (), true);
		return _decElementMapping;
	}

	public ClassMetaData getKeyTypeMetaData () {
		return getKeyTypeMapping ();
	}

	public ClassMapping getKeyTypeMapping () {
		if (_keyMapping == null && getKeyTypeCode () == TYPE_FCO)
			_keyMapping = assertRepository ().getMapping (super.
				getKeyTypeMetaData (), true);
		return _keyMapping;
	}

	public ClassMetaData getDeclaredKeyTypeMetaData () {
		return getDeclaredKeyTypeMapping ();
	}

	public ClassMapping getDeclaredKeyTypeMapping () {
		if (_decKeyMapping == null && getDeclaredKeyTypeCode () == TYPE_FCO)
			_decKeyMapping = assertRepository ().getMapping (super.
				getDeclaredKeyTypeMetaData (), true);
		return _decKeyMapping;
	}

	/**
	 * Inverse field mapping.
	 */
	public FieldMetaData getInverseOwnerMetaData () {
		return getInverseOwnerMapping ();
	}

	/**
	 * Inverse field mapping.
	 */
	public synchronized FieldMapping getInverseOwnerMapping () {
		// Synchronized so that the sentinel check and the assignment happen as one step.
		if (_inverseMapping == this) {
			FieldMetaData inverseMeta = super.getInverseOwnerMetaData ();
			if (inverseMeta == null) {
				// Caches the absence of an inverse so later calls skip the lookup.
				_inverseMapping = null;
			} else {
				ClassMapping mapping = assertRepository ().getMapping (inverseMeta.
					getOwner (), true);
				// The inverse is found by the inverse field's index within its owner's mapping.
				_inverseMapping = mapping.
					getFieldMapping (inverseMeta.getIndex ());
			}
		}
		return _inverseMapping;
	}

	public boolean isResolved () {
		return _resolved;
	}

	/**
	 * Clearing cascades to the owner only when this field was resolved, which stops repeated
	 * invalidations from cascading again.
	 */
	public void invalidateResolve () {
		// if we were already resolved, have the owner clear itself as well
		if (_resolved && _owner != null)
			_owner.invalidateResolve ();

		_resolved = false;
		_typeMapping = null;
		_elementMapping = null;
		_keyMapping = null;
	}

	public void resolve () {
		// Resolves the wrapped metadata first, so the super getters used by the lookups below see
		// resolved state.
		if (!super.isResolved ())
			super.resolve ();

		if (_resolved)
			return;
		// Set before the lookups, so a call back into resolve during them returns at once.
		_resolved = true;

		// pre-resolve the type mapping
		getTypeMapping ();
		// Forces every lazy lookup now, so a missing repository or class mapping fails at resolve
		// time rather than on first use.
		getDeclaredTypeMapping ();
		getElementTypeMapping ();
		getDeclaredElementTypeMapping ();
		getKeyTypeMapping ();
		getDeclaredKeyTypeMapping ();
	}

	/**
	 * Delete the state of the field from the database.
	 */
	public abstract void delete (KodoStateManager sm, RowManager rm)
		throws SQLException;

	/**
	 * Update the state of the field in the database.
	 */
	public abstract void update (KodoStateManager sm, RowManager rm)
		throws SQLException;

	/**
	 * Insert the state of the field into the given row.
	 */
	public abstract void insert (KodoStateManager sm, RowManager rm)
		throws SQLException;

    public abstract Table getTable ();

	public abstract boolean map ();

	public abstract void fromMappingInfo (MappingInfo info, boolean preMap);

	public abstract void toMappingInfo (MappingInfo info);

	/**
	 * The alias that newInstance matches against the built-in instances.
	 */
	public abstract String getMappingType ();
}
