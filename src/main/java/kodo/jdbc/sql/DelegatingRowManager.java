/*
 * Wraps one RowManager and forwards each row lookup and flush to it, so a subclass can intercept
 * chosen calls. Rows come back from the delegate without being wrapped, and nested managers are
 * unwrapped through getDelegate.
 */
package kodo.jdbc.sql;

import java.sql.SQLException;

import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * No-op implementation of a {@link RowManager} that delegates to another row
 * manager for all operations.
 *
 * @nojavadoc
 */
public class DelegatingRowManager
    implements RowManager {

    private final RowManager _delegate;

    public DelegatingRowManager(RowManager delegate) {
        _delegate = delegate;
    }

    public RowManager getDelegate() {
        return _delegate;
    }

    /**
     * Steps through getDelegate one level at a time until it reaches a manager that is not a
     * DelegatingRowManager.
     */
    public RowManager getInnermostDelegate() {
        RowManager rm = _delegate;
        while (rm instanceof DelegatingRowManager)
            rm = ((DelegatingRowManager) rm).getDelegate();
        return rm;
    }

    /**
     * The create flag is passed through, so whether a missing row is made is up to the delegate.
     */
    public Row getRow(Table table, int action, KodoStateManager sm,
        boolean create) {
        return _delegate.getRow(table, action, sm, create);
    }

    public Row getSecondaryRow(Table table, int action) {
        return _delegate.getSecondaryRow(table, action);
    }

    public void flushSecondaryRow(Row row)
        throws SQLException {
        _delegate.flushSecondaryRow(row);
    }

    public Row getAllRows(Table table, int action) {
        return _delegate.getAllRows(table, action);
    }

    public void flushAllRows(Row row)
        throws SQLException {
        _delegate.flushAllRows(row);
    }
}
