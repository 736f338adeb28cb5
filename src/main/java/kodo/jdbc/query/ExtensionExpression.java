/*
 * Uses a filter listener as a whole boolean condition in a query filter. initialize collects the
 * joins of the optional target and argument against the select. appendTo later resolves their
 * parameter values, lets the listener write the SQL and adds those joins. It contributes no
 * ordering and reports no contains expressions.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

class ExtensionExpression
    implements JDBCExpression
{
    private final JDBCFilterListener _listener;
    private final JDBCValue _target;
    private final JDBCValue _arg;
    private final ClassMapping _type;
    private Select _select = null;
    private Joins _joins = null;

    public ExtensionExpression(JDBCFilterListener listener, JDBCValue target,
        JDBCValue arg, ClassMapping type) {
        _listener = listener;
        _target = target;
        _arg = arg;
        _type = type;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        Joins j1 = null;
        Joins j2 = null;
        // As in the value form, relation paths are joined before their joins are read, and both
        // operands are initialized with nullTest false.
        if (_target != null) {
            _target.initialize(pm, select, false);
            if (_target instanceof SQLPath)
                ((SQLPath) _target).joinRelation();
            j1 = _target.getJoins();
        }
        if (_arg != null) {
            _arg.initialize(pm, select, false);
            if (_arg instanceof SQLPath)
                ((SQLPath) _arg).joinRelation();
            j2 = _arg.getJoins();
        }
        _select = select;
        _joins = select.and(j1, j2);
    }

    public void appendTo(SQLBuffer sql, KodoPersistenceManager pm, Map params,
        Joins joins) {
        // Parameters are resolved here because the params map is only supplied at append time; the
        // joins argument passed in is not used.
        if (_target != null)
            _target.calculateValue(pm, params, null);
        if (_arg != null)
            _arg.calculateValue(pm, params, null);
        _listener.where(sql, _target, _arg, _type, pm);
        _select.addJoins(sql, _joins);
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending, int idx,
        KodoPersistenceManager pm, Map params) {
    }

    public Joins getJoins() {
        return _joins;
    }

    public boolean hasContainsExpression() {
        return false;
    }
}
