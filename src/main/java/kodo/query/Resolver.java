package kodo.query;

/**
 * Answers the names a query parser meets: parameters, variables, classes,
 * ordering directions and function tags.
 */
public interface Resolver
{
    /**
     * Whether the name is declared as a query parameter.
     */
    public boolean isParameter (String name);

    /**
     * Whether the name is declared as a query variable.
     */
    public boolean isVariable (String name);

    /**
     * The declared type of the named parameter.
     */
    public Class getParameterClass (String name);

    /**
     * The declared type of the named variable.
     */
    public Class getVariableClass (String name);

    /**
     * The class of the given name, using the query's imports; null if none.
     */
    public Class classForName (String name);

    /**
     * Whether the ordering at the given index is ascending.
     */
    public boolean getSortDirection (int orderingIndex);

    /**
     * The filter function with the given tag, or null.
     */
    public FilterListener getFilterListener (String tag);

    /**
     * The aggregate function with the given tag, or null.
     */
    public AggregateListener getAggregateListener (String tag);
}
