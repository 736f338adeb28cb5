/*
 * Holds a description of one database column. It can be filled either from the current row of a
 * DatabaseMetaData.getColumns result or from one column of a ResultSetMetaData. The two sources
 * differ: only the row constructor sets the column default. Size and decimal digits come from
 * precision and scale in the metadata form. Neither constructor sets typeName, which only its
 * setter can change, while the driver's type name goes into dataTypeName.
 */
package kodo.jdbc.schema;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * <p>Bean holding column information read from a ResultSet
 * or ResultSetMetaData.
 */
public class ColumnInfo {

    private String _tableName;
    private String _tableSchema;
    private String _columnName;
    private int _dataType;
    private String _dataTypeName;
    /**
     * Set from COLUMN_SIZE or from the metadata precision, depending on the constructor.
     */
    private int _columnSize;
    /**
     * JDBC getInt returns 0 for SQL NULL, so a row with no DECIMAL_DIGITS gives 0.
     */
    private int _decimalDigits;
    /**
     * True for any nullability code other than 0, so "unknown" (2) is stored as nullable.
     */
    private boolean _nullable;
    private String _columnDefault;
    private String _typeName;

    /**
     * Default constructor.
     */
    public ColumnInfo () {}

    /**
     * Construct a ColumnInfo from the given ResultSet in the format
     * supplied by DatabaseMetaData.getColumns
     */
    public ColumnInfo (ResultSet set) 
        throws SQLException {
        setTableName(set.getString("TABLE_NAME"));
        setTableSchema(set.getString("TABLE_SCHEM"));
        setColumnName(set.getString("COLUMN_NAME"));
        setDataType(set.getInt("DATA_TYPE"));
        setDataTypeName(set.getString("TYPE_NAME"));
        setColumnSize(set.getInt("COLUMN_SIZE"));
        setDecimalDigits(set.getInt("DECIMAL_DIGITS"));
        // NULLABLE is 0 for no nulls, 1 for nullable and 2 for unknown. A value of 2 therefore
        // gives true.
        setNullable(set.getInt("NULLABLE") != 0);
        setColumnDefault(set.getString("COLUMN_DEF"));
    }

    /**
     * Construct a ColumnInfo from the given ResultSetMetaData entry
     * at the indicated column number.
     */
    public ColumnInfo (ResultSetMetaData meta, int column) 
        throws SQLException {
        setTableName(meta.getTableName(column));
        setTableSchema(meta.getSchemaName(column));
        setColumnName(meta.getColumnName(column));
        setDataType(meta.getColumnType(column));
        setDataTypeName(meta.getColumnTypeName(column));
        // The metadata form has no COLUMN_SIZE, so precision stands in; for a DECIMAL(10,2)
        // column, size becomes 10 and decimal digits 2.
        setColumnSize(meta.getPrecision(column));
        setDecimalDigits(meta.getScale(column));
        // isNullable uses the same codes 0, 1 and 2; the column default stays null because this
        // source does not report it.
        setNullable(meta.isNullable(column) != 0);
    }

    public void setTableName (String name) {
	_tableName = name;
    }

    public String getTableName () {
	return _tableName;
    }

    public void setTableSchema (String schema) {
	_tableSchema = schema;
    }

    public String getTableSchema () {
	return _tableSchema;
    }

    public void setColumnName (String name) {
	_columnName = name;
    }

    public String getColumnName () {
	return _columnName;
    }

    public void setDataType (int type) {
	_dataType = type;
    }
    
    public int getDataType () {
	return _dataType;
    }

    public void setColumnSize (int size) {
	_columnSize = size;
    }

    public int getColumnSize () {
	return _columnSize;
    }

    public void setDecimalDigits (int digits) {
	_decimalDigits = digits;
    }

    public int getDecimalDigits () {
	return _decimalDigits;
    }

    public void setNullable (boolean nullable) {
	_nullable = nullable;
    }

    public boolean getNullable () {
	return _nullable;
    }

    public void setColumnDefault (String def) {
	_columnDefault = def;
    }

    public String getColumnDefault () {
	return _columnDefault;
    }

    public void setTypeName (String name) {
	_typeName = name;
    }

    public String getTypeName () {
	return _typeName;
    }

    public void setDataTypeName (String name) {
	_dataTypeName = name;
    }

    public String getDataTypeName () {
	return _dataTypeName;
    }
}
