package kodo.jdbc.sql;

import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a join between tables. Note that this only takes into
 * account the tables being joined, not the select list for the
 * other tables selected.
 */
public class Join
    implements Comparable {

    /**
     * SQL92 specification syntax.
     */
    public static final int SYNTAX_SQL92 = 0;

    /**
     * Traditional implicit style possible on most databases.
     */
    public static final int SYNTAX_TRADITIONAL = 1;

    /**
     * Database-specific syntax.
     */
    public static final int SYNTAX_DATABASE = 2;

    /**
     * Inner join between two tables.
     */
    public static final int TYPE_INNER = 0;

    /**
     * Outer join between two tables.
     */
    public static final int TYPE_OUTER = 1;

    /**
     * Cross join between two tables.
     */
    public static final int TYPE_CROSS = 2;

    private int _type = TYPE_INNER;
    private String _alias1;
    private String _alias2;
    private Table _table1;
    private Table _table2;
    private ForeignKey _fk;
    private boolean _inverse;

    /**
     * Constructor. Supply the tables and their respective aliases,
     * and the declared foreign key that joins them.
     *
     * @param inverse whether to select the reverse of the given
     * foreign key; foreign keys can be read in both directions
     */
    public Join(Table table1, String alias1, Table table2, String alias2,
        ForeignKey fk, boolean inverse) {
        _table1 = table1;
        _alias1 = alias1;
        _table2 = table2;
        _alias2 = alias2;
        _fk = fk;
        _inverse = inverse;

        // Puts the two sides in a fixed order: the shorter alias goes first, and equal lengths are
        // ordered as strings. For example, aliases "t10" and "t2" are swapped so that "t2" comes
        // first.
        int lenDiff = _alias1.length() - _alias2.length();
        // Both aliases must be non-null, or this line throws a NullPointerException.
        if (lenDiff > 0 || (lenDiff == 0
            && _alias1.compareTo(_alias2) > 0)) {
            Table tmpTable = _table1;
            _table1 = _table2;
            _table2 = tmpTable;

            String tmpAlias = _alias1;
            _alias1 = _alias2;
            _alias2 = tmpAlias;

            // Swapping the tables reverses the direction of the foreign key, so the inverse flag
            // is flipped to keep the same join meaning.
            _inverse = !_inverse;
        }
    }

    /**
     * Return the join type; one of {@link #TYPE_INNER}, {@link #TYPE_OUTER},
     * or {@link #TYPE_CROSS}.
     */
    public int getType() {
        return _type;
    }

    /**
     * Set the join type.
     *
     * @see #getType
     */
    public void setType(int type) {
        _type = type;
    }

    /**
     * Return the alias for table 1.
     */
    public String getAlias1() {
        return _alias1;
    }

    /**
     * Return the alias for table 2.
     */
    public String getAlias2() {
        return _alias2;
    }

    /**
     * Return table 1.
     */
    public Table getTable1() {
        return _table1;
    }

    /**
     * Return table 2.
     */
    public Table getTable2() {
        return _table2;
    }

    /**
     * Return the joining foreign key.
     */
    public ForeignKey getForeignKey() {
        return _fk;
    }

    /**
     * Return whether to select the reverse of the given
     * foreign key; foreign keys can be read in both directions.
     */
    public boolean isForeignKeyInversed() {
        return _inverse;
    }

    /**
     * Compares by alias2 first and then by alias1, and compares length before string order, so
     * "t2" sorts before "t10". The argument must be a Join, or a ClassCastException is thrown.
     */
    public int compareTo(Object other) {
        if (other == this)
            return 0;

        Join j = (Join) other;
        // Ordering by length first keeps numbered aliases in numeric order as long as they share a
        // prefix.
        int lenDiff = _alias2.length() - j._alias2.length();
        if (lenDiff != 0)
            return lenDiff;
        int comp = _alias2.compareTo(j._alias2);
        if (comp != 0)
            return comp;
        lenDiff = _alias1.length() - j._alias1.length();
        if (lenDiff != 0)
            return lenDiff;
        return _alias1.compareTo(j._alias1);
    }

    /**
     * Two joins are equal when both aliases match, whatever their tables, foreign key or type,
     * which agrees with compareTo returning 0. Passing anything that is not a Join throws a
     * ClassCastException.
     */
    public boolean equals(Object other) {
        if (other == this)
            return true;
        Join j = (Join) other;
        return StringUtils.equals(_alias2, j._alias2)
            && StringUtils.equals(_alias1, j._alias1);
    }

    public int hashCode() {
        return 31 * _alias1.hashCode() + _alias2.hashCode();
    }

    public String toString() {
        return new StringBuffer().append(_alias1).append("->").append(_alias2).
            toString();
    }
}
