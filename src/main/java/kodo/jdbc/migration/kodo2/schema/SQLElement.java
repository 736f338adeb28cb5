package kodo.jdbc.migration.kodo2.schema;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * A {@link SQLElement} represents one "chunk" of a SQL expression.
 * The most basic element would be some literal SQL ("SELECT * FROM"),
 * whereas an element than contains parameters ("2") is a bit more
 * complex.
 *
 */
public interface SQLElement
extends Serializable {

    /**
     * Return the SQL fragment that represents this element, with
     * raw parameters instead of '?' marks, if necessary. Return an empty
     * string to represent no contribution to the parametized SQL statement.
     */
    String getBoundParameter();

    /**
     * Return the SQL fragment that represents this element, with '?'
     * marks instead of raw parameters, if necessary. Return an empty
     * String to represent no contribution to the parametized SQL statement.
     */
    String getUnboundParameter();

    /**
     * Set the parameterized value of this SQL fragment on the given
     * prepared statement.
     *
     * @param statement a preparedstatement
     * @param index the parameter index to start at
     * @return the number of unbound parameter markers in this element
     */
    int applyParameter(PreparedStatement statement, int index)
        throws SQLException;
}
