package kodo.jdbc.migration.kodo2.schema;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A string buffer that keeps sql and parameters separate.
 */
public final class SQLBuffer
implements Serializable {

    /**
     * Ordered SQL fragments; their order also fixes the order in which parameter markers are
     * filled.
     */
    final List sql = new LinkedList();
    /**
     * Memoized SQL text and hash; every appending method clears it so cached values never outlive
     * a change.
     */
    private final Cache cache = new Cache();

    /**
     * Constructor.
     */
    public SQLBuffer() {
    }

    /**
     * Constructor with initial text.
     */
    public SQLBuffer(String rawSQL) {
        appendLiteral(rawSQL);
    }

    /**
     * Constructor with initial SQL.
     */
    public SQLBuffer(SQLBuffer toCopy) {
        // The new list holds the same element objects as toCopy; the elements themselves are not
        // copied.
        appendBuffer(toCopy);
    }

    public Object clone() {
        return new SQLBuffer(this);
    }

    /**
     * Implementation of {@link #appendLiteral(SQLLiteral)} that
     * takes the literal text to append.
     */
    public SQLBuffer appendLiteral(String rawSQL) {
        cache.clear();
        return appendLiteral(new SQLLiteral(rawSQL));
    }

    /**
     * Append a literal bit of SQL to the buffer.
     */
    public SQLBuffer appendLiteral(SQLLiteral literal) {
        cache.clear();
        return append(literal);
    }

    private SQLBuffer append(SQLElement element) {
        cache.clear();
        sql.add(element);
        return this;
    }

    /**
     * Append another SQLBuffer to this buffer.
     */
    public SQLBuffer appendBuffer(SQLBuffer buffer) {
        cache.clear();
        for (Iterator i = buffer.sql.iterator(); i.hasNext();) {
            append((SQLElement) i.next());
        }
        return this;
    }

    /**
     * Return the string to be used as the preparedstatement sql.
     */
    public String getPreparedStatementSQL() {
        if (cache.preparedStatement != null) {
            return cache.preparedStatement;
        }
        // Computed once and reused until the next change clears the cache.
        return cache.preparedStatement = getSQL(true);
    }

    /**
     * Return the string to be used as the statement sql.
     */
    public String getStatementSQL() {
        if (cache.statement != null) {
            return cache.statement;
        }
        return cache.statement = getSQL(false);
    }

    private String getSQL(boolean prepared) {
        StringBuffer sbuff = new StringBuffer();
        for (Iterator i = sql.iterator(); i.hasNext();) {
            SQLElement element = (SQLElement) i.next();
            if (prepared) {
                sbuff.append(element.getBoundParameter());
            } else {
                sbuff.append(element.getUnboundParameter());
            }
        }
        return sbuff.toString();
    }

    /**
     * Set the parameters in this SQL statement.
     *
     * @param ps the correctly-ordered prepared statement.
     * @return the next unused parameter index.
     */
    public int setParameters(PreparedStatement ps)
    throws SQLException {
        cache.clear();
        return setParameters(ps, 1);
    }

    /**
     * Set the parameters in this SQL statement beginning at the specified
     * parameter index.
     *
     * @param ps the correctly-ordered prepared statement
     * @param startIndex the 1-based parameter index to start on
     * @return the next unused parameter index
     */
    public int setParameters(PreparedStatement ps, int startIndex)
    throws SQLException {
        cache.clear();
        int paramIndex = startIndex;
        for (Iterator i = sql.iterator(); i.hasNext();) {
            SQLElement element = (SQLElement) i.next();
            // Each element returns the number of markers it filled; literals return 0, so two
            // one-marker elements starting at 1 return 3.
            paramIndex += element.applyParameter(ps, paramIndex);
        }
        return paramIndex;
    }

    /**
     * Return the number of elements in the buffer.
     */
    public int size() {
        return sql.size();
    }

    public Iterator iterator() {
        return sql.iterator();
    }

    public int hashCode() {
        // -1 means the hash has not been computed; a text whose hash really is -1 is simply
        // recomputed on each call.
        if (cache.hashCode != -1) {
            return cache.hashCode;
        }
        return cache.hashCode = getStatementSQL().hashCode();
    }

    public boolean equals(Object other) {
        if (! (other instanceof SQLBuffer)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Equality follows the statement text, so buffers split into different elements but
        // rendering the same SQL are equal.
        return ((SQLBuffer) other).getStatementSQL().equals(getStatementSQL());
    }

    private class Cache
    implements Serializable {

        transient String statement;
        transient String preparedStatement;
        transient int hashCode;

        public Cache() {
            clear();
        }

        void clear() {
            statement = null;
            preparedStatement = null;
            hashCode = -1;
        }
    }
}
