package kodo.jdbc.query;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

/**
 * The negation of an expression. A negated contains counts the matching
 * rows of the candidate in a sub-select, since its joins would drop an
 * empty collection and pass one with any other element; a variable bound
 * outside the negation stands for the same row in the sub-select.
 * Unnegated, the sub-select tells whether any row matches, so that an
 * aggregate counts each candidate once.
 */
class NotExpression
    implements JDBCExpression
{
    private final JDBCExpression _exp;
    private final ClassMapping _candidate;
    private final List _vars;
    private final boolean _not;
    private final List _same = new ArrayList ();
    private Select _sel = null;
    private Select _sub = null;
    private Joins _joins = null;

    public NotExpression (JDBCExpression exp, ClassMapping candidate,
        List vars, boolean not)
    {
        _exp = exp;
        _candidate = candidate;
        _vars = vars;
        _not = not;
    }

    public void initialize (KodoPersistenceManager pm, Select sel,
        Map containsIds)
    {
        _sel = sel;
        _sub = (_exp.hasContainsExpression ()) ? sel.subSelect (null) : null;
        if (_sub == null)
        {
            _exp.initialize (pm, sel, containsIds);
            return;
        }
        DBDictionary dict = ((JDBCStoreManager) pm.getStoreManager (true)).
            getConfiguration ().getDBDictionaryInstance ();
        _exp.initialize (pm, _sub, containsIds);
        _same.clear ();
        _joins = null;
        for (int i = 0; i < _vars.size (); i++)
        {
            Variable var = (Variable) _vars.get (i);
            if (var.getSelect () != _sub || var.getBound () == _sub)
                continue;
            SQLBuffer[] now = columns (var, dict);
            var.initialize (pm, sel, false);
            SQLBuffer[] was = columns (var, dict);
            for (int j = 0; j < now.length; j++)
                _same.add (now[j].append (" = ").append (was[j]));
            _joins = sel.and (_joins, var.getJoins ());
        }
    }

    /**
     * The columns of the variable in the select it was last joined in.
     */
    private static SQLBuffer[] columns (Variable var, DBDictionary dict)
    {
        SQLBuffer[] cols = new SQLBuffer[var.length ()];
        for (int i = 0; i < cols.length; i++)
        {
            cols[i] = new SQLBuffer (dict);
            var.appendTo (cols[i], i);
        }
        return cols;
    }

    public void appendTo (SQLBuffer sql, KodoPersistenceManager pm,
        Map params, Joins joins)
    {
        if (_sub == null)
        {
            sql.append ((_not) ? "NOT (" : "(");
            _exp.appendTo (sql, pm, params, joins);
            sql.append (")");
            return;
        }
        DBDictionary dict = ((JDBCStoreManager) pm.getStoreManager (true)).
            getConfiguration ().getDBDictionaryInstance ();
        SQLBuffer where = new SQLBuffer (dict);
        _exp.appendTo (where, pm, params, null);
        _sub.where (where, _exp.getJoins ());
        Column[] pks = _candidate.getPrimaryKeyColumns ();
        for (int i = 0; i < pks.length; i++)
            _sub.where (new SQLBuffer (dict).append (_sub.newJoins ().
                getColumnAlias (pks[i])).append (" = ").append (_sel.
                newJoins ().getColumnAlias (pks[i])));
        for (int i = 0; i < _same.size (); i++)
            _sub.where ((SQLBuffer) _same.get (i));
        _sub.setSelectCount (true);
        sql.append ((_not) ? "0 = (" : "0 < (").append (_sub.toSelect ()).
            append (")");
    }

    public void appendOrdering (SQLBuffer[] sql, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params)
    {
    }

    public Joins getJoins ()
    {
        return (_sub == null) ? _exp.getJoins () : _joins;
    }

    public boolean hasContainsExpression ()
    {
        return _exp.hasContainsExpression ();
    }
}
