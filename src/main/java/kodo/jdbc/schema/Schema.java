package kodo.jdbc.schema;

import java.util.Map;
import java.util.TreeMap;

import serp.util.Localizer;

/**
 * A named schema of a {@link SchemaGroup}, holding tables.
 */
public class Schema
    implements Comparable
{
    private static final Localizer _loc = Localizer.forPackage (Schema.class);

    private final String _name;
    private final SchemaGroup _group;
    /**
     * Keyed by upper-cased name. Lookups ignore case, and getTables returns tables in order of the
     * upper-cased names.
     */
    private final Map _tables = new TreeMap ();

    public Schema (String name, SchemaGroup group)
    {
        _name = name;
        _group = group;
    }

    /**
     * The name; null for the default schema.
     */
    public String getName ()
    {
        return _name;
    }

    public SchemaGroup getSchemaGroup ()
    {
        return _group;
    }

    /**
     * The tables, in name order.
     */
    public Table[] getTables ()
    {
        return (Table[]) _tables.values ().toArray
            (new Table[_tables.size ()]);
    }

    /**
     * The table of the given name, or null.
     */
    public Table getTable (String name)
    {
        // A null name gives null instead of failing on toUpperCase.
        return (name == null) ? null
            : (Table) _tables.get (name.toUpperCase ());
    }

    /**
     * Add a table, made through the group's <code>newTable</code>.
     * A name this schema already holds is refused.
     */
    public Table addTable (String name)
    {
        if (getTable (name) != null)
            throw new IllegalArgumentException (_loc.get ("dup-table",
                name, _name));
        Table table = (_group == null) ? new Table (name, this)
            : _group.newTable (name, this);
        _tables.put (name.toUpperCase (), table);
        // Added to the group without validation, since the same table name may occur in several
        // schemas of one group.
        if (_group != null)
            _group.addName (name, false);
        return table;
    }

    /**
     * Remove the given table, its constraints and the foreign keys of
     * other tables that join to it.
     */
    public boolean removeTable (Table table)
    {
        // Identity check: a table of the same name that this schema does not hold is refused.
        if (table == null || getTable (table.getName ()) != table)
            return false;
        table.removePrimaryKey ();
        ForeignKey[] fks = table.getForeignKeys ();
        for (int i = 0; i < fks.length; i++)
            table.removeForeignKey (fks[i]);
        Index[] idxs = table.getIndexes ();
        for (int i = 0; i < idxs.length; i++)
            table.removeIndex (idxs[i]);
        if (_group != null)
        {
            // Every table of the group is scanned, this schema's included, so keys from any schema
            // into the removed table are dropped.
            Table[] tables = _group.getTables ();
            for (int i = 0; i < tables.length; i++)
            {
                fks = tables[i].getForeignKeys ();
                for (int j = 0; j < fks.length; j++)
                    if (fks[j].getPrimaryKeyTable () == table)
                        tables[i].removeForeignKey (fks[j]);
            }
            _group.removeName (table.getName ());
        }
        _tables.remove (table.getName ().toUpperCase ());
        return true;
    }

    /**
     * Copy a table of another schema into this one, with its columns,
     * primary key, indexes and the foreign keys whose tables this
     * group holds.
     */
    public Table importTable (Table table)
    {
        if (table == null)
            return null;
        // Foreign keys come last because they join the copy's columns, which copyTable adds first.
        Table copy = copyTable (table);
        copy.copyForeignKeys (table);
        return copy;
    }

    /**
     * Copy the given table without its foreign keys.
     */
    Table copyTable (Table table)
    {
        // Throws if this schema already holds a table of this name.
        Table copy = addTable (table.getName ());
        copy.setSourceFile (table.getSourceFile ());
        Column[] cols = table.getColumns ();
        for (int i = 0; i < cols.length; i++)
            copy.importColumn (cols[i]).setAutoIncrement
                (cols[i].isAutoIncrement ());

        PrimaryKey pk = table.getPrimaryKey ();
        if (pk != null)
        {
            PrimaryKey pkCopy = copy.addPrimaryKey (pk.getName ());
            pkCopy.setLogical (pk.isLogical ());
            pkCopy.setDeferred (pk.isDeferred ());
            // The constraint takes the copy's own columns, matched from the source's, never the
            // source column objects.
            pkCopy.setColumns (copy.getColumns (pk.getColumns ()));
        }

        Index[] idxs = table.getIndexes ();
        for (int i = 0; i < idxs.length; i++)
        {
            Index idx = copy.addIndex (idxs[i].getName ());
            idx.setUnique (idxs[i].isUnique ());
            idx.setColumns (copy.getColumns (idxs[i].getColumns ()));
        }
        return copy;
    }

    public int compareTo (Object other)
    {
        String name = ((Schema) other).getName ();
        // Null, the default schema, sorts before every named schema. Named schemas compare without
        // regard to case.
        if (_name == null)
            return (name == null) ? 0 : -1;
        return (name == null) ? 1 : _name.compareToIgnoreCase (name);
    }

    public String toString ()
    {
        // valueOf prints the default schema as "null" instead of failing.
        return String.valueOf (_name);
    }
}
