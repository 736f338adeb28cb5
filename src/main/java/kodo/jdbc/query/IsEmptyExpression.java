/*
 * Renders an emptiness test on a single value. The value is initialized as a null test, its
 * parameters are resolved at append time, and it writes its own empty check followed by its joins.
 */
package kodo.jdbc.query;

import java.util.Map;

import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.runtime.KodoPersistenceManager;

class IsEmptyExpression
    implements JDBCExpression
{
    private final JDBCValue _val;
    private Select _select = null;

    public IsEmptyExpression(JDBCValue val) {
        _val = val;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        Map containsCounts) {
        // Passes true for the nullTest flag, unlike the extension forms, which pass false.
        _val.initialize(pm, select, true);
        _select = select;
    }

    public void appendTo(SQLBuffer buf, KodoPersistenceManager pm, Map params,
        Joins joins) {
        _val.calculateValue(pm, params, null);
        _val.appendIsEmpty(buf);
        _select.addJoins(buf, _val.getJoins());
    }

    public void appendOrdering(SQLBuffer[] orders, boolean[] ascending, int idx,
        KodoPersistenceManager pm, Map params) {
    }

    public Joins getJoins() {
        return _val.getJoins();
    }

    public boolean hasContainsExpression() {
        return false;
    }

}
