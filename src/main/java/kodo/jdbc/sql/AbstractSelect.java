/*
 * Collects the parts of a SQL select (selected columns or expressions, where conditions, orderings
 * and joins) and leaves rendering to the database dictionary, which reads them back through the
 * getters. Every table reference gets an alias keyed by the relation path it was reached through
 * plus the table object, so one table reached two ways gets two aliases. PathJoins objects carry a
 * current path and build joins along it; a context PathJoins set during a mapping select makes new
 * joins start there. Sub-selects and batched selects share the alias counter, so their aliases
 * never clash with this one's.
 */
package kodo.jdbc.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.JoinableMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.util.ApplicationIds;
import kodo.util.Id;

/**
 * Base {@link Select}: gives each table on each relation path its own
 * alias (<code>t0, t1...</code>), keeps the selects, where and order
 * clauses and the joins, and batches eager selects. Subclasses select
 * the data of mappings.
 */
public abstract class AbstractSelect
    implements Select
{
    private final JDBCConfiguration _conf;
    private final DBDictionary _dict;
    /**
     * An array so that sub-selects and batched selects share one counter by reference: after t0
     * and t1 are made here, a sub-select's first alias is t2.
     */
    private int[] _counter = new int[1];
    /**
     * Key is the list [path, identity of table], value the alias; linked so iteration follows
     * creation order.
     */
    private final Map _aliases = new LinkedHashMap ();
    /**
     * Alias to table, in creation order, which is the order the SQL92 planner walks for tables no
     * join reaches.
     */
    private final Map _tables = new LinkedHashMap ();
    /**
     * Parallel with _selectAliases: index i holds the selected column or id here, and the SQL or
     * alias text for it there.
     */
    private final List _selects = new ArrayList ();
    private final List _selectAliases = new ArrayList ();
    /**
     * Two entries per ordering: the SQL buffer, then " ASC" or " DESC".
     */
    private final List _orderings = new ArrayList ();
    private final List _wheres = new ArrayList ();
    /**
     * Every join added through select, where or orderBy, kept once per Join equality.
     */
    private final List _joins = new ArrayList ();
    /**
     * Batch key to the select that loads it: this select for the join modes, a child select for
     * the select mode.
     */
    private final Map _batched = new LinkedHashMap ();
    /**
     * Mappings already batched here or inherited from a parent, checked to stop recursive
     * batching.
     */
    private final Set _batchedTypes = new HashSet ();
    /**
     * Joins whose path scopes new aliases while a mapping select runs; null means the root path.
     */
    private PathJoins _ctx = null;
    private boolean _count = false;
    private boolean _distinct = false;
    private boolean _forUpdate = false;
    private int _rsType = -1;
    private int _rsConcur = -1;
    private int _joinSyntax;

    /**
     * The select that made this one in batchSelect, kept until getBatchedSelect has copied that
     * select's state over.
     */
    private AbstractSelect _parent = null;

    protected AbstractSelect (JDBCConfiguration conf)
    {
        _conf = conf;
        _dict = conf.getDBDictionaryInstance ();
        // Starts from the dictionary's syntax; setJoinSyntax can change it for this select.
        _joinSyntax = _dict.getJoinSyntaxConstant ();
    }

    /**
     * Select the data of the given mapping, and of its subclasses by the
     * given SUBS_* mode, with the given eager mode.
     */
    protected abstract void selectInternal (ClassMapping mapping,
        int subclasses, JDBCFetchConfiguration fetch, int batch);

    /**
     * A new select of the same kind.
     */
    protected abstract AbstractSelect newSelect ();

    public JDBCConfiguration getConfiguration ()
    {
        return _conf;
    }

    public SQLBuffer toSelect ()
    {
        return _dict.toSelect (this);
    }

    public boolean isDistinct ()
    {
        return _distinct;
    }

    public boolean isForUpdate ()
    {
        return _forUpdate;
    }

    public void setForUpdate (boolean forUpdate)
    {
        _forUpdate = forUpdate;
    }

    public boolean isSelectCount ()
    {
        return _count;
    }

    public void setSelectCount (boolean count)
    {
        _count = count;
    }

    public int getResultSetType ()
    {
        return _rsType;
    }

    public void setResultSetType (int type)
    {
        _rsType = type;
    }

    public int getResultSetConcurrency ()
    {
        return _rsConcur;
    }

    public void setResultSetConcurrency (int concur)
    {
        _rsConcur = concur;
    }

    public int getJoinSyntax ()
    {
        return _joinSyntax;
    }

    public void setJoinSyntax (int syntax)
    {
        _joinSyntax = syntax;
    }

    public Collection getSelectedTables ()
    {
        return _tables.values ();
    }

    /**
     * Each aliased table as <code>TABLE tN</code>, in alias order.
     */
    public Collection getSelectedTableAliases ()
    {
        List list = new ArrayList (_tables.size ());
        for (Iterator itr = _tables.entrySet ().iterator (); itr.hasNext ();)
        {
            Map.Entry e = (Map.Entry) itr.next ();
            // The dictionary's full table name, a space, then the alias.
            list.add (_dict.getFullName ((Table) e.getValue ()) + " "
                + e.getKey ());
        }
        return list;
    }

    public List getSelects ()
    {
        return _selects;
    }

    public List getSelectAliases ()
    {
        return _selectAliases;
    }

    public List getOrderings ()
    {
        return _orderings;
    }

    /**
     * The where conditions joined with AND, plus any join that the SQL92
     * FROM clause cannot hold; null when none.
     */
    public SQLBuffer getWhere ()
    {
        List conds = new ArrayList (_wheres);
        // Under SQL92 some join conditions cannot go into FROM, so the planner's leftovers join
        // the where clause; other syntaxes take every join from getJoins.
        if (_joinSyntax == Join.SYNTAX_SQL92)
            conds.addAll (plan ()[1]);
        if (conds.isEmpty ())
            return null;
        // A single condition is returned as is, without parentheses.
        if (conds.size () == 1)
            return (SQLBuffer) conds.get (0);
        SQLBuffer buf = new SQLBuffer (_dict);
        for (int i = 0; i < conds.size (); i++)
        {
            if (i > 0)
                buf.append (" AND ");
            // Each condition is parenthesized so an OR inside one cannot bind across the AND:
            // conditions a and b OR c give (a) AND (b OR c).
            buf.append ("(").append ((SQLBuffer) conds.get (i)).append (")");
        }
        return buf;
    }

    /**
     * All joins of the select. For SQL92 they come in FROM order, with
     * cross joins for the tables that no join reaches.
     */
    public Joins getJoins ()
    {
        // A new PathJoins at the root path holding a copy, so callers do not change the select's
        // own list through it.
        PathJoins joins = new PathJoins (null);
        if (_joinSyntax == Join.SYNTAX_SQL92)
            joins._joins.addAll (plan ()[0]);
        else
            joins._joins.addAll (_joins);
        return joins;
    }

    /**
     * Order the joins so that each adds one new table to the FROM clause:
     * [0] the joins, [1] conditions of the joins that could not be added.
     */
    private List[] plan ()
    {
        List order = new ArrayList ();
        List conds = new ArrayList ();
        List pending = new ArrayList (_joins);
        // Join's own ordering decides which join is tried first.
        Collections.sort (pending);
        Set done = new HashSet ();
        while (!pending.isEmpty ())
        {
            Join next = null;
            for (Iterator itr = pending.iterator (); itr.hasNext ();)
            {
                Join j = (Join) itr.next ();
                // A join is taken next only if FROM is still empty or its first alias is already
                // there, so each taken join brings in its second table.
                boolean in1 = done.contains (j.getAlias1 ());
                boolean in2 = done.contains (j.getAlias2 ());
                // Both tables are already in FROM, so the join cannot add one; its condition goes
                // to the where clause instead.
                if (in1 && in2)
                {
                    conds.add (_dict.toTraditionalJoin (j));
                    itr.remove ();
                }
                else if (next == null && (done.isEmpty () || in1))
                    next = j;
            }
            // No join can attach yet, so the first pending join's first table is added alone as a
            // cross join and can be built on next round. Supposing pending is [(t0,t1), (t2,t1)]:
            // round 1 takes (t0,t1); round 2 finds only t1 of (t2,t1) present, so t2 is cross
            // joined; round 3 sees both present and moves (t2,t1) into conds.
            if (next == null && !pending.isEmpty ())
            {
                Join j = (Join) pending.get (0);
                order.add (cross (j.getAlias1 (), j.getAlias1 ()));
                done.add (j.getAlias1 ());
            }
            else if (next != null)
            {
                pending.remove (next);
                order.add (next);
                done.add (next.getAlias1 ());
                done.add (next.getAlias2 ());
            }
        }

        // Tables that have an alias but are reached by no join still need FROM entries, added as
        // cross joins.
        String first = null;
        for (Iterator itr = _tables.keySet ().iterator (); itr.hasNext ();)
        {
            String alias = (String) itr.next ();
            if (done.contains (alias))
                continue;
            // With FROM still empty the first such alias is held and paired with the next as
            // cross(first, alias); after that each one is cross joined alone.
            if (done.isEmpty () && first == null)
                first = alias;
            else
            {
                order.add (cross ((first == null) ? alias : first, alias));
                done.add (alias);
                first = null;
            }
        }
        return new List[]{ order, conds };
    }

    /**
     * A cross join adding the table of alias2 (alone when both are the same).
     */
    private Join cross (String alias1, String alias2)
    {
        // The join has no foreign key, so addJoins(SQLBuffer, Joins) writes no condition for it.
        Join j = new Join ((Table) _tables.get (alias1), alias1,
            (Table) _tables.get (alias2), alias2, null, false);
        j.setType (Join.TYPE_CROSS);
        return j;
    }

    //////////
    // Setup
    //////////

    /**
     * The alias of the table on the given relation path, made on first use.
     */
    private String alias (Table table, String path)
    {
        // Path and table form the key together, so a table at the root and the same table at path
        // "owner" get separate aliases such as t0 and t1.
        List key = new ArrayList (2);
        key.add (path);
        // Tables are matched by identity, not by equals.
        key.add (new Identity (table));
        String alias = (String) _aliases.get (key);
        if (alias == null)
        {
            // The counter may be shared, so numbering continues from any related select.
            alias = "t" + _counter[0]++;
            _aliases.put (key, alias);
            _tables.put (alias, table);
        }
        return alias;
    }

    public String reserveTableAlias (Table table)
    {
        // Uses the context path while a mapping select runs, so reserved aliases match those its
        // joins make.
        return alias (table, (_ctx == null) ? null : _ctx._path);
    }

    public void select (SQLBuffer sql, Object id)
    {
        select (sql, id, null);
    }

    public void select (SQLBuffer sql, Object id, Joins joins)
    {
        addJoins (joins, false);
        _selectAliases.add (sql);
        _selects.add (id);
    }

    public void select (Column col)
    {
        select (col, null);
    }

    public void select (Column col, Joins joins)
    {
        // The alias is taken before the joins are added; with null joins it is relative to the
        // context path.
        String alias = joins (joins).getColumnAlias (col);
        addJoins (joins, false);
        // Skips a repeat of the same column object at the same alias; the same column under
        // another alias is selected again.
        for (int i = 0; i < _selectAliases.size (); i++)
            if (alias.equals (_selectAliases.get (i)) && _selects.get (i)
                == col)
                return;
        _selectAliases.add (alias);
        _selects.add (col);
    }

    public void select (Column[] cols)
    {
        select (cols, null);
    }

    public void select (Column[] cols, Joins joins)
    {
        for (int i = 0; i < cols.length; i++)
            select (cols[i], joins);
    }

    public void select (ClassMapping mapping, int subclasses,
        JDBCFetchConfiguration fetch, int eager)
    {
        select (mapping, subclasses, fetch, eager, null);
    }

    /**
     * Select the mapping's data relative to the given joins: while it
     * runs, new joins and plain column selects start at their path.
     */
    public void select (ClassMapping mapping, int subclasses,
        JDBCFetchConfiguration fetch, int eager, Joins joins)
    {
        // Saved so nested mapping selects put the outer context back when they return.
        PathJoins old = _ctx;
        if (joins != null)
        {
            addJoins (joins, false);
            // While selectInternal runs, newJoins and reserveTableAlias start from these joins and
            // their path.
            _ctx = (PathJoins) joins;
        }
        try
        {
            selectInternal (mapping, subclasses, fetch, eager);
        }
        finally
        {
            // Restored even on failure so later calls are not left at this path.
            _ctx = old;
        }
    }

    public void clearSelects ()
    {
        _selects.clear ();
        _selectAliases.clear ();
    }

    public void selectPrimaryKey (ClassMapping mapping)
    {
        Joins joins = null;
        // Walks up the superclasses until one whose primary key is the object id, joining each
        // superclass table on the way; that mapping's primary key columns are then selected
        // through those joins.
        while (!mapping.isPrimaryKeyObjectId (true)
            && mapping.getPCSuperclassMapping () != null)
        {
            if (joins == null)
                joins = newJoins ();
            mapping.joinSuperclass (joins);
            mapping = mapping.getPCSuperclassMapping ();
        }
        select (mapping.getPrimaryKeyColumns (), joins);
    }

    public void where (Joins joins)
    {
        addJoins (joins, true);
    }

    public void where (SQLBuffer sql)
    {
        where (sql, null);
    }

    public void where (SQLBuffer sql, Joins joins)
    {
        addJoins (joins, true);
        // Null or empty SQL adds only the joins, as where(Joins) does.
        if (sql != null && !sql.isEmpty ())
            _wheres.add (sql);
    }

    public void wherePrimaryKey (Object oid, ClassMapping mapping)
    {
        wherePrimaryKey (oid, mapping, null);
    }

    public void wherePrimaryKey (Object oid, ClassMapping mapping,
        Joins joins)
    {
        Column[] cols = mapping.getPrimaryKeyColumns ();
        where (oid, mapping, cols, cols, joins);
    }

    public void whereForeignKey (ForeignKey fk, Object oid,
        ClassMapping mapping)
    {
        whereForeignKey (fk, oid, mapping, null);
    }

    public void whereForeignKey (ForeignKey fk, Object oid,
        ClassMapping mapping, Joins joins)
    {
        where (oid, mapping, fk.getPrimaryKeyColumns (), fk.getColumns (),
            joins);
    }

    /**
     * Match the columns to the values the oid gives the primary key
     * columns of the mapping, paired by position.
     */
    private void where (Object oid, ClassMapping mapping, Column[] pkCols,
        Column[] cols, Joins joins)
    {
        // These joins resolve the aliases; with null joins the columns sit at the current path and
        // the final where adds no joins.
        PathJoins j = joins (joins);
        Object[] vals = null;
        SQLBuffer buf = new SQLBuffer (_dict);
        for (int i = 0; i < cols.length; i++)
        {
            if (i > 0)
                buf.append (" AND ");
            buf.append (j.getColumnAlias (cols[i]));
            Object val = null;
            // With a null oid every column compares IS NULL.
            if (oid != null)
            {
                JoinableMapping join = mapping.getJoinableMapping (pkCols[i]);
                // A primary key column with no joinable mapping takes the oid as an Id and uses
                // its id field, as a Long.
                if (join == null)
                    val = new Long (((Id) oid).id);
                else
                {
                    // Primary key values are computed at most once per call and indexed by the
                    // field's position in the primary key.
                    if (vals == null)
                        vals = ApplicationIds.toPKValues (oid, mapping);
                    val = join.getJoinValue (vals[join.getFieldMapping ().
                        getPrimaryKeyIndex ()], pkCols[i]);
                }
            }
            // Each column gives alias.NAME IS NULL or alias.NAME = value, joined by AND, e.g. t0.A
            // = value AND t0.B IS NULL.
            if (val == null)
                buf.append (" IS NULL");
            else
                buf.append (" = ").appendValue (val);
        }
        where (buf, joins);
    }

    public void orderBy (SQLBuffer sql, boolean asc)
    {
        orderBy (sql, asc, null);
    }

    public void orderBy (SQLBuffer sql, boolean asc, Joins joins)
    {
        addJoins (joins, false);
        _orderings.add (sql);
        // The direction is stored as its own entry right after the SQL.
        _orderings.add ((asc) ? " ASC" : " DESC");
    }

    public void orderBy (Column col, boolean asc)
    {
        orderBy (col, asc, null);
    }

    public void orderBy (Column col, boolean asc, Joins joins)
    {
        // The column becomes alias.NAME text first, then follows the SQL form.
        orderBy (new SQLBuffer (_dict).append (joins (joins).getColumnAlias
            (col)), asc, joins);
    }

    public void orderBy (Column[] cols, boolean asc)
    {
        orderBy (cols, asc, null);
    }

    public void orderBy (Column[] cols, boolean asc, Joins joins)
    {
        for (int i = 0; i < cols.length; i++)
            orderBy (cols[i], asc, joins);
    }

    //////////
    // Misc
    //////////

    public Select joinsSelect ()
    {
        return newSelect ();
    }

    /**
     * A select whose aliases do not clash with this one's, for use as a
     * sub-select; it starts at the path of the given joins.
     */
    public Select subSelect (Joins joins)
    {
        AbstractSelect sub = newSelect ();
        // The shared counter keeps the sub-select's aliases distinct from this select's.
        sub._counter = _counter;
        sub._forUpdate = false;
        if (joins != null)
            sub._ctx = sub.new PathJoins (((PathJoins) joins)._path);
        return sub;
    }

    /**
     * The select batched under the key. A separate select takes on, once,
     * the conditions and joins this one has by now.
     */
    public Select getBatchedSelect (Object key)
    {
        AbstractSelect sel = (AbstractSelect) _batched.get (key);
        // Only a child made by batchSelect in select mode points back here; for the join modes the
        // stored select is this one and is returned unchanged.
        if (sel != null && sel._parent == this)
        {
            // Cleared first so the merge below runs once even if the key is fetched again.
            sel._parent = null;
            // Aliases made here after the child was created are added; aliases the child made
            // itself are kept.
            for (Iterator itr = _aliases.entrySet ().iterator ();
                itr.hasNext ();)
            {
                Map.Entry e = (Map.Entry) itr.next ();
                if (!sel._aliases.containsKey (e.getKey ()))
                {
                    sel._aliases.put (e.getKey (), e.getValue ());
                    sel._tables.put (e.getValue (), _tables.get
                        (e.getValue ()));
                }
            }
            // This select's conditions go first, ahead of the child's own.
            sel._wheres.addAll (0, _wheres);
            for (Iterator itr = _joins.iterator (); itr.hasNext ();)
            {
                Object j = itr.next ();
                if (!sel._joins.contains (j))
                    sel._joins.add (j);
            }
            // Distinct if either select needs it.
            sel._distinct |= _distinct;
        }
        return sel;
    }

    public Collection getBatchedKeys ()
    {
        return _batched.keySet ();
    }

    /**
     * Batch the loading of the given key. Inner and outer modes join into
     * this select and return it; the select mode returns a new select with
     * this one's tables, and its conditions when run. Null when the mapping is already
     * batched here, which stops cycles.
     */
    public Select batchSelect (Object key, ClassMapping mapping, int mode)
    {
        // A count select batches nothing; a mapping already batched or a key already present also
        // gives null, which ends recursive eager loading.
        if (_count || (mapping != null && _batchedTypes.contains (mapping))
            || _batched.containsKey (key))
            return null;
        if (mapping != null)
            _batchedTypes.add (mapping);
        if (mode != BATCH_SELECT)
        {
            // The join modes load the data within this select, so the key maps to this select.
            _batched.put (key, this);
            return this;
        }

        AbstractSelect sel = newSelect ();
        // The child shares the alias counter and starts with a copy of the current aliases;
        // conditions and joins follow in getBatchedSelect.
        sel._counter = _counter;
        sel._parent = this;
        sel._aliases.putAll (_aliases);
        sel._tables.putAll (_tables);
        sel._forUpdate = false;
        // Inherits the batched mappings so the child cannot batch them again.
        sel._batchedTypes.addAll (_batchedTypes);
        _batched.put (key, sel);
        return sel;
    }

    public void addBatchedType (ClassMapping mapping)
    {
        _batchedTypes.add (mapping);
    }

    /////////////
    // Joins
    /////////////

    public Joins newJoins ()
    {
        // New joins start at the context path and carry the joins that lead there, so joins made
        // from them connect to the rest of the select.
        PathJoins joins = new PathJoins ((_ctx == null) ? null : _ctx._path);
        if (_ctx != null)
            joins._joins.addAll (_ctx._joins);
        return joins;
    }

    /**
     * Append the conditions of the given joins to the buffer, for the
     * traditional and database join syntaxes.
     */
    public void addJoins (SQLBuffer sql, Joins joins)
    {
        if (joins == null)
            return;
        for (Iterator itr = joins.getJoins ().iterator (); itr.hasNext ();)
        {
            Join join = (Join) itr.next ();
            // Cross joins have no foreign key and so no condition.
            if (join.getForeignKey () == null)
                continue;
            // Native join text for the database syntax, the traditional condition for any other.
            SQLBuffer cond = (_joinSyntax == Join.SYNTAX_DATABASE)
                ? _dict.toNativeJoin (join) : _dict.toTraditionalJoin (join);
            if (!sql.isEmpty ())
                sql.append (" AND ");
            sql.append (cond);
        }
    }

    public Joins and (Joins joins1, Joins joins2)
    {
        return combine (joins1, joins2, false);
    }

    public Joins or (Joins joins1, Joins joins2)
    {
        return combine (joins1, joins2, true);
    }

    public Joins orderBy (Joins joins1, Joins joins2)
    {
        // Combined as outer joins, as for or.
        return combine (joins1, joins2, true);
    }

    /**
     * The joins of both, made outer when asked (so that one side's joins
     * do not drop the rows the other side matches).
     */
    private Joins combine (Joins joins1, Joins joins2, boolean outer)
    {
        if (joins1 == null && joins2 == null)
            return null;
        // The result keeps the path of joins2, or of joins1 when joins2 is null; joins1's joins
        // come first.
        PathJoins j2 = (PathJoins) ((joins2 == null) ? joins1 : joins2);
        PathJoins res = new PathJoins (j2._path);
        res._toMany = j2._toMany;
        // When both are the same object its joins are added only once.
        if (joins1 != null && joins1 != j2)
        {
            res._joins.addAll (joins1.getJoins ());
            res._toMany |= ((PathJoins) joins1)._toMany;
        }
        res._joins.addAll (j2._joins);
        if (outer)
            for (int i = 0; i < res._joins.size (); i++)
            {
                Join j = (Join) res._joins.get (i);
                if (j.getType () == Join.TYPE_INNER)
                {
                    // A new outer Join replaces each inner one, so the original Join objects,
                    // which other joins lists may hold, stay unchanged.
                    Join o = new Join (j.getTable1 (), j.getAlias1 (),
                        j.getTable2 (), j.getAlias2 (), j.getForeignKey (),
                        j.isForeignKeyInversed ());
                    o.setType (Join.TYPE_OUTER);
                    res._joins.set (i, o);
                }
            }
        return res;
    }

    /**
     * The given joins, or new joins at the current path.
     */
    private PathJoins joins (Joins joins)
    {
        return (PathJoins) ((joins == null) ? newJoins () : joins);
    }

    /**
     * Add the joins to the select; an inner join wins over an outer one
     * between the same aliases. To-many joins in a where make the select
     * distinct.
     */
    private void addJoins (Joins joins, boolean where)
    {
        if (joins == null)
            return;
        PathJoins pj = (PathJoins) joins;
        // A to-many join in a condition can repeat base rows, so the select becomes distinct;
        // to-many joins used only for selects or orderings do not do this.
        if (where && pj._toMany)
            _distinct = true;
        for (Iterator itr = pj._joins.iterator (); itr.hasNext ();)
        {
            Join j = (Join) itr.next ();
            // Matching uses Join's own equality; an inner request upgrades a matching join and an
            // outer one never weakens it, so adding a join as outer then inner leaves it inner.
            int idx = _joins.indexOf (j);
            if (idx == -1)
                _joins.add (j);
            else if (j.getType () == Join.TYPE_INNER)
                ((Join) _joins.get (idx)).setType (Join.TYPE_INNER);
        }
    }

    /**
     * Joins along one relation path of this select.
     */
    private class PathJoins
        implements Joins
    {
        /**
         * The relation path reached so far, dot separated; null for the root.
         */
        private String _path;
        private final List _joins = new ArrayList ();
        private boolean _toMany = false;

        public PathJoins (String path)
        {
            _path = path;
        }

        public Collection getJoins ()
        {
            return _joins;
        }

        public boolean isEmpty ()
        {
            return _joins.isEmpty ();
        }

        public String getColumnAlias (Column col)
        {
            // Aliases come from the enclosing select's map, so one table at one path always gets
            // the same alias.
            return alias (col.getTable (), _path) + "." + col.getName ();
        }

        public Joins join (ForeignKey fk, boolean inverse, boolean toMany)
        {
            return add (null, fk, inverse, toMany, Join.TYPE_INNER);
        }

        public Joins outerJoin (ForeignKey fk, boolean inverse,
            boolean toMany)
        {
            return add (null, fk, inverse, toMany, Join.TYPE_OUTER);
        }

        public Joins joinRelation (String name, ForeignKey fk,
            boolean inverse, boolean toMany)
        {
            return add (name, fk, inverse, toMany, Join.TYPE_INNER);
        }

        public Joins outerJoinRelation (String name, ForeignKey fk,
            boolean inverse, boolean toMany)
        {
            return add (name, fk, inverse, toMany, Join.TYPE_OUTER);
        }

        /**
         * Join from the key's table (the primary key table if inverse);
         * a named relation moves the path on.
         */
        private Joins add (String name, ForeignKey fk, boolean inverse,
            boolean toMany, int type)
        {
            Table from = (inverse) ? fk.getPrimaryKeyTable () : fk.getTable ();
            Table to = (inverse) ? fk.getTable () : fk.getPrimaryKeyTable ();
            // Taken before the path moves: with path null and relation "owner", the from table is
            // aliased at the root and the to table at "owner"; a further relation "address" moves
            // the path to "owner.address".
            String alias1 = alias (from, _path);
            // Unnamed joins keep the current path, so the to table is aliased at it.
            if (name != null)
                _path = (_path == null) ? name : _path + "." + name;
            Join j = new Join (from, alias1, to, alias (to, _path), fk,
                inverse);
            j.setType (type);
            // The join is added once to this object, which is changed and returned, so chained
            // calls build one path.
            if (!_joins.contains (j))
                _joins.add (j);
            // Stays true once any to-many join has been added.
            _toMany |= toMany;
            return this;
        }

        public String toString ()
        {
            return _path + _joins;
        }
    }

    /**
     * Wraps an object so that it is compared by identity.
     */
    private static class Identity
    {
        private final Object _obj;

        public Identity (Object obj)
        {
            _obj = obj;
        }

        /**
         * Identity equality with the identity hash code keeps alias keys apart whatever Table's
         * own equals does.
         */
        public boolean equals (Object other)
        {
            return other instanceof Identity && ((Identity) other)._obj
                == _obj;
        }

        public int hashCode ()
        {
            return System.identityHashCode (_obj);
        }
    }
}
