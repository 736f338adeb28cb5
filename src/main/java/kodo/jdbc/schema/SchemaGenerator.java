/*
 * Reads a live database's schema into a schema group through the dictionary's metadata calls. Each
 * generate call first adds the matching tables to schemas, then reads each new table's columns,
 * then its primary key, then its indexes. Foreign keys come last, because they resolve referenced
 * tables through the group. During generateSchemas the fields _tables, _owners and _defer hold
 * back foreign keys until the last configured entry, so keys across entries find their tables. The
 * static run method chains a fully configured generator into the XML serializer.
 */
package kodo.jdbc.schema;

import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.sql.DBDictionary;

/**
 * Reads the schema of a live database, through the dictionary's metadata
 * methods, into a schema group: the configured schemas, or all.
 */
public class SchemaGenerator
{
    /**
     * Matched without regard to case by isKodoTable, and skipped only when setKodoTables(false)
     * was called.
     */
    private static final String[] KODO_TABLES = new String[]{
        "JDO_SEQUENCE", "JDO_MAPPING", "JDO_SCHEMA",
    };

    private final JDBCConfiguration _conf;
    private SchemaGroup _group = null;
    /**
     * The primary key, index and foreign key flags default to true; each false flag skips that
     * reader in generate.
     */
    private boolean _pks = true;
    private boolean _indexes = true;
    private boolean _fks = true;
    private boolean _kodoTables = true;
    // the tables generateSchemas reads, with their schemas: their keys wait
    // for its last entry, when all entries' tables are there
    private List _tables = null;
    private List _owners = null;
    /**
     * Set by generateSchemas for each entry: true for all but the last, which makes generate
     * return before reading foreign keys.
     */
    private boolean _defer = false;

    public SchemaGenerator (JDBCConfiguration conf)
    {
        _conf = conf;
    }

    /**
     * Read the database schema and write it as schema XML to
     * <code>out</code>, which is flushed.
     *
     * @param kodoTables whether to keep the sequence and mapping tables
     */
    public static void run (JDBCConfiguration conf, boolean pks,
        boolean indexes, boolean fks, boolean kodoTables, Writer out)
        throws SQLException, IOException
    {
        SchemaGenerator gen = new SchemaGenerator (conf);
        gen.setPrimaryKeys (pks);
        gen.setIndexes (indexes);
        gen.setForeignKeys (fks);
        gen.setKodoTables (kodoTables);
        // The group must be filled before the serializer reads it, so generation comes first.
        gen.generateSchemas ();

        XMLSchemaSerializer ser = new XMLSchemaSerializer (conf);
        ser.addTables (gen.getSchemaGroup ());
        ser.serialize (out, true);
    }

    public void setPrimaryKeys (boolean pks)
    {
        _pks = pks;
    }

    public void setIndexes (boolean indexes)
    {
        _indexes = indexes;
    }

    public void setForeignKeys (boolean fks)
    {
        _fks = fks;
    }

    /**
     * Whether to keep the sequence, mapping and schema tables. Defaults to
     * true.
     */
    public void setKodoTables (boolean kodoTables)
    {
        _kodoTables = kodoTables;
    }

    /**
     * The group read into; a new one by default.
     */
    public SchemaGroup getSchemaGroup ()
    {
        // Created lazily, so call setSchemaGroup before generating to read into an existing group,
        // as LazySchemaFactory does.
        if (_group == null)
            _group = new SchemaGroup ();
        return _group;
    }

    public void setSchemaGroup (SchemaGroup group)
    {
        _group = group;
    }

