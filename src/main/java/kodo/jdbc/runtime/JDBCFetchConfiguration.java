package kodo.jdbc.runtime;

import kodo.runtime.FetchConfiguration;

/**
 * Fetch settings of the relational store: the JDBC result set type, the
 * fetch direction and the large result set size mode.
 */
public interface JDBCFetchConfiguration
    extends FetchConfiguration
{
    /**
     * The java.sql.ResultSet type of results.
     */
    public int getResultSetType ();

    /**
     * InstanceResultObjectProvider takes a select's -1 as unset and falls back to this value.
     */
    public void setResultSetType (int type);

    /**
     * The java.sql.ResultSet fetch direction.
     */
    public int getFetchDirection ();

    public void setFetchDirection (int direction);

    /**
     * How the size of a large result set is found: 0 unknown, 1 last,
     * 2 query.
     */
    public int getLRSSize ();

    /**
     * Values other than 1 and 2 are taken as an unknown size.
     */
    public void setLRSSize (int lrsSize);
}
