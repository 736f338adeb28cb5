package kodo.jdbc.query;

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
 * empty collection and pass one with any other element.
 */
class NotExpression
    implements JDBCExpression
{
    private final JDBCExpression _exp;
    private final ClassMapping _candidate;
    private Select _sel = null;
    private Select _sub = null;

    public NotExpression (JDBCExpression exp, ClassMapping candidate)
    {
        _exp = exp;
        _candidate = candidate;
    }

    public void initialize (KodoPersistenceManager pm, Select sel,
        Map containsIds)
    {
        _sel = sel;
        _sub = (_exp.hasContainsExpression ()) ? sel.subSelect (null) : null;
        _exp.initialize (pm, (_sub == null) ? sel : _sub, containsIds);
    }

    public void appendTo (SQLBuffer sql, KodoPersistenceManager pm,
        Map params, Joins joins)
    {
        if (_sub == null)
        {
            sql.append ("NOT (");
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
        _sub.setSelectCount (true);
        sql.append ("0 = (").append (_sub.toSelect ()).append (")");
    }

    public void appendOrdering (SQLBuffer[] sql, boolean[] ascending,
        int idx, KodoPersistenceManager pm, Map params)
    {
    }

    public Joins getJoins ()
    {
        return (_sub == null) ? _exp.getJoins () : null;
    }

    public boolean hasContainsExpression ()
    {
        return _exp.hasContainsExpression ();
    }
}
