package kodo.jdbc.sql;

import java.sql.SQLException;

import kodo.jdbc.schema.Table;
import kodo.runtime.KodoStateManager;

/**
 * Factory for generating SQL rows.
 */
public interface RowManager
{
    /**
     * Get a row for the given table.
     *
     * @param action the type of action--one of the constants in {@link Row}
     * @param sm the state manager that manages the row
     * @param forUpdate is this row to be used in an update operation?
     */
    public Row getRow(Table table, int action, KodoStateManager sm,
        boolean forUpdate);

    /**
     * Get a secondary row for the given table.
     *
     * @param action the type of action--one of the constants in {@link Row}
     */
    public Row getSecondaryRow(Table table, int action);

    /**
     * Flush this secondary row to the database.
     */
    public void flushSecondaryRow(Row row) throws SQLException;

    /**
     * Get a row covering all rows of the given table.
     *
     * @param action the type of action--one of the constants in {@link Row}
     */
    public Row getAllRows(Table table, int action);

    /**
     * Flush this all-rows row to the database.
     */
    public void flushAllRows(Row row) throws SQLException;
}
