package kodo.jdbc.sql;

import java.util.Collection;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;

/**
 * Joins of a select along foreign keys, with the table aliases of each
 * join path. Each join method adds to and returns this instance.
 */
public interface Joins
{
    /**
     * The {@link Join}s made, in the order they join.
     */
    public Collection getJoins ();

    /**
     * Whether no join was made.
     */
    public boolean isEmpty ();

    /**
     * Return the alias of the given column on the current join path,
     * in the form <code>tN.COL</code>.
     */
    public String getColumnAlias (Column col);

    /**
     * Inner join along the given foreign key.
     *
     * @param inverse join from the primary key table to the key's table
     * @param toMany whether the join may match many rows
     */
    public Joins join (ForeignKey fk, boolean inverse, boolean toMany);

    /**
     * Outer join along the given foreign key.
     */
    public Joins outerJoin (ForeignKey fk, boolean inverse, boolean toMany);

    /**
     * Inner join along the given foreign key, as the named relation, so
     * that the joined table gets its own alias per relation path.
     */
    public Joins joinRelation (String name, ForeignKey fk, boolean inverse,
        boolean toMany);

    /**
     * Outer join along the named relation.
     */
    public Joins outerJoinRelation (String name, ForeignKey fk,
        boolean inverse, boolean toMany);
}
