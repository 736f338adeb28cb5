package kodo.jdbc.meta;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Superclass for any type of mapping that has a single-column data-store
 * value.
 *
 */
public abstract class ColumnFieldMapping
    extends ReferenceFieldMapping {

    /**
     * Shared boxed zero values that checkNull returns in place of null for primitive-like type
     * codes.
     */
    private static final Byte ZERO_BYTE = new Byte((byte) 0);
    private static final Character ZERO_CHAR = new Character((char) 0);
    private static final Double ZERO_DOUBLE = new Double(0d);
    private static final Float ZERO_FLOAT = new Float(0f);
    private static final Integer ZERO_INT = new Integer(0);
    private static final Long ZERO_LONG = new Long(0L);
    private static final Short ZERO_SHORT = new Short((short) 0);
    private static final BigDecimal ZERO_BIGDECIMAL =
        new BigDecimal((double) 0);

    /**
     * One-element array so getColumns and Mappings.checkIndex can take the column as an array;
     * getColumns returns this same array.
     */
    private final Column[] _dataColumn = new Column[1];

    public ColumnFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    public Column getColumn() {
        return _dataColumn[0];
    }

    public void setColumn(Column col) {
        _dataColumn[0] = col;
    }

    /**
     * Return the type as defined by the {@link kodo.jdbc.sql.Types}
     * class used in the data store for this value. Delegates to
     * {@link FieldMetaData#getTypeCode}.
     */
    protected int getDataStoreTypeCode() {
        return getTypeCode();
    }

    /**
     * Return the type as defined by the {@link Types}
     * class used in the data store for this value. Delegates to
     * {@link #getDataStoreTypeCode}.
     */
    protected int getJDBCType() {
        DBDictionary dict = getDBDictionary();
        // A size of Mappings.LOB asks the dictionary for the unbounded variant of the JDBC type.
        return dict.getJDBCType(getDataStoreTypeCode(), (getSize() == Mappings.LOB));
    }

    /**
     * Update the selected row with the value of this mapping.
     */
    protected abstract void update(KodoStateManager sm, Row row)
        throws SQLException;

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        info.addAttribute("column", _dataColumn[0].getName());
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        super.fromMappingInfo(info, adapt, false);
        Table table = getTable();
        String colName = info.getAttribute("column");
        // Fails with "no-val-col" when the named column is absent, and with "bad-val-col" when its
        // JDBC type or size does not fit this field.
        Column col = table.getColumn(colName);
        if (col == null)
            throw Mappings.invalidMapping("no-val-col", this,
                ColumnFieldMapping.class);
        if (!col.isCompatible(getJDBCType(), getSize()))
            throw Mappings.invalidMapping("bad-val-col", this,
                ColumnFieldMapping.class, new Object[]
                { Schemas.getJDBCName(getJDBCType()),
                    Schemas.getJDBCName(col.getType()) });

        // if this is a primary key and the table's primary key is
        // logical, add the column to the key
        if (isPrimaryKey() && table.getPrimaryKey().isLogical())
            table.getPrimaryKey().addColumn(col);
        if (isAutoIncrement())
            col.setAutoIncrement(true);

        // Assigned only after every check passes, so a rejected mapping leaves the previous column
        // in place.
        _dataColumn[0] = col;
        if (adapt)
            Mappings.checkIndex(this, getName(), getIndexed(), _dataColumn, Mappings.DEFAULT);
    }

    public boolean map() {
        // The column is created on the owner mapping's table, not on getTable().
        _dataColumn[0] = Mappings.createColumn(this, getName(),
            getJDBCType(), getSize(), getOwnerMapping().getTable());

        // if this is a primary key add the column to the key
        if (isPrimaryKey())
            getTable().getPrimaryKey().addColumn(_dataColumn[0]);
        if (isAutoIncrement())
            _dataColumn[0].setAutoIncrement(true);

        // Passes mode 2 here where fromMappingInfo passes 0; both hand checkIndex the one-element
        // column array.
        Mappings.checkIndex(this, getName(), getIndexed(), _dataColumn, Mappings.FALSE);
        return true;
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        // Requires a column from map or fromMappingInfo first, otherwise this throws
        // NullPointerException.
        _dataColumn[0].ref();
    }

	public Column[] getColumns() {
		return _dataColumn;
	}

    public void appendIsNull(SQLBuffer sql, Joins joins) {
        join(joins);
        sql.append(joins.getColumnAlias(_dataColumn[0])).append(" IS ")
            .appendValue(null);
    }

    public void appendIsNotNull(SQLBuffer sql, Joins joins) {
        join(joins);
        sql.append(joins.getColumnAlias(_dataColumn[0])).append(" IS NOT ")
            .appendValue(null);
    }

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eagerMode) {
        sel.select(getColumn(), super.getSelectJoins(sel));
        // Reports one selected column; load has nothing left to do because select reads the value.
        return 1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        // select handles anything
    }

    public void join(Joins joins) {
        super.join(joins, false);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Passes 1 here where update passes 0; with a null row nothing is written.
        Row row = super.getJoinedRow(rm, Row.ACTION_INSERT, sm, false);
        if (row != null)
            update(sm, row);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm, false);
        if (row != null)
            update(sm, row);
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // If we're embedding objects, null out our refs when
        // nulling out the embedded object
        Row row = super.getJoinedRow(rm, Row.ACTION_UPDATE, sm, true);
        if (row == null)
            return;

        // columns that can't hold null get a zero value of their type
        if (!_dataColumn[0].isNotNull()) {
            row.setNull(_dataColumn[0]);
        } else {
            switch (getDataStoreTypeCode()) {
                case TYPE_BOOLEAN:
                    row.setBoolean(_dataColumn[0], false);
                    break;
                case TYPE_BYTE:
                    row.setByte(_dataColumn[0], (byte) 0);
                    break;
                case TYPE_CHAR:
                    row.setChar(_dataColumn[0], (char) 0);
                    break;
                case TYPE_DOUBLE:
                    row.setDouble(_dataColumn[0], 0d);
                    break;
                case TYPE_FLOAT:
                    row.setFloat(_dataColumn[0], 0f);
                    break;
                case TYPE_INT:
                    row.setInt(_dataColumn[0], 0);
                    break;
                case TYPE_LONG:
                    row.setLong(_dataColumn[0], 0L);
                    break;
                case TYPE_SHORT:
                    row.setShort(_dataColumn[0], (short) 0);
                    break;
                default:
                    row.setNull(_dataColumn[0]);
            }
        }
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        delete(sm, rm);
    }

    /**
     * Helper method checks for null value.  returns default if
     * primitive equivalent.
     */
    protected Object checkNull(Object val) {
        // Returns val unchanged unless it is null, getNullValue() is 1 and the column has no
        // default; only then is a type-specific empty value substituted.
        if ((val != null) || (getNullValue() != 1) || (_dataColumn[0].getDefault() != null))
            return val;
        switch (getDataStoreTypeCode()) {
            case TYPE_BOOLEAN_OBJ:
                return Boolean.FALSE;
            case TYPE_BYTE_OBJ:
                return ZERO_BYTE;
            case TYPE_CHAR_OBJ:
                return ZERO_CHAR;
            case TYPE_DOUBLE_OBJ:
                return ZERO_DOUBLE;
            case TYPE_FLOAT_OBJ:
                return ZERO_FLOAT;
            case TYPE_INT_OBJ:
                return ZERO_INT;
            case TYPE_LONG_OBJ:
                return ZERO_LONG;
            case TYPE_SHORT_OBJ:
                return ZERO_SHORT;
            case TYPE_STRING:
                // TYPE_STRING maps to the empty string rather than a zero number.
                return "";
            case TYPE_NUMBER:
            case TYPE_BIGDECIMAL:
                return ZERO_BIGDECIMAL;
            case TYPE_BIGINTEGER:
                return BigInteger.ZERO;
            default:
                return val;
        }
    }
}