    /**
     * Read the configured schemas, or all. An entry of the form
     * <code>schema.table</code> reads that table only.
     */
    public void generateSchemas ()
        throws SQLException
    {
        String[] schemas = _conf.getSchemasList ();
        // A single null entry means generate gets a null schema name, which reads tables of any
        // schema.
        if (schemas == null || schemas.length == 0)
            schemas = new String[]{ null };
        // Fresh lists make each generate call append its tables here instead of reading foreign
        // keys at once.
        _tables = new ArrayList ();
        _owners = new ArrayList ();
        for (int i = 0; i < schemas.length; i++)
        {
            // With three entries, _defer is true for i=0 and i=1 and false for i=2, so the last
            // call reads foreign keys for the tables of all three.
            _defer = i < schemas.length - 1;
            // An entry "HR.EMP" splits at the first dot into schema "HR" and table "EMP"; an entry
            // without a dot reads its whole schema.
            int dot = (schemas[i] == null) ? -1 : schemas[i].indexOf ('.');
            if (dot == -1)
                generate (schemas[i], null, null);
            else
                generate (schemas[i].substring (0, dot),
                    schemas[i].substring (dot + 1), null);
        }
        // Reset so that later direct generate calls, such as LazySchemaFactory's, read foreign
        // keys at once instead of deferring.
        _tables = _owners = null;
    }

    /**
     * Read the tables of the given schema (null: any) named as given
     * (null: all) into <code>target</code>, or, when null, into the group's
     * schema of each table's database schema. Tables already there are
     * skipped. Foreign keys find their tables through
     * {@link SchemaGroup#findTable}.
     */
    void generate (String schemaName, String tableName, Schema target)
        throws SQLException
    {
        DBDictionary dict = _conf.getDBDictionaryInstance ();
        SchemaGroup group = getSchemaGroup ();
        // Each call opens its own connection and closes it in the finally block, even on the
        // deferred early return.
        Connection conn = _conf.getDataSource2 (null).getConnection ();
        try
        {
            DatabaseMetaData meta = conn.getMetaData ();
            String catalog = conn.getCatalog ();
            TableInfo[] infos = dict.getTables (meta, catalog, schemaName,
                tableName, conn);
            List tables = new ArrayList ();
            List dbSchemas = new ArrayList ();
            for (int i = 0; infos != null && i < infos.length; i++)
            {
                String name = infos[i].getTableName ();
                String owner = infos[i].getSchemaName ();
                // Rows are skipped when nameless, when named other than the requested table
                // ignoring case, when the dictionary calls them system tables, or when they are
                // Kodo tables that are excluded.
                if (name == null || (tableName != null
                    && !tableName.equalsIgnoreCase (name))
                    || dict.isSystemTable (name, owner, schemaName != null)
                    || (!_kodoTables && isKodoTable (name)))
                    continue;
                // With no target, each table goes into the group's schema named after its database
                // schema, which is added when missing.
                Schema schema = target;
                if (schema == null && (schema = group.getSchema (owner))
                    == null)
                    schema = group.addSchema (owner);
                // Tables already in the schema are left as they are and not added to the list, so
                // their columns and keys are not read again.
                if (schema.getTable (name) != null)
                    continue;
                // tables and dbSchemas are parallel: entry i of dbSchemas is the database schema
                // of table i.
                tables.add (schema.addTable (name));
                dbSchemas.add (owner);
            }

            Table table;
            String owner;
            // Columns come first because the primary key and index readers look columns up by
            // name. The primary key comes before indexes because readIndexes drops indexes that
            // back it.
            for (int i = 0; i < tables.size (); i++)
            {
                table = (Table) tables.get (i);
                owner = (String) dbSchemas.get (i);
                readColumns (dict, meta, catalog, owner, table, conn);
                if (_pks)
                    readPrimaryKey (dict, meta, catalog, owner, table, conn);
                if (_indexes)
                    readIndexes (dict, meta, catalog, owner, table, conn);
            }
            if (_tables != null)
            {
                _tables.addAll (tables);
                _owners.addAll (dbSchemas);
                if (_defer)
                    return;
                tables = _tables;
                dbSchemas = _owners;
            }
            // When foreign keys are off, this loop does not run.
            for (int i = 0; _fks && i < tables.size (); i++)
            {
                table = (Table) tables.get (i);
                // The lazy flag is true when reading into a given target schema; readForeignKeys
                // uses it to decide how to name the referenced table.
                readForeignKeys (dict, meta, catalog,
                    (String) dbSchemas.get (i), table, target != null, conn);

                // the index a database makes for a key takes the key's name
                Index[] idxs = table.getIndexes ();
                // Indexes that share a foreign key's name are dropped.
                for (int j = 0; j < idxs.length; j++)
                    if (table.getForeignKey (idxs[j].getName ()) != null)
                        table.removeIndex (idxs[j]);
            }
        }
        finally
        {
            conn.close ();
        }
    }

