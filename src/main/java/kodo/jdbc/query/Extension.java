/*
 * A query value whose SQL comes from a filter listener. initialize gathers joins from the optional
 * target and argument, and calculateValue resolves their parameter values and stores the
 * persistence manager. appendTo then asks the listener to write the condition and adds the
 * collected joins. It always reports length one, so it occupies a single column when selected.
 * Call order matters: appendTo relies on the select from initialize and the manager from
 * calculateValue.
 */
package kodo.jdbc.query;

import java.sql.SQLException;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

class Extension
    implements JDBCValue
{
    private final JDBCFilterListener _listener;
    private final JDBCValue _target;
    private final JDBCValue _arg;
    private final ClassMapping _candidate;
    /**
     * Stays null until calculateValue runs; appendTo passes whatever it holds to the listener.
     */
    private KodoPersistenceManager _pm = null;
    private Select _select = null;
    private Joins _joins = null;
    private ClassMetaData _meta = null;

    public Extension(JDBCFilterListener listener, JDBCValue target,
        JDBCValue arg, ClassMapping candidate) {
        _listener = listener;
        _target = target;
        _arg = arg;
        _candidate = candidate;
    }

    public ClassMetaData getMetaData() {
        return _meta;
    }

    public void setMetaData(ClassMetaData meta) {
        _meta = meta;
    }

    public boolean isVariable() {
        return false;
    }

    public void initialize(KodoPersistenceManager pm, Select select,
        boolean nullTest) {
        Joins j1 = null;
        Joins j2 = null;
        // Each operand is initialized with nullTest false, and a relation path also has
        // joinRelation called before its joins are read, so those joins are part of the result.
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
        // The two operands' joins are combined through the select; either side is null when its
        // operand is absent.
        _joins = select.and(j1, j2);
    }

    public void castTo(Class type) {
    }

    public void calculateValue(KodoPersistenceManager pm, Map params,
        JDBCValue other) {
        if (_target != null)
            _target.calculateValue(pm, params, null);
        if (_arg != null)
            _arg.calculateValue(pm, params, null);
        _pm = pm;
    }

    public int length() {
        return 1;
    }

    /**
     * The index is ignored because this value always has exactly one column.
     */
    public void appendTo(SQLBuffer sql, int index) {
        _listener.where(sql, _target, _arg, _candidate, _pm);
        _select.addJoins(sql, _joins);
    }

    public void appendIsEmpty(SQLBuffer sql) {
        sql.append("1 <> 1");
    }

    public void appendIsNull(SQLBuffer sql) {
        appendTo(sql, 0);
        sql.append(" IS ").appendValue(null);
    }

    public void appendIsNotNull(SQLBuffer sql) {
        appendTo(sql, 0);
        sql.append(" IS NOT ").appendValue(null);
    }

    public Joins getJoins() {
        return _joins;
    }

    public Object getDataStoreValue(Object val) {
        return val;
    }

    /**
     * The listener's SQL is rendered into a fresh buffer and selected as a column keyed by this
     * value, which load later reads back through res.getObject(this, null).
     */
    public void select(Select sel, JDBCStoreManager store, JDBCFetchConfiguration fetch) {
        SQLBuffer sql = new SQLBuffer(store.getConfiguration().
            getDBDictionaryInstance());
        appendTo(sql, 0);
        sel.select(sql, this, getJoins());
    }

    public Object load(Result res, JDBCStoreManager store,
        JDBCFetchConfiguration fetch) throws SQLException {
        return res.getObject(this, null);
    }
}
