package kodo.jdbc.schema;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;

import java.sql.Types;

import kodo.jdbc.conf.JDBCConfiguration;

/**
 * A schema factory that reads nothing: a schema group that makes each
 * table and column when it is first looked up. A new column takes the type
 * and size it is first checked against, as the mappings check each column
 * they read from mapping info.
 */
public class DynamicSchemaFactory
    extends SchemaGroup
    implements SchemaFactory, Configurable
{
    private JDBCConfiguration _conf;

    public void setConfiguration (Configuration conf)
    {
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration ()
    {
    }

    public void endConfiguration ()
    {
    }

    public SchemaGroup readSchema ()
    {
        // This group is the schema itself; nothing is read or stored.
        return this;
    }

    public void storeSchema (SchemaGroup schema)
    {
    }

    public Table findTable (String name)
    {
        Table table = super.findTable (name);
        // A null name finds nothing and makes nothing.
        if (table != null || name == null)
            return table;
        int dot = name.indexOf ('.');
        // An unknown name makes its table: "S.T" in schema S, a plain name in the default schema.
        return addSchema ((dot == -1) ? null : name.substring (0, dot)).
            addTable (name.substring (dot + 1));
    }

    protected Table newTable (String name, Schema schema)
    {
        return new DynamicTable (name, schema);
    }

    protected Column newColumn (String name, Table table)
    {
        return new Column (name, table)
        {
            public boolean isCompatible (int type, int size)
            {
                // A column still of type OTHER takes the first type it is checked against. Later
                // checks compare normally.
                if (getType () != Types.OTHER)
                    return super.isCompatible (type, size);
                setType (type);
                // An unsized VARCHAR gets the dictionary's maximum character length. A size of 0
                // for other types leaves the size unset.
                if (size == 0 && type == Types.VARCHAR)
                    size = _conf.getDBDictionaryInstance ()
                        .getMaxCharacterFieldLength ();
                if (size > 0)
                    setSize (size);
                return true;
            }
        };
    }

    /**
     * A table that adds the columns it is asked for.
     */
    private static class DynamicTable
        extends Table
    {
        public DynamicTable (String name, Schema schema)
        {
            super (name, schema);
        }

        public Column getColumn (String name)
        {
            Column col = super.getColumn (name);
            // A null name gives null and adds no column.
            if (col == null && name != null)
                col = addColumn (name);
            return col;
        }
    }
}
