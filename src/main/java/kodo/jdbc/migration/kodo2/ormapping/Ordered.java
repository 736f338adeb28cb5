package kodo.jdbc.migration.kodo2.ormapping;

/**
 * Defines extension keys for ordered collections and ordered many-to-many
 * relations.
 *
 */
public interface Ordered
{
    /**
     * Extension naming the column that holds the order of the elements.
     */
    public static final String ORDER_COL = "order-column";

    /**
     * Extension for ordering a collection.
     * The value this alias must be "true".
     */
    public static final String ORDERED = "ordered";

}
