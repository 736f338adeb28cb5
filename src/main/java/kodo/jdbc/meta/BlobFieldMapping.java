package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

import serp.util.Localizer;

/**
 * Mapping for binary large object BLOB fields.
 * 
 */
public class BlobFieldMapping extends ColumnFieldMapping {

	public static final String TYPE = "blob";

	/**
	 * Class literal cached on first use and resolved through classForName, so the Localizer lookup
	 * below and the invalid-mapping call share one Class object.
	 */
	static Class blobFieldMappingClass;

	private static final Localizer _loc = Localizer.forPackage((blobFieldMappingClass == null ? (blobFieldMappingClass = classForName("kodo.jdbc.meta.BlobFieldMapping")) : blobFieldMappingClass));

	static Class objectClass;

	/**
	 * Constructor. Supply metadata.
	 */
	public BlobFieldMapping(FieldMetaData meta) {
		super(meta);
	}

	protected int getDataStoreTypeCode() {
		return TYPE_OBJECT;
	}

	public String getMappingType() {
		return TYPE;
	}

	public void fromMappingInfo(MappingInfo info, boolean adapt) {
		// Throws instead of returning false, so an explicit blob mapping that fails the column and
		// type checks is reported as invalid rather than skipped.
		if (!isBlob(false))
			throw Mappings.invalidMapping("not-blob", this, (blobFieldMappingClass == null ? (blobFieldMappingClass = classForName("kodo.jdbc.meta.BlobFieldMapping")) : blobFieldMappingClass));

		super.fromMappingInfo(info, adapt);
	}

	public boolean map() {
		// Passes true so the warnings for object or CLOB-backed collection types are logged during
		// automatic mapping; returning false declines the strategy.
		if (!isBlob(true))
			return false;
		return super.map();
	}

