/*
 * Holds a fixed SQL fragment that renders the same in prepared and plain statement text and binds
 * no parameters.
 */
package kodo.jdbc.migration.kodo2.schema;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Encapsulates a basic SQL literal.
 */
public class SQLLiteral
    implements SQLElement {

    private final String value;

    /**
     * Constructor; supply value of literal.
     */
    public SQLLiteral(String value) {
        this.value = value;
    }

    public String getBoundParameter() {
        return value;
    }

    public String getUnboundParameter() {
        return value;
    }

    public int applyParameter(PreparedStatement statement, int index)
        throws SQLException {
        // A literal has no parameter markers, so SQLBuffer.setParameters leaves its running index
        // unchanged.
        return 0;
    }

    public String toString() {
        return super.toString() + "value=" + value;
    }
}