    private static boolean isKodoTable (String name)
    {
        for (int i = 0; i < KODO_TABLES.length; i++)
            if (KODO_TABLES[i].equalsIgnoreCase (name))
                return true;
        return false;
    }

    /**
     * Whether a metadata row of the given table and schema belongs to
     * <code>table</code>.
     */
    private static boolean matches (Table table, String owner,
        String rowTable, String rowSchema)
    {
        // A null owner or null row schema counts as a match, so only the table name must agree.
        return table.getName ().equalsIgnoreCase (rowTable)
            && (owner == null || rowSchema == null
            || owner.equalsIgnoreCase (rowSchema));
    }

    private void readColumns (DBDictionary dict, DatabaseMetaData meta,
        String catalog, String owner, Table table, Connection conn)
        throws SQLException
    {
        ColumnInfo[] cols = dict.getColumns (meta, catalog, owner,
            table.getName (), null, conn);
        for (int i = 0; cols != null && i < cols.length; i++)
        {
            // Rows of other tables are skipped, and a repeated column name keeps the first row's
            // column.
            if (!matches (table, owner, cols[i].getTableName (),
                cols[i].getTableSchema ())
                || table.getColumn (cols[i].getColumnName ()) != null)
                continue;
            Column col = table.addColumn (cols[i].getColumnName ());
            col.setType (cols[i].getDataType ());
            col.setTypeName (cols[i].getDataTypeName ());
            col.setSize (cols[i].getColumnSize ());
            col.setDecimalDigits (cols[i].getDecimalDigits ());
            col.setNotNull (!cols[i].getNullable ());
            col.setDefault (cols[i].getColumnDefault ());
            // The dictionary runs after the generic setters, so its adjustments are not
            // overwritten.
            dict.configureReflectedColumn (col, cols[i].getDataTypeName ());
        }
    }

    private void readPrimaryKey (DBDictionary dict, DatabaseMetaData meta,
        String catalog, String owner, Table table, Connection conn)
        throws SQLException
    {
        PrimaryKeyInfo[] pks = dict.getPrimaryKeys (meta, catalog, owner,
            table.getName (), conn);
        for (int i = 0; pks != null && i < pks.length; i++)
        {
            // Only columns that readColumns already added can join the key.
            Column col = table.getColumn (pks[i].getColumnName ());
            if (col == null || !matches (table, owner, pks[i].getTableName (),
                pks[i].getSchemaName ()))
                continue;
            PrimaryKey pk = table.getPrimaryKey ();
            // MySQL names every primary key PRIMARY, which no DDL takes
            if (pk == null)
                pk = table.addPrimaryKey ("PRIMARY".equalsIgnoreCase
                    (pks[i].getPrimaryKeyName ()) ? null
                    : pks[i].getPrimaryKeyName ());
            pk.addColumn (col);
        }
    }

