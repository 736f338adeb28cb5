package kodo.jdbc.schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * The schemas of a database. Its names are those of the tables and
 * constraints of all its schemas.
 */
public class SchemaGroup
    extends NameSet
    implements Cloneable
{
    /**
     * Keyed by key(name), so lookups ignore case ("dbo" and "DBO" share one entry) and getSchemas
     * comes out in that key's order.
     */
    private Map _schemas = new TreeMap ();

    /**
     * The schemas, in name order.
     */
    public Schema[] getSchemas ()
    {
        return (Schema[]) _schemas.values ().toArray
            (new Schema[_schemas.size ()]);
    }

    /**
     * The schema of the given name; null names the default schema.
     */
    public Schema getSchema (String name)
    {
        return (Schema) _schemas.get (key (name));
    }

    /**
     * Add the default schema.
     */
    public Schema addSchema ()
    {
        return addSchema (null);
    }

    /**
     * Add a schema of the given name, or return the one that exists.
     */
    public Schema addSchema (String name)
    {
        // An existing schema is returned as is, so newSchema runs at most once per name.
        Schema schema = getSchema (name);
        if (schema != null)
            return schema;
        schema = newSchema (name);
        _schemas.put (key (name), schema);
        return schema;
    }

    /**
     * Remove the given schema and its tables.
     */
    public boolean removeSchema (Schema schema)
    {
        // The identity check means a schema of another group that only shares the name is left
        // alone and false is returned.
        if (schema == null || getSchema (schema.getName ()) != schema)
            return false;
        // Each table goes through schema.removeTable before the map entry is dropped, so the
        // per-table removal work still runs.
        Table[] tables = schema.getTables ();
        for (int i = 0; i < tables.length; i++)
            schema.removeTable (tables[i]);
        _schemas.remove (key (schema.getName ()));
        return true;
    }

    /**
     * Copy the given schema of another group into this one, with its tables.
     */
    public Schema importSchema (Schema schema)
    {
        if (schema == null)
            return null;
        // copy reuses a schema of that name if present and keeps tables it already holds; only
        // missing tables and their foreign keys are added.
        copy (new Schema[]{ schema });
        return getSchema (schema.getName ());
    }

    /**
     * The table of the given name, which may be qualified as
     * <code>schema.table</code>; null when there is none.
     */
    public Table findTable (String name)
    {
        if (name == null)
            return null;
        // Only the first dot splits: "a.b.c" looks for table "b.c" in schema "a".
        int dot = name.indexOf ('.');
        if (dot != -1)
        {
            Schema schema = getSchema (name.substring (0, dot));
            return (schema == null) ? null
                : schema.getTable (name.substring (dot + 1));
        }

        // Unqualified names try the default schema first, then every schema in key order; the
        // first match wins.
        Schema schema = getSchema (null);
        Table table = (schema == null) ? null : schema.getTable (name);
        for (Iterator itr = _schemas.values ().iterator ();
            table == null && itr.hasNext ();)
            table = ((Schema) itr.next ()).getTable (name);
        return table;
    }

    /**
     * The foreign keys of all tables that join to the table of the given
     * primary key.
     */
    public ForeignKey[] findExportedForeignKeys (PrimaryKey pk)
    {
        Collection exp = new ArrayList ();
        if (pk != null)
        {
            Table[] tables = getTables ();
            for (int i = 0; i < tables.length; i++)
            {
                ForeignKey[] fks = tables[i].getForeignKeys ();
                for (int j = 0; j < fks.length; j++)
                    if (fks[j].getPrimaryKeyTable () == pk.getTable ())
                        exp.add (fks[j]);
            }
        }
        return (ForeignKey[]) exp.toArray (new ForeignKey[exp.size ()]);
    }

    /**
     * Remove the foreign keys, indexes, primary keys (unless a kept key
     * joins to them) and columns with no references, then the tables
     * left with no columns.
     */
    public void removeUnusedComponents ()
    {
        // Three passes over one snapshot. Primary keys are checked only after every unreferenced
        // foreign key is gone, so findExportedForeignKeys sees just the kept ones.
        Table[] tables = getTables ();
        for (int i = 0; i < tables.length; i++)
        {
            ForeignKey[] fks = tables[i].getForeignKeys ();
            for (int j = 0; j < fks.length; j++)
                if (fks[j].getRefCount () == 0)
                    tables[i].removeForeignKey (fks[j]);
            Index[] idxs = tables[i].getIndexes ();
            for (int j = 0; j < idxs.length; j++)
                if (idxs[j].getRefCount () == 0)
                    tables[i].removeIndex (idxs[j]);
        }
        for (int i = 0; i < tables.length; i++)
        {
            PrimaryKey pk = tables[i].getPrimaryKey ();
            if (pk != null && pk.getRefCount () == 0
                && findExportedForeignKeys (pk).length == 0)
                tables[i].removePrimaryKey ();
        }
        // Columns go last; removeColumn also drops the indexes and foreign keys that use the
        // column. A table is dropped once it has no columns.
        for (int i = 0; i < tables.length; i++)
        {
            Column[] cols = tables[i].getColumns ();
            for (int j = 0; j < cols.length; j++)
                if (cols[j].getRefCount () == 0)
                    tables[i].removeColumn (cols[j]);
            if (tables[i].getColumns ().length == 0)
                tables[i].getSchema ().removeTable (tables[i]);
        }
    }

    /**
     * A deep copy: new schemas, tables, columns and constraints.
     */
    public Object clone ()
    {
        SchemaGroup clone;
        try
        {
            clone = (SchemaGroup) super.clone ();
        }
        catch (CloneNotSupportedException cnse)
        {
            throw new InternalError (cnse.toString ());
        }
        // super.clone shares this group's map and names; both are reset before copy so the clone
        // fills its own.
        clone.clearNames ();
        clone._schemas = new TreeMap ();
        clone.copy (getSchemas ());
        return clone;
    }

    /**
     * Create a schema; subclasses may return their own kind.
     */
    protected Schema newSchema (String name)
    {
        return new Schema (name, this);
    }

    /**
     * Create a table; subclasses may return their own kind.
     */
    protected Table newTable (String name, Schema schema)
    {
        return new Table (name, schema);
    }

    /**
     * Create a column; subclasses may return their own kind.
     */
    protected Column newColumn (String name, Table table)
    {
        return new Column (name, table);
    }

    /**
     * All tables of all schemas.
     */
    public Table[] getTables ()
    {
        Collection tables = new ArrayList ();
        for (Iterator itr = _schemas.values ().iterator (); itr.hasNext ();)
        {
            Table[] tabs = ((Schema) itr.next ()).getTables ();
            for (int i = 0; i < tabs.length; i++)
                tables.add (tabs[i]);
        }
        return (Table[]) tables.toArray (new Table[tables.size ()]);
    }

    /**
     * Copy the given schemas' tables first, then their foreign keys, so
     * that keys between the copied tables resolve.
     */
    private void copy (Schema[] schemas)
    {
        // All tables of all schemas are made before any foreign key, so a key may join to a table
        // in a later schema.
        for (int i = 0; i < schemas.length; i++)
        {
            Schema schema = addSchema (schemas[i].getName ());
            Table[] tables = schemas[i].getTables ();
            for (int j = 0; j < tables.length; j++)
                if (schema.getTable (tables[j].getName ()) == null)
                    schema.copyTable (tables[j]);
        }
        for (int i = 0; i < schemas.length; i++)
        {
            Schema schema = getSchema (schemas[i].getName ());
            Table[] tables = schemas[i].getTables ();
            for (int j = 0; j < tables.length; j++)
                schema.getTable (tables[j].getName ()).copyForeignKeys
                    (tables[j]);
        }
    }

    private static String key (String name)
    {
        // Upper-casing makes every schema lookup case-blind.
        return (name == null) ? "" : name.toUpperCase ();
    }
}
