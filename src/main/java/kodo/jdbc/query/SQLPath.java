package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOTypes;
import kodo.query.Path;
import kodo.runtime.KodoPersistenceManager;

/**
 * A path of fields from the candidate (or from a variable), joined
 * through the tables of its relations. Without fields it is the root
 * object itself, standing for its primary key columns.
 */
public class SQLPath
    implements JDBCValue, Path
{
    private final ClassMapping _root;
    private final Variable _var;
    private final List _fields = new ArrayList (3);
    private boolean _key = false;
    private String _containsId = null;
    private ClassMetaData _meta = null;
    private Joins _joins = null;
    private ClassMapping _rel = null;
    private ClassMapping _load = null;

    public SQLPath (ClassMapping candidate)
    {
        this (candidate, null);
    }

    /**
     * A path from the given variable, whose type maps as given.
     */
    public SQLPath (ClassMapping mapping, Variable root)
    {
        _root = mapping;
        _var = root;
    }

    public void get (FieldMetaData field)
    {
        _fields.add (field);
    }

    /**
     * Make the path end at the key of its map field.
     */
    public void getKey ()
    {
        _key = true;
    }

    /**
     * The last field of the path, or null.
     */
    public FieldMapping getFieldMapping ()
    {
        return (_fields.isEmpty ()) ? null : (FieldMapping) _fields.get
            (_fields.size () - 1);
    }

    /**
     * The path as a string of names.
     */
    public String getPath ()
    {
        StringBuffer buf = new StringBuffer ();
        if (_var != null)
            buf.append (_var.getName ());
        for (int i = 0; i < _fields.size (); i++)
        {
            if (buf.length () > 0)
                buf.append ('.');
            buf.append (((FieldMapping) _fields.get (i)).getName ());
        }
        return (_key) ? buf.append (":key").toString () : buf.toString ();
    }

    /**
     * Give the joins to the last (collection) field an id of their own, so
     * that each contains or variable gets its own table aliases.
     */
    public void setContainsId (String id)
    {
        _containsId = id;
    }

    /**
     * Join on from the last field to the table of the object it relates
     * to; the path then stands for that object.
     */
    public void joinRelation ()
    {
        FieldMapping fm = getFieldMapping ();
        if (fm == null || _rel != null)
            return;
        if (_key)
        {
            fm.joinKeyRelation (lastJoins ());
            _rel = fm.getKeyTypeMapping ();
        }
        else
        {
            fm.joinRelation (lastJoins ());
            _rel = (fm.getTypeCode () == JDOTypes.TYPE_FCO) ? fm.getTypeMapping ()
                : fm.getElementTypeMapping ();
        }
    }

    public ClassMetaData getMetaData ()
    {
        return _meta;
    }

    public void setMetaData (ClassMetaData meta)
    {
        _meta = meta;
    }

    public boolean isVariable ()
    {
        return false;
    }

    public void castTo (Class type)
    {
    }

    /**
     * Join along the path. A null test leaves the last field unjoined,
     * since the mapping's own null and empty tests join as they need.
     */
    public void initialize (KodoPersistenceManager pm, Select sel,
        boolean nullTest)
    {
        _rel = null;
        _load = null;
        _joins = null;
        if (_var != null)
        {
            _var.initialize (pm, sel, false);
            _joins = sel.and (_var.getJoins (), null);
        }
        if (_joins == null)
            _joins = sel.newJoins ();

        ClassMapping mapping = _root;
        for (int i = 0; i < _fields.size (); i++)
        {
            FieldMapping fm = (FieldMapping) _fields.get (i);
            joinOwner (mapping, fm.getOwnerMapping ());
            if (i == _fields.size () - 1)
            {
                if (nullTest)
                    break;
                if (_key)
                    fm.joinKey (lastJoins ());
                else
                    fm.join (lastJoins ());
            }
            else
            {
                fm.join (_joins);
                fm.joinRelation (_joins);
                mapping = fm.getTypeMapping ();
            }
        }
    }

    /**
     * Join the tables between the mapping and the owner of a field when one
     * is a superclass of the other.
     */
    private void joinOwner (ClassMapping mapping, ClassMapping owner)
    {
        if (owner == null || mapping == null || owner == mapping)
            return;
        if (isSuper (owner, mapping))
            joinSupers (mapping, owner);
        else if (isSuper (mapping, owner))
            joinSupers (owner, mapping);
    }

    private static boolean isSuper (ClassMapping sup, ClassMapping sub)
    {
        for (ClassMapping m = sub.getPCSuperclassMapping (); m != null;
            m = m.getPCSuperclassMapping ())
            if (m.getDescribedType () == sup.getDescribedType ())
                return true;
        return false;
    }

    private void joinSupers (ClassMapping sub, ClassMapping sup)
    {
        for (ClassMapping m = sub; m.getDescribedType () != sup.
            getDescribedType (); m = m.getPCSuperclassMapping ())
            if (m.getTable () != m.getPCSuperclassMapping ().getTable ())
                m.joinSuperclass (_joins);
    }

    /**
     * The joins for the last field: with a contains id, each join is
     * named after it.
     */
    private Joins lastJoins ()
    {
        return (_containsId == null) ? _joins : new IdJoins (_joins, "#"
            + _containsId);
    }

    /**
     * The columns the path stands for.
     */
    private Column[] getColumns ()
    {
        FieldMapping fm = getFieldMapping ();
        if (_rel != null)
            return _rel.getPrimaryKeyColumns ();
        if (fm == null)
            return _root.getPrimaryKeyColumns ();
        return (_key) ? fm.getKeyColumns () : fm.getColumns ();
    }

    public void calculateValue (KodoPersistenceManager pm, Map params,
        JDBCValue other)
    {
    }

    public int length ()
    {
        return getColumns ().length;
    }

    public void appendTo (SQLBuffer sql, int index)
    {
        sql.append (_joins.getColumnAlias (getColumns ()[index]));
    }

    public void appendIsEmpty (SQLBuffer sql)
    {
        FieldMapping fm = getFieldMapping ();
        if (fm == null)
            sql.append ("1 <> 1");
        else
            fm.appendIsEmpty (sql, _joins);
    }

    public void appendIsNull (SQLBuffer sql)
    {
        FieldMapping fm = getFieldMapping ();
        if (fm == null)
            sql.append ("1 <> 1");
        else
            fm.appendIsNull (sql, _joins);
    }

    public void appendIsNotNull (SQLBuffer sql)
    {
        FieldMapping fm = getFieldMapping ();
        if (fm == null)
            sql.append ("1 = 1");
        else
            fm.appendIsNotNull (sql, _joins);
    }

    public Joins getJoins ()
    {
        return _joins;
    }

    public Object getDataStoreValue (Object val)
    {
        FieldMapping fm = getFieldMapping ();
        if (_rel != null || fm == null)
        {
            ClassMapping mapping = (_rel != null) ? _rel : _root;
            return mapping.getDataStoreValue (val,
                mapping.getPrimaryKeyColumns ());
        }
        return (_key) ? fm.getKeyDataStoreValue (val)
            : fm.getDataStoreValue (val);
    }

    /**
     * Select the column values, or the object the path reaches.
     */
    public void select (Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
    {
        FieldMapping fm = getFieldMapping ();
        if (fm != null && _rel == null && ((_key) ? fm.getKeyTypeCode ()
            : fm.getTypeCode ()) != 15)
        {
            sel.select (getColumns (), _joins);
            return;
        }
        joinRelation ();
        _load = (_rel != null) ? _rel : _root;
        sel.select (_load, Select.SUBS_TRUE, fetch,
            JDBCFetchConfiguration.EAGER_FETCH_NONE, _joins);
    }

    public Object load (Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException
    {
        if (_load != null)
            return store.load (_load, fetch, res);
        FieldMapping fm = getFieldMapping ();
        return (_key) ? fm.loadKeyProjection (store, fetch, res)
            : fm.loadProjection (store, fetch, res);
    }

    /**
     * Joins that name every join after an id, so that they get table
     * aliases of their own.
     */
    private static class IdJoins
        implements Joins
    {
        private final Joins _joins;
        private final String _id;

        public IdJoins (Joins joins, String id)
        {
            _joins = joins;
            _id = id;
        }

        public Collection getJoins ()
        {
            return _joins.getJoins ();
        }

        public boolean isEmpty ()
        {
            return _joins.isEmpty ();
        }

        public String getColumnAlias (Column col)
        {
            return _joins.getColumnAlias (col);
        }

        public Joins join (ForeignKey fk, boolean inverse, boolean toMany)
        {
            _joins.joinRelation (_id, fk, inverse, toMany);
            return this;
        }

        public Joins outerJoin (ForeignKey fk, boolean inverse,
            boolean toMany)
        {
            _joins.outerJoinRelation (_id, fk, inverse, toMany);
            return this;
        }

        public Joins joinRelation (String name, ForeignKey fk,
            boolean inverse, boolean toMany)
        {
            _joins.joinRelation (name + _id, fk, inverse, toMany);
            return this;
        }

        public Joins outerJoinRelation (String name, ForeignKey fk,
            boolean inverse, boolean toMany)
        {
            _joins.outerJoinRelation (name + _id, fk, inverse, toMany);
            return this;
        }
    }
}