	public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
		Schema[] schemas = schema.getSchemas();
		Table[] tabs;
		Column[] cols;
		ClassMapping mapping;
		for (int i = 0; i < schemas.length; i++) {
			tabs = schemas[i].getTables();
			for (int j = 0; j < tabs.length; j++) {
				mapping = tool.getClassMapping(tabs[j]);
				if (mapping == null)
					continue;

				cols = tabs[j].getColumns();
				for (int k = 0; k < cols.length; k++)
					if (cols[k].getRefCount() == 0 && cols[k].isCompatible(Types.BLOB, 0))
						reverseMap(cols[k], mapping, tool);
			}
		}
	}

	/**
	 * Reverse map the given column to a field mapping.
	 */
	private void reverseMap(Column col, ClassMapping parent, ReverseMappingTool tool) {
		// create field metadata
		String name = tool.getFieldName(col.getName(), parent);
		FieldMetaData meta = tool.newFieldMetaData(name, (objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass), parent);

		// create field mapping
		BlobFieldMapping mapping = new BlobFieldMapping(meta);
		// The LOB size marks the field as variable-size, which isBlob later reads as the blob signal.
		mapping.setSize(Mappings.LOB);
		mapping.setColumn(col);
		tool.addFieldMapping(mapping, parent);
	}

	/**
	 * Return whether this field can be mapped as a blob based on its column
	 * characteristics and definition type, and log warnings if appropriate.
	 */
	private boolean isBlob(boolean log) {
		// A LOB size means a variable-size column; any such field whose type code is not
		// TYPE_STRING is treated as a blob at once.
		boolean blob = getSize() == Mappings.LOB;

		// variable-size column of a non-string type: always a blob
		if (blob && getTypeCode() != TYPE_STRING)
			return true;

		String msg = null;
		DBDictionary dict = getDBDictionary();
		switch (getTypeCode()) {
		case TYPE_STRING:
			blob = false;
			break;
		case TYPE_OBJECT:
			// no object types are supported with this strategy
			msg = "obj-blob";
			blob = true;
			break;
		// Falls through to TYPE_COLLECTION when the element type code is not TYPE_BYTE, so those
		// collections get the element checks below.
		case TYPE_ARRAY:
			if (getElementTypeCode() == TYPE_BYTE) {
				blob = true;
				break;
			}
		case TYPE_COLLECTION:
			if (getElementTypeCode() == TYPE_OBJECT) {
				// object ele's not supported with this strategy
				msg = "coll-obj-blob";
				blob = true;
			} else if (getElementSize() == Mappings.LOB) {
				// if variable ele type and clob col, warn
				if (getElementTypeCode() == TYPE_STRING) {
					// A variable-size element of TYPE_STRING counts as a blob only when the dictionary
					// maps TYPE_STRING to CLOB, and then a warning is raised.
					if (dict.getJDBCType(TYPE_STRING, true) == Types.CLOB) {
						msg = "coll-clob-blob";
						blob = true;
					}
				} else
					blob = true;
			}
			break;
		case TYPE_MAP:
			// TYPE_OBJECT on either key or value wins before any size check, so the map is a blob
			// with a warning.
			if (getKeyTypeCode() == TYPE_OBJECT || getElementTypeCode() == TYPE_OBJECT) {
				// object keys/elems not supported with blobs
				msg = "map-obj-blob";
				blob = true;
				break;
			}
			// A variable-size key decides the result alone; the value size is examined only when
			// the key size is fixed.
			if (getKeySize() == Mappings.LOB) {
				// if variable key type and clob col, warn
				if (getKeyTypeCode() == TYPE_STRING) {
					if (dict.getJDBCType(TYPE_STRING, true) == Types.CLOB) {
						msg = "map-clob-blob";
						blob = true;
					}
				} else
					blob = true;
				break;
			}
			if (getElementSize() == Mappings.LOB) {
				// if variable value type and clob col, warn
				if (getElementTypeCode() == TYPE_STRING) {
					if (dict.getJDBCType(TYPE_STRING, true) == Types.CLOB) {
						msg = "map-clob-blob";
						blob = true;
					}
				} else
					blob = true;
			}
			break;
		}

		// Messages are keys into the package Localizer, formatted with the field's full name.
		if (msg != null && log)
			getMappingRepository().getLog().warn(_loc.get(msg, getFullName()));
		return blob;
	}

	public int select(Select sel, KodoStateManager sm, JDBCStoreManager store, JDBCFetchConfiguration fetch, int eagerMode) {
		// In a DISTINCT select nothing is added and -1 is returned, so the column is left for a
		// later load.
		if (!sel.isDistinct()) {
			sel.select(getColumn(), super.getSelectJoins(sel));
			return 1;
		}
		return -1;
	}

	public void load(KodoStateManager sm, JDBCStoreManager store, JDBCFetchConfiguration fetch, Result res) throws SQLException {
		if (res.contains(getColumn()))
			sm.storeObject(getIndex(), loadProjection(store, fetch, res));
	}

	public void load(KodoStateManager sm, JDBCStoreManager store, JDBCFetchConfiguration fetch) throws SQLException {
		Select sel = store.newSelect();
		sel.select(getColumn());
		super.wherePrimaryKey(sel, sm);
		Result res = store.getResult(sel);
		try {
			// The outcome of next() is not checked; the result is closed in finally even when
			// reading fails.
			res.next();
			sm.storeObject(getIndex(), loadProjection(store, fetch, res));
		} finally {
			res.close();
		}
	}

	public Object loadProjection(JDBCStoreManager store, JDBCFetchConfiguration fetch, Result res) throws SQLException {
		return res.getObject(getColumn(), TYPE_OBJECT, null);
	}

	protected void update(KodoStateManager sm, Row row) throws SQLException {
		row.setObject(getColumn(), sm.fetchObject(getIndex()), TYPE_OBJECT, null);
	}

	/**
	 * Turns a checked lookup failure into an Error so it can be used inside static initializers.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
