package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * A query variable. Binding it to a collection or map path (through
 * contains) makes it stand for the elements reached along that path,
 * with table aliases of its own.
 */
public class Variable
    implements JDBCValue
{
    private static final Localizer _loc = Localizer.forPackage
        (Variable.class);

    private final String _name;
    private ClassMetaData _meta = null;
    private SQLPath _path = null;
    private Select _sel = null;
    private Select _bound = null;

    /**
     * The type argument is not kept; the metadata come through setMetaData.
     */
    public Variable (String name, Class type)
    {
        _name = name;
    }

    public String getName ()
    {
        return _name;
    }

    /**
     * Bind the variable to the elements of the given path.
     */
    public void setSQLPath (SQLPath path)
    {
        _path = path;
        // The path is told the variable's name; without a path, initialize throws.
        path.setContainsId (_name);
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
        return true;
    }

    public void castTo (Class type)
    {
    }

    /**
     * Join the bound path to its elements, once per select.
     */
    public void initialize (KodoPersistenceManager pm, Select sel,
        boolean nullTest)
    {
        // Repeat calls for the same select do nothing, so the relation is joined once per select;
        // a new select joins again.
        if (_sel == sel)
            return;
        // A variable that contains never bound cannot be joined.
        if (_path == null)
            throw new UserException (_loc.get ("unbound-var", _name));
        _sel = sel;
        // The nullTest flag is not passed on: the path is always initialized with false.
        _path.initialize (pm, sel, false);
        _path.joinRelation ();
    }

    /**
     * The select the variable was last joined in.
     */
    Select getSelect ()
    {
        return _sel;
    }

    /**
     * The select that its binding (a contains) last joined it in.
     */
    Select getBound ()
    {
        return _bound;
    }

    /**
     * Join the variable as its binding does.
     */
    void bind (KodoPersistenceManager pm, Select sel)
    {
        initialize (pm, sel, false);
        // Set only after initialize returns, so getBound names a select where the binding's join
        // completed.
        _bound = sel;
    }

    public void calculateValue (KodoPersistenceManager pm, Map params,
        JDBCValue other)
    {
    }

    public int length ()
    {
        return _path.length ();
    }

    public void appendTo (SQLBuffer sql, int index)
    {
        _path.appendTo (sql, index);
    }

    public void appendIsEmpty (SQLBuffer sql)
    {
        _path.appendIsEmpty (sql);
    }

    public void appendIsNull (SQLBuffer sql)
    {
        _path.appendIsNull (sql);
    }

    public void appendIsNotNull (SQLBuffer sql)
    {
        _path.appendIsNotNull (sql);
    }

    public Joins getJoins ()
    {
        // The only delegate that allows an unbound variable; the others need setSQLPath first.
        return (_path == null) ? null : _path.getJoins ();
    }

    public Object getDataStoreValue (Object val)
    {
        return _path.getDataStoreValue (val);
    }

    public void select (Select sel, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
    {
        _path.select (sel, store, fetch);
    }

    public Object load (Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException
    {
        return _path.load (res, store, fetch);
    }
}
