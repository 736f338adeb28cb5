/*
 * Maps a Map field whose keys are persistent objects onto a table. Each entry is one row that
 * holds the owner's reference, key columns joined by a foreign key to the key class's primary key,
 * and one value column. fromMappingInfo rebuilds _fk and _valueColumn from stored info, and map
 * creates them; the other methods rely on one of these having run. Loading selects the value
 * column and joins to the key class. Insert, update and delete write entry rows through the row
 * manager and reuse one row for each kind of change.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.Select;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoStateManager;
import kodo.util.ChangeTracker;
import kodo.util.ImplHelper;
import kodo.util.Proxies;
import kodo.util.Proxy;

/**
 * Base mapping for maps with persistent keys: each key is referenced
 * through a foreign key to its primary key columns, and the value is
 * stored in a value column.
 */
public abstract class ManyToColumnMapFieldMapping
    extends AbstractMapFieldMapping
{
    /**
     * A one-element array, so getColumns and checkIndex can take it as a Column[] directly.
     */
    private final Column[] _valueColumn = new Column[1];
    /**
     * Joins this table's key columns to the key class's primary key; null until mapped.
     */
    private ForeignKey _fk = null;

    public ManyToColumnMapFieldMapping (FieldMetaData fmd)
    {
        super (fmd);
    }

    public Column getValueColumn ()
    {
        return _valueColumn[0];
    }

    /**
     * The datastore type of the value.
     */
    protected int getDataStoreTypeCode ()
    {
        return getElementTypeCode ();
    }

    protected int getJDBCType ()
    {
        // The second argument is true only when the element size is Mappings.LOB.
        return getDBDictionary ().getJDBCType (getDataStoreTypeCode (),
            getElementSize () == Mappings.LOB);
    }

    public void toMappingInfo (MappingInfo info)
    {
        super.toMappingInfo (info);
        // The inverse of fromMappingInfo: the key foreign key goes under key-column and the value
        // column's name under value-column.
        Mappings.setForeignKey (info, "key-column", _fk);
        info.addAttribute ("value-column", _valueColumn[0].getName ());
    }

    public void fromMappingInfo (MappingInfo info, boolean adapt)
    {
        // only maps with persistent keys are supported
        if (getKeyTypeCode () != TYPE_FCO)
            throw Mappings.invalidMapping ("not-manycol-map", this,
                ManyToColumnMapFieldMapping.class);

        super.fromMappingInfo (info, adapt);

        Table table = getTable ();
        // The value column must already exist in the field's table and be compatible with the
        // value's JDBC type and size; a missing or mismatched column fails the mapping.
        Column valueColumn = table.getColumn (info.getAttribute
            ("value-column"));
        if (valueColumn == null || !valueColumn.isCompatible (getJDBCType (),
            getElementSize ()))
            throw Mappings.invalidMapping ("bad-value-col", this,
                ManyToColumnMapFieldMapping.class);
        ForeignKey fk = Mappings.getForeignKey (info, "key-column", table,
            getKeyTypeMapping ().getTable ());
        if (fk == null)
            throw Mappings.invalidMapping ("no-key-fk", this,
                ManyToColumnMapFieldMapping.class);

        // Assigned only after every check passes, so a failed mapping leaves the previous state.
        _valueColumn[0] = valueColumn;
        _fk = fk;

        // Only when adapting are the index checks run and a non-zero key delete action, with its
        // deferral, written onto the foreign key.
        if (adapt)
        {
            Mappings.checkIndex (this, "key", getKeyIndexed (),
                _fk.getColumns (), Mappings.DEFAULT);
            Mappings.checkIndex (this, "value", getElementIndexed (),
                _valueColumn, Mappings.DEFAULT);
            if (getKeyDeleteAction () != 0)
            {
                _fk.setDeleteAction (getKeyDeleteAction ());
                _fk.setDeferred (isKeyDeleteActionDeferred ());
            }
        }
    }

    public boolean map ()
    {
        // A map without persistent keys is refused by returning false, where fromMappingInfo
        // throws.
        if (getKeyTypeCode () != TYPE_FCO)
            return false;
        if (!super.map ())
            return false;

        Table table = getTable ();
        Column valueColumn = Mappings.createColumn (this, "value",
            getJDBCType (), getElementSize (), table);

        // a key column for each primary key column of the key table
        ClassMapping relMapping = getKeyTypeMapping ();
        Column[] pkCols = relMapping.getPrimaryKeyColumns ();
        DBDictionary dict = getDBDictionary ();
        // Named after the field plus _key and validated by the dictionary; a field named prices
        // gives prices_key unless the dictionary alters it.
        ForeignKey fk = table.addForeignKey (dict.getValidForeignKeyName
            (getName () + "_key", table, relMapping.getTable ()));
        Column col;
        for (int i = 0; i < pkCols.length; i++)
        {
            // Each key column copies the type, size and decimal digits of its primary key column;
            // a key class keyed by ID gets an ID_key column joined to ID.
            col = table.addColumn (dict.getValidColumnName
                (pkCols[i].getName () + "_key", table));
            col.setType (pkCols[i].getType ());
            col.setSize (pkCols[i].getSize ());
            col.setDecimalDigits (pkCols[i].getDecimalDigits ());
            fk.join (col, pkCols[i]);
        }
        // The delete action is set only when it is non-zero, but the deferral flag is always set.
        if (getKeyDeleteAction () != 0)
            fk.setDeleteAction (getKeyDeleteAction ());
        fk.setDeferred (isKeyDeleteActionDeferred ());

        _valueColumn[0] = valueColumn;
        _fk = fk;

        // New mappings pass Mappings.TRUE for the key columns and Mappings.FALSE for the value
        // column as the last argument, where adapted mappings pass Mappings.DEFAULT.
        Mappings.checkIndex (this, "key", getKeyIndexed (), _fk.getColumns (),
            Mappings.TRUE);
        Mappings.checkIndex (this, "value", getElementIndexed (),
            _valueColumn, Mappings.FALSE);
        return true;
    }

    public void refSchemaComponents ()
    {
        super.refSchemaComponents ();
        // Marks the value column, the foreign key and its columns as in use, so pruning by
        // reference count keeps them.
        _valueColumn[0].ref ();
        _fk.ref ();
        _fk.refColumns ();
    }

    public Column[] getColumns ()
    {
        return _valueColumn;
    }

    public Column[] getKeyColumns ()
    {
        return _fk.getColumns ();
    }

    public void joinKeyRelation (Joins joins)
    {
        // Uses the alias of field name plus :key, the same alias that getResults and selectKeys
        // use.
        joins.joinRelation (getName () + ":key", _fk, false, false);
    }

    public Object getDataStoreValue (Object val)
    {
        return val;
    }

    public Object getKeyDataStoreValue (Object val)
    {
        // Turns a key object into the values of the key class's primary key columns that the
        // foreign key points at.
        return getKeyTypeMapping ().getDataStoreValue (val,
            _fk.getPrimaryKeyColumns ());
    }

    public Object loadKeyProjection (JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException
    {
        return store.load (getKeyTypeMapping (), fetch, res);
    }

    protected Result[] getResults (KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException
    {
        // select the values and the related keys of the owning object
        Select sel = store.newSelect ();
        // The value column is selected, and the owner's primary key limits the rows to this
        // object's entries.
        sel.select (_valueColumn[0]);
        super.wherePrimaryKey (sel, sm);
        Joins joins = sel.newJoins ();
        joins.joinRelation (getName () + ":key", _fk, false, false);
        // For large result set fields the key class is selected with EAGER_FETCH_SINGLE, otherwise
        // with EAGER_FETCH_MULTIPLE.
        sel.select (getKeyTypeMapping (), Select.SUBS_ANY, fetch, (isLRS ())
            ? JDBCFetchConfiguration.EAGER_FETCH_SINGLE : JDBCFetchConfiguration.EAGER_FETCH_MULTIPLE, joins);
        return new Result[] { store.getResult (sel) };
    }

    protected void selectValues (Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch)
    {
        sel.select (_valueColumn[0]);
    }

    protected void selectKeys (Select sel, KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch)
    {
        Joins joins = sel.newJoins ();
        joins.joinRelation (getName () + ":key", _fk, false, false);
        // Unlike getResults, the key class is selected with EAGER_FETCH_NONE.
        sel.select (getKeyTypeMapping (), Select.SUBS_ANY, fetch, JDBCFetchConfiguration.EAGER_FETCH_NONE, joins);
    }

    public void insert (KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        super.insert (sm, rm);
        // Runs after the superclass insert; a null or empty map writes no rows.
        insert (sm, rm, (Map) sm.fetchObject (getIndex ()));
    }

    /**
     * Insert all entries of the map through one reused row.
     */
    private void insert (KodoStateManager sm, RowManager rm, Map map)
        throws SQLException
    {
        if (map == null || map.size () == 0)
            return;
        // One row carries the owner reference for every entry; each pass overwrites the key and
        // value before flushing.
        Row row = rm.getSecondaryRow (getTable (), Row.ACTION_INSERT);
        super.setRefForeignKey (sm, row);

        Map.Entry entry;
        for (Iterator itr = map.entrySet ().iterator (); itr.hasNext ();)
        {
            entry = (Map.Entry) itr.next ();
            row.setForeignKey (_fk, ImplHelper.getState (entry.getKey ()));
            row.setObject (_valueColumn[0], getDataStoreValue
                (entry.getValue ()), getDataStoreTypeCode (), null);
            rm.flushSecondaryRow (row);
        }
    }

    public void update (KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        super.update (sm, rm);

        // a change-tracking proxy owned here is updated incrementally
        Map map = (Map) sm.fetchObject (getIndex ());
        ChangeTracker ct = null;
        if (map instanceof Proxy && Proxies.isOwner ((Proxy) map, sm,
            getIndex ()))
            ct = ((Proxy) map).getChangeTracker ();
        // Without a tracking proxy owned by this field, the whole map is rewritten: every row of
        // the owner is deleted, then all current entries are inserted. A plain HashMap assigned to
        // the field always takes this path.
        if (ct == null || !ct.isTracking ())
        {
            delete (sm, rm);
            insert (sm, rm, map);
            return;
        }

        Row row;
        Collection rem = ct.getRemoved ();
        // Removed keys: one delete for each key, matched by owner and key.
        if (rem.size () > 0)
        {
            row = rm.getSecondaryRow (getTable (), Row.ACTION_DELETE);
            super.whereRefForeignKey (sm, row);
            for (Iterator itr = rem.iterator (); itr.hasNext ();)
            {
                row.whereForeignKey (_fk, ImplHelper.getState (itr.next ()));
                rm.flushSecondaryRow (row);
            }
        }

        Object key;
        Collection add = ct.getAdded ();
        // Added keys are inserted with the value the map now holds for them.
        if (add.size () > 0)
        {
            row = rm.getSecondaryRow (getTable (), Row.ACTION_INSERT);
            super.setRefForeignKey (sm, row);
            for (Iterator itr = add.iterator (); itr.hasNext ();)
            {
                key = itr.next ();
                row.setForeignKey (_fk, ImplHelper.getState (key));
                row.setObject (_valueColumn[0], getDataStoreValue
                    (map.get (key)), getDataStoreTypeCode (), null);
                rm.flushSecondaryRow (row);
            }
        }

        Collection change = ct.getChanged ();
        if (change.size () > 0)
        {
            // changed keys get their new value, matched by owner and key
            row = rm.getSecondaryRow (getTable (), Row.ACTION_UPDATE);
            super.whereRefForeignKey (sm, row);
            for (Iterator itr = change.iterator (); itr.hasNext ();)
            {
                key = itr.next ();
                // The new value is set before the where clause on the reused row, and each flush
                // touches only the row of that owner and key.
                row.setObject (_valueColumn[0], getDataStoreValue
                    (map.get (key)), getDataStoreTypeCode (), null);
                row.whereForeignKey (_fk, ImplHelper.getState (key));
                rm.flushSecondaryRow (row);
            }
        }
    }

    public void delete (KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        // All rows of this owner are deleted through one row from getAllRows rather than one row
        // for each entry.
        Row row = rm.getAllRows (getTable (), Row.ACTION_DELETE);
        super.whereRefForeignKey (sm, row);
        rm.flushAllRows (row);
    }

    public void nullEmbedded (KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        super.nullEmbedded (sm, rm);
        // Entry rows of an embedded owner are removed when the owner is nulled or deleted.
        delete (sm, rm);
    }

    public void deleteEmbedded (KodoStateManager sm, RowManager rm)
        throws SQLException
    {
        super.deleteEmbedded (sm, rm);
        delete (sm, rm);
    }
}
