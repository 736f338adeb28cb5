package kodo.jdbc.schema;

import java.sql.Types;

/**
 * A column of a table. Its type is a <code>java.sql.Types</code> code,
 * OTHER until set. It prints as its name.
 */
public class Column
    extends ReferenceCounter
    implements Comparable
{
    private final String _name;
    private final Table _table;
    /**
     * OTHER until set, which isCompatible takes as holding any type.
     */
    private int _type = Types.OTHER;
    private String _typeName = null;
    private int _size = 0;
    private int _decimals = 0;
    private String _default = null;
    private boolean _notNull = false;
    private boolean _pk = false;
    private boolean _autoInc = false;
    private int _index = 0;
    private int _priority = 0;

    public Column (String name, Table table)
    {
        _name = name;
        _table = table;
    }

    public String getName ()
    {
        return _name;
    }

    /**
     * The name, prefixed by the table name.
     */
    public String getFullName ()
    {
        Table table = getTable ();
        // A column with no table gives its bare name; column ID of table PERSON gives "PERSON.ID".
        return (table == null) ? _name : table.getName () + "." + _name;
    }

    public Table getTable ()
    {
        return _table;
    }

    /**
     * The <code>java.sql.Types</code> code.
     */
    public int getType ()
    {
        return _type;
    }

    public void setType (int type)
    {
        _type = type;
    }

    /**
     * The database's own type name, if any.
     */
    public String getTypeName ()
    {
        return _typeName;
    }

    public void setTypeName (String typeName)
    {
        _typeName = typeName;
    }

    public int getSize ()
    {
        return _size;
    }

    public void setSize (int size)
    {
        _size = size;
    }

    public int getDecimalDigits ()
    {
        return _decimals;
    }

    public void setDecimalDigits (int digits)
    {
        _decimals = digits;
    }

    /**
     * The default value, as SQL text.
     */
    public String getDefault ()
    {
        return _default;
    }

    public void setDefault (String def)
    {
        _default = def;
    }

    public boolean isNotNull ()
    {
        return _notNull;
    }

    public void setNotNull (boolean notNull)
    {
        _notNull = notNull;
    }

    public boolean isPrimaryKey ()
    {
        return _pk;
    }

    public void setPrimaryKey (boolean pk)
    {
        _pk = pk;
    }

    public boolean isAutoIncrement ()
    {
        return _autoInc;
    }

    public void setAutoIncrement (boolean autoInc)
    {
        _autoInc = autoInc;
    }

    /**
     * The position of this column in its table.
     */
    public int getIndex ()
    {
        return _index;
    }

    /**
     * Set only from within the package.
     */
    void setIndex (int index)
    {
        _index = index;
    }

    /**
     * The highest priority of the references to this column: 3 for
     * primary key use, 1 for foreign key use, 0 otherwise.
     */
    public int getPriority ()
    {
        return _priority;
    }

    /**
     * Add a reference of the given priority.
     */
    public void ref (int priority)
    {
        // Counts the reference; the priority only rises: ref(1), ref(3), ref(1) leaves 3.
        ref ();
        _priority = Math.max (_priority, priority);
    }

    /**
     * Whether this column can hold values of the given type: any type of
     * the same family (numbers, characters and clobs, binaries and blobs,
     * dates and times) will do. A column of unknown type holds anything.
     */
    public boolean isCompatible (int type, int size)
    {
        // The size is not checked.
        if (type == getType () || getType () == Types.OTHER)
            return true;
        int family = family (type);
        // Types outside the four families match only themselves; an INTEGER column takes BIGINT
        // but not VARCHAR.
        return family != 0 && family == family (getType ());
    }

    private static int family (int type)
    {
        switch (type)
        {
            case Types.BIT:
            case Types.BOOLEAN:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
            case Types.NUMERIC:
            case Types.DECIMAL:
                return 1;
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.LONGVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGNVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return 2;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
            // JAVA_OBJECT counts as binary.
            case Types.JAVA_OBJECT:
                return 3;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
            case Types.TIME_WITH_TIMEZONE:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return 4;
            default:
                return 0;
        }
    }

    /**
     * Columns of a table order by position; others by full name.
     */
    public int compareTo (Object other)
    {
        Column col = (Column) other;
        // Tables compare by identity, not equality.
        if (getTable () == col.getTable ())
            return getIndex () - col.getIndex ();
        // Names that differ only in case compare as equal.
        return getFullName ().compareToIgnoreCase (col.getFullName ());
    }

    public String toString ()
    {
        return getName ();
    }
}
