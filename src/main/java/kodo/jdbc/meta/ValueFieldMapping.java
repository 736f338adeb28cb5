/*
 * Maps a persistent field of a simple value type onto one column. load() reads that column from a
 * Result into the state manager according to the field's type code, update() writes the field back
 * into a Row, and where() adds optimistic-locking conditions on the previous value. When the
 * owning class uses a StateImageVersionIndicator, load() records whether a primitive column was
 * really SQL NULL, and where() later uses that record to test IS NULL instead of comparing with 0
 * or false. The mapping can also act as a join target for other mappings, converts auto-increment
 * keys into the field's type, and creates value fields for suitable columns during reverse
 * mapping.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Date;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Mapping for a field of a simple value type stored in a single column.
 */
public class ValueFieldMapping 
    extends ColumnFieldMapping
    implements JoinableMapping, VersionableFieldMapping {

    public static final String TYPE = "value";
    /**
     * Sentinel stored as the value of the state manager's impl data, keyed by this mapping so that
     * each field has its own marker. where() compares it
     * by identity, so no loaded value can be mistaken for it.
     */
    private static final Object NULL = new Object();

    /**
     * True when the owner class's version indicator is a StateImageVersionIndicator. It is set by
     * fromMappingInfo() or map() and stays false until one of them runs, so load() records no
     * NULLs before then.
     */
    private boolean _stateImage = false;

    public ValueFieldMapping(FieldMetaData meta) {
	super(meta);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
	// Field types that Mappings.isValue rejects fail here. The class object passed to the error is
	// loaded once and cached in valueFieldMappingClass.
	if (!Mappings.isValue(getTypeCode()))
	    throw Mappings.invalidMapping("not-val", this, 
		valueFieldMappingClass == null ? (valueFieldMappingClass = loadClass("kodo.jdbc.meta.ValueFieldMapping")) 
		: valueFieldMappingClass);
	_stateImage = getOwnerMapping().getVersionIndicator()
	    instanceof StateImageVersionIndicator;
	super.fromMappingInfo(info, adapt);
    }

    public boolean map() {
	// Here a non-value type returns false instead of throwing, so the field is left unmapped.
	if (!Mappings.isValue(getTypeCode()))
	    return false;
	_stateImage = getOwnerMapping().getVersionIndicator()
	    instanceof StateImageVersionIndicator;
	return super.map();
    }

    /**
     * Only tables for which the tool already has a class mapping are scanned, and each qualifying
     * column becomes one new field of that class.
     */
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
	for (int i = 0; i < schemas.length; i++) {
	    Table[] tabs = schemas[i].getTables();
	    for (int j = 0; j < tabs.length; j++) {
		ClassMapping mapping = tool.getClassMapping(tabs[j]);
		if (mapping == null)
		    continue;

		Column[] cols = tabs[j].getColumns();
		for (int k = 0; k < cols.length; k++) {
		    // map unreferenced columns and the datastore identity
		    // columns of base classes
		    if (cols[k].getRefCount() == 0 || (cols[k].isPrimaryKey()
			&& mapping.getIdentityType() == ClassMetaData.ID_APPLICATION
			&& mapping.getPCSuperclass() == null))
			reverseMap(cols[k], mapping, tool);
		}
	    }
	}
    }

    /**
     * Reverse map the given column.
     */
    private void reverseMap(Column col, ClassMapping parent, 
        ReverseMappingTool tool) {
        // create field meta data
        String name = tool.getFieldName(col.getName(), parent);
	Class cls = tool.getFieldType(col, false);
        FieldMetaData meta = tool.newFieldMetaData(name, cls, parent);

	// setPrimaryKey is called only when the table has a primary key; otherwise the new field meta
	// data keeps its default.
	PrimaryKey pk = col.getTable().getPrimaryKey();
	if (pk != null)
	    meta.setPrimaryKey(col.isPrimaryKey());

        // create mapping
	ValueFieldMapping mapping = new ValueFieldMapping(meta);
	// The new mapping reuses the existing column rather than defining one.
	mapping.setColumn(col);

	// add to parent
        tool.addFieldMapping(mapping, parent);
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
	JDBCFetchConfiguration fetch, Result res)
	throws SQLException {
	// Columns not selected into this result are skipped, which leaves the field's current value in
	// the state manager untouched.
	if (!res.contains(getColumn()))
	    return;

	int idx = getIndex();
	Column col = getColumn();
	// Stays true only for boolean, byte, char, int, long and short. Their getters return false or
	// 0 for SQL NULL, so wasNull() is the only way to tell. Double, float, string, date and object
	// cases clear it.
	boolean checkNull = true;
	switch (getTypeCode()) {
	    case TYPE_BOOLEAN:
		sm.storeBoolean(idx, res.getBoolean(col));
		break;
	    case TYPE_BYTE:
		sm.storeByte(idx, res.getByte(col));
		break;
	    case TYPE_CHAR:
		sm.storeChar(idx, res.getChar(col));
		break;
	    case TYPE_DOUBLE:
		sm.storeDouble(idx, res.getDouble(col));
		checkNull = false;
		break;
	    case TYPE_FLOAT:
		sm.storeFloat(idx, res.getFloat(col));
		checkNull = false;
		break;
	    case TYPE_INT:
		sm.storeInt(idx, res.getInt(col));
		break;
	    case TYPE_LONG:
		sm.storeLong(idx, res.getLong(col));
		break;
	    case TYPE_SHORT:
		sm.storeShort(idx, res.getShort(col));
		break;
	    case TYPE_STRING:
		sm.storeString(idx, res.getString(col));
		checkNull = false;
		break;
	    case TYPE_DATE:
		sm.storeObject(idx, res.getDate(col));
		checkNull = false;
		break;
	    default:
	        sm.storeObject(idx, loadProjection(store, fetch, res));
		checkNull = false;
		break;
	}

	// Example: an int column holding NULL loads as 0, and with a state image the NULL marker is
	// then stored as impl data under this mapping. The check must follow the getter, because
	// wasNull() reports on the last column read.
	if (checkNull && _stateImage && res.wasNull())
	    sm.setImplData(this, NULL, false);
    }

    public Object loadProjection(JDBCStoreManager store,
	JDBCFetchConfiguration fetch, Result res)
	throws SQLException {
	// The column is read as an object converted according to the field's type code.
	return res.getObject(getColumn(), getTypeCode(), null);
    }

    protected void update(KodoStateManager sm, Row row)
	throws SQLException {
	Column col = getColumn();

	switch (getTypeCode()) {
	    case TYPE_BOOLEAN:
		row.setBoolean(col, sm.fetchBoolean(getIndex()));
		break;
	    case TYPE_BYTE:
		row.setByte(col, sm.fetchByte(getIndex()));
		break;
	    case TYPE_CHAR:
		row.setChar(col, sm.fetchChar(getIndex()));
		break;
	    case TYPE_DOUBLE:
		row.setDouble(col, sm.fetchDouble(getIndex()));
		break;
	    case TYPE_FLOAT:
		row.setFloat(col, sm.fetchFloat(getIndex()));
		break;
	    case TYPE_INT:
		row.setInt(col, sm.fetchInt(getIndex()));
		break;
	    case TYPE_LONG:
		row.setLong(col, sm.fetchLong(getIndex()));
		break;
	    case TYPE_SHORT:
		row.setShort(col, sm.fetchShort(getIndex()));
		break;
	    case TYPE_STRING:
		// String and object values pass through the inherited checkNull before being set. The
		// primitive cases above skip it.
		String str = (String) checkNull(sm.fetchString(getIndex()));
		row.setString(col, str);
		break;
	    default:
		Object val = checkNull(sm.fetchObject(getIndex()));
		row.setObject(col, val, getTypeCode(), null);
		break;
	}
    }    

    /**
     * Adds the previous value as optimistic locking criteria. TYPE_DOUBLE, TYPE_FLOAT, TYPE_DATE,
     * TYPE_DOUBLE_OBJ and TYPE_FLOAT_OBJ add none and return before the row is fetched.
     */
    public void where(KodoStateManager sm, RowManager rm, Object prevValue)
	throws SQLException {
	// Set only when the previous value is false, 0 or '\0', which are the values a SQL NULL would
	// have been loaded as.
	boolean checkNull = false;
	switch (getTypeCode()) {
	    case TYPE_BOOLEAN:
		checkNull = !((Boolean) prevValue).booleanValue();
		break;
	    case TYPE_BYTE:
	    case TYPE_INT:
	    case TYPE_LONG:
	    case TYPE_SHORT:
		// Example: a prevValue of Integer 0 sets checkNull, while Long 5 does not.
		checkNull = ((Number) prevValue).intValue() == 0;
		break;
	    case TYPE_CHAR:
		checkNull = ((Character) prevValue).charValue() == 0;
		break;
	    case TYPE_DOUBLE:
	    case TYPE_FLOAT:
	    case TYPE_DATE:
	    case TYPE_DOUBLE_OBJ:
	    case TYPE_FLOAT_OBJ:
		return;
	    default:
		break;
	}

	// reference the row via its primary key
	Row row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
        // The row is tied to the owner's foreign key before the value condition is added.
        super.whereRefForeignKey(sm, row);

	// removeImplData is called only when checkNull is true, and it also clears the marker, so the
	// marker serves a single where() call. Example: a boolean false that loaded from NULL adds IS
	// NULL, while a false that loaded from a real false adds an equality test.
	if (checkNull && sm.removeImplData(this) == NULL) 
	    row.whereNull(getColumn());
	else
	    row.whereObject(getColumn(), prevValue, getTypeCode(), null);
    }


    ////////////////////////////////////
    // JoinableMapping implementation 
    ////////////////////////////////////

    public FieldMapping getFieldMapping() {
        return this;
    }

    /**
     * Only cols[0] is used. When fk is given, it is first translated to the column that fk pairs
     * with it, and the value is read in the datastore type.
     */
    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk)
        throws SQLException {
        Column col = cols[0];
        if (fk != null)
            col = fk.getColumn(col);
        return res.getObject(col, getDataStoreTypeCode(), null);
    }

    /**
     * The column argument is ignored; the field value is converted with getDataStoreValue.
     */
    public Object getJoinValue(Object fieldVal, Column col) {
        return getDataStoreValue(fieldVal);
    }

    public int getJoinTypeCode(Column col) {
        return getDataStoreTypeCode();
    }

    /**
     * Narrowing casts truncate, so an auto-increment value of 300 becomes 44 in a byte field.
     * String fields get the decimal text, Date fields treat the value as milliseconds, and boolean
     * and every other type get a Long.
     */
    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        long autoInc) {
        int idx = getIndex();
        switch (getTypeCode()) {
            case TYPE_BYTE:
                sm.storeByte(idx, (byte) autoInc);
                break;
            case TYPE_CHAR:
                sm.storeChar(idx, (char) autoInc);
                break;
            case TYPE_DOUBLE:
                sm.storeDouble(idx, (double) autoInc);
                break;
            case TYPE_FLOAT:
                sm.storeFloat(idx, (float) autoInc);
                break;
            case TYPE_INT:
                sm.storeInt(idx, (int) autoInc);
                break;
            case TYPE_LONG:
                sm.storeLong(idx, autoInc);
                break;
            case TYPE_SHORT:
                sm.storeShort(idx, (short) autoInc);
                break;
            case TYPE_STRING:
                sm.storeString(idx, String.valueOf(autoInc));
                break;
            case TYPE_DATE:
                sm.storeObject(idx, new Date(autoInc));
                break;
            default:
                sm.storeObject(idx, new Long(autoInc));
                break;
        }
    }
    /**
     * Holds the ValueFieldMapping class once loadClass has filled it for the invalid-mapping
     * error.
     */
    static Class valueFieldMappingClass;
    /**
     * A ClassNotFoundException is rethrown as NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage()) ;
        }
    }
}
