/*
 * Wraps a joinable mapping so it reports the foreign key's local columns instead of the wrapped
 * mapping's own columns. Calls that take a column translate it back through the foreign key to the
 * matching primary-key column before delegating, while result-based join values pass straight
 * through.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.sql.Result;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Decorates a joinable mapping to change the mapped columns
 * to the given foreign key.
 *
 */
public class DelegatingJoinableMapping
    implements JoinableMapping {

    private static final Localizer _loc = Localizer.forPackage
        (DelegatingJoinableMapping.class);

    private final JoinableMapping _join;
    private final ForeignKey _fk;
    private final Column[] _cols;

    /**
     * Fails at construction if the foreign key lacks a column for any of the wrapped mapping's
     * columns.
     */
    public DelegatingJoinableMapping(JoinableMapping join, ForeignKey fk) {
        _join = join;
        _fk = fk;

        Column[] pks = join.getColumns();
        _cols = new Column[pks.length];
        for (int i = 0; i < pks.length; i++) {
            // Position i of the reported columns is the foreign-key column joined to the wrapped
            // mapping's column i, so the two arrays line up.
            _cols[i] = fk.getColumn(pks[i]);
            if (_cols[i] == null)
                throw new FatalUserException(_loc.get("incomplete-join",
                    join.getFieldMapping()));
        }
    }

    public Column[] getColumns() {
        return _cols;
    }

    public FieldMapping getFieldMapping() {
        return _join.getFieldMapping();
    }

    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk)
        throws SQLException {
        return _join.getJoinValue(res, cols, fk);
    }

    /**
     * The foreign-key column is mapped back to its primary-key column, which is the column the
     * wrapped mapping knows.
     */
    public Object getJoinValue(Object fieldVal, Column col) {
        return _join.getJoinValue(fieldVal, _fk.getPrimaryKeyColumn(col));
    }

    public int getJoinTypeCode(Column col) {
        return _join.getJoinTypeCode(_fk.getPrimaryKeyColumn(col));
    }

    public void setAutoIncrementValue(KodoStateManager sm, Column col,
        long autoInc) {
        _join.setAutoIncrementValue(sm, _fk.getPrimaryKeyColumn(col),
            autoInc);
    }
}
