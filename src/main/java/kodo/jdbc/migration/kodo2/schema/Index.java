package kodo.jdbc.migration.kodo2.schema;

/**
 * A named index on a single column, with an optional database type.
 */
public class Index
{
    private final String _name;
    private String _type = null;

    /**
     * @param column the indexed column, which holds this index
     */
    public Index (String name, Column column)
    {
        // The column is accepted but not kept; only the name and type are held.
        _name = name;
    }

    public String getName ()
    {
        return _name;
    }

    public String getType ()
    {
        return _type;
    }

    public void setType (String type)
    {
        _type = type;
    }
}
