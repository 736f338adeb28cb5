package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.sql.Result;
import kodo.runtime.KodoStateManager;

/**
 * Common mapping interface implemented by those types whose values can be
 * used as foreign keys against other types.
 *
 */
public interface JoinableMapping {

    /**
     * Return the owning field mapping.
     */
    public FieldMapping getFieldMapping();

    /**
     * Return the value source.
     */
    public Column[] getColumns();

    /**
     * Return the value to join to, from the given row. The columns arg
     * corresponds to the columns of a foreign key, if the local side of the
     * foreign key is different from our columns.
     */
    public Object getJoinValue(Result res, Column[] cols, ForeignKey fk)
        throws SQLException;

    /**
     * Return the value to join to, from the given raw value.
     */
    public Object getJoinValue(Object val, Column col);

    /**
     * Return the type code for the value of the given column.
     */
    public int getJoinTypeCode(Column col);

    /**
     * Set the given autoassigned column to the given id value.
     */
    public void setAutoIncrementValue(KodoStateManager sm, Column col, long id);
}
