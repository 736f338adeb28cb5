package kodo.jdbc.migration.kodo2.schema;

/**
 * Columns compare by unqualified name only, so in a Table's TreeSet two columns with the same name
 * count as one entry.
 */
public class Column
    implements Comparable {
    private Table   _table          = null;
    private String  _name           = null;
    private int     _length         = 0;
    private int     _type           = -1;
    private Index   _index          = null;
    private boolean _primaryKey     = false;
    private boolean _autoIncrement  = false;

    Column(String name, Table table) {
        super();
        _name = name;
        _table = table;
    }

    /**
     * Just like <code>Table.addColumn(Column)</code>, creates a new column
     * with all of the settings of <code>other</code>; unlike the table method,
     * however, the column <b>IS NOT ADDED</b> to the table.
     */
    Column (Column other, Table table) {
        this(other._name, table);
        // The settings are copied, but this constructor never puts the new column into the table's
        // column set.
        applyTemplate(other);
    }


    /**
     * Sets most column properties based on <code>other</code>.
     */
    public void applyTemplate(Column other) {
        _length         = other._length;
        _type           = other._type;
        if (other._index != null) {
            // The index is rebuilt rather than shared, so it refers to this column instead of to
            // other.
            _index = new Index (other._index.getName(), this);
            _index.setType(other._index.getType());
        }
        _primaryKey     = other._primaryKey;
        _autoIncrement  = other._autoIncrement;
    }
	


    /**
     * Get the unqualified name of this column.
     *
     * @return the column's name
     */
    public String   getName() {
        return _name;
    }

    /**
     * Get the fully qualified name of this column.
     *
     * @return the tablename "." columnname
     */
    public String   getFullName() {
        // Requires a non-null table; a column "id" in table "orders" yields "orders.id".
        return new StringBuffer()   .append(_table.getName())
            .append(".")    .append(_name)
            .toString();
    }

    /**
     * Set the column's type using the numeric code specified by the SQL
     * spec.
     */
    public void setType(int sqlType) {
        _type = sqlType;
    }

    /**
     * Get the column's type as a numeric code.
     *
     * @return the SQL spec numeric column type
     * @see java.sql.Types
     */
    public int getType() {
        return _type;
    }

    public void setLength (int length) {
        _length = length;
    }

    public int getLength () {
        return _length;
    }

    /**
     * Check whether the column is indexed.
     *
     * @return true if the column is indexed, otherwise false.
     */
    public boolean isIndexed() {
        return _index != null;
    }

    /**
     * Add an index to the column, overwriting an existing index.
     *
     * @return the index object for the index that was added.
     */
    public Index addIndex(String name) {
        _index = new Index(name, this);
        return _index;
    }

    /**
     * Adds an index, and sets the type.
     *
     * @return the index object for the index that was added.
     */
    public Index addIndex(String name, String type) {
        Index i = addIndex(name);
        i.setType(type);
        return i;
    }

    public Index getIndex() {
        return _index;
    }

    public boolean removeIndex() {
        // Reports whether an index existed before it was dropped, so a second call returns false.
        boolean indexed = isIndexed();
        _index = null;
        return indexed;
    }

    public boolean isPrimaryKey() {
        return _primaryKey;
    }

    public void addPrimaryKey() {
        _primaryKey = true;
        // Marking the column as a primary key drops any separate index, and removePrimaryKey does
        // not bring it back.
        _index = null;
    }

    public void setAutoIncrement(boolean val) {
        _autoIncrement = val;
    }

    public boolean getAutoIncrement() {
        return _autoIncrement;
    }

    public boolean removePrimaryKey() {
        boolean pk = isPrimaryKey();
        _primaryKey = false;
        return pk;
    }

    public Table getTable() {
        return _table;
    }

    public int compareTo(Object other) {
        return getName().compareTo(((Column)other).getName());
    }
} // Column