    /**
     * Read the indexes, leaving out system ones and those backing the
     * primary key.
     */
    private void readIndexes (DBDictionary dict, DatabaseMetaData meta,
        String catalog, String owner, Table table, Connection conn)
        throws SQLException
    {
        IndexInfo[] idxs = dict.getIndexInfo (meta, catalog, owner,
            table.getName (), false, true, conn);
        // Null when no key was read, including when primary keys are off; then nothing is skipped
        // as the key's index.
        PrimaryKey pk = table.getPrimaryKey ();
        for (int i = 0; idxs != null && i < idxs.length; i++)
        {
            String name = idxs[i].getIndexName ();
            Column col = table.getColumn (idxs[i].getColumnName ());
            if (name == null || col == null
                || !matches (table, owner, idxs[i].getTableName (),
                idxs[i].getSchemaName ())
                || dict.isSystemIndex (name, table)
                || (pk != null && name.equalsIgnoreCase (pk.getName ())))
                continue;
            // A multi-column index spans several rows. Rows (IDX_A, C1) then (IDX_A, C2) first
            // create IDX_A as [C1], with uniqueness from that row, then grow it to [C1, C2];
            // setColumns drops repeats.
            Index idx = table.getIndex (name);
            if (idx == null)
            {
                idx = table.addIndex (name);
                idx.setUnique (idxs[i].getUnique ());
            }
            Column[] cols = idx.getColumns ();
            Column[] added = new Column[cols.length + 1];
            System.arraycopy (cols, 0, added, 0, cols.length);
            added[cols.length] = col;
            idx.setColumns (added);
        }

        // A second pass drops unique indexes whose columns match the primary key's by name, even
        // when their names differ.
        Index[] read = table.getIndexes ();
        for (int i = 0; pk != null && i < read.length; i++)
            if (read[i].isUnique () && SchemaTool.namesMatch
                (read[i].getColumns (), pk.getColumns ()))
                table.removeIndex (read[i]);
    }

    /**
     * Read the foreign keys, one per key name: the rows of keys to one table
     * interleave. Keys to tables not found are left out.
     */
    private void readForeignKeys (DBDictionary dict, DatabaseMetaData meta,
        String catalog, String owner, Table table, boolean lazy,
        Connection conn)
        throws SQLException
    {
        ForeignKeyInfo[] fks = dict.getImportedKeys (meta, catalog, owner,
            table.getName (), conn);
        SchemaGroup group = getSchemaGroup ();
        ForeignKey fk = null;
        Table pkTable = null;
        for (int i = 0; fks != null && i < fks.length; i++)
        {
            if (!table.getName ().equalsIgnoreCase (fks[i].getTableName ()))
                continue;
            // A key already created by an earlier row reuses its referenced table. An unknown key
            // is only created at key sequence 1 or below, so continuation rows of keys never
            // created are skipped at the check below.
            fk = table.getForeignKey (fks[i].getName ());
            if (fk != null)
                pkTable = fk.getPrimaryKeyTable ();
            else if (fks[i].getKeySequence () <= 1)
            {
                String pkSchema = fks[i].getPrimaryKeySchemaName ();
                String pkName = fks[i].getPrimaryKeyTableName ();
                // The referenced table is qualified as schema.table unless the read is lazy, the
                // table is in the default schema and the referenced schema equals owner. Example:
                // owner "HR", referenced "HR"/"DEPT", lazy and default gives "DEPT"; otherwise
                // "HR.DEPT".
                if (pkSchema != null && !(lazy
                    && table.getSchema ().getName () == null
                    && pkSchema.equalsIgnoreCase (owner)))
                    pkName = pkSchema + "." + pkName;
                // When the group is a LazySchemaFactory, this lookup can read the referenced table
                // from the database.
                pkTable = group.findTable (pkName);
                fk = null;
                if (pkTable != null)
                {
                    fk = table.addForeignKey (fks[i].getName ());
                    fk.setDeleteAction (toDeleteAction
                        (fks[i].getDeleteRule ()));
                }
            }
            // Rows of keys whose referenced table was not found are dropped here.
            if (fk == null || pkTable == null)
                continue;
            Column col = table.getColumn (fks[i].getColumnName ());
            Column pkCol = pkTable.getColumn
                (fks[i].getPrimaryKeyColumnName ());
            // A row joins columns only when both ends exist. A key whose rows all miss a column
            // stays on the table with no joins.
            if (col != null && pkCol != null)
                fk.join (col, pkCol);
        }
    }

    /**
     * The foreign key delete action of a <code>DatabaseMetaData</code>
     * delete rule.
     */
    private static int toDeleteAction (int rule)
    {
        // Cascade, set-null and set-default map to distinct actions; restrict, no-action and any
        // other rule take the default.
        switch (rule)
        {
            case DatabaseMetaData.importedKeyCascade:
                return 3;
            case DatabaseMetaData.importedKeySetNull:
                return 4;
            case DatabaseMetaData.importedKeySetDefault:
                return 5;
            default:
                return 2;
        }
    }
}
