package kodo.query;

/**
 * Builds the expressions and values of a parsed query for one form of
 * execution (in memory or in the datastore).
 */
public interface ExpressionFactory
{
    /**
     * An expression that is always true.
     */
    public Expression emptyExpression ();

    /**
     * Either operand may itself be a conjunction. In memory these are flattened, and variable
     * bindings are moved ahead of the other terms.
     */
    public Expression and (Expression exp1, Expression exp2);

    public Expression or (Expression exp1, Expression exp2);

    public Expression not (Expression exp);

    public Expression equal (Value v1, Value v2);

    public Expression notEqual (Value v1, Value v2);

    /**
     * Ordering comparisons. In memory, a null on either side makes them false.
     */
    public Expression lessThan (Value v1, Value v2);

    public Expression greaterThan (Value v1, Value v2);

    public Expression lessThanEqual (Value v1, Value v2);

    public Expression greaterThanEqual (Value v1, Value v2);

    /**
     * Whether the given collection or map value is empty.
     */
    public Expression isEmpty (Value target);

    /**
     * Membership tests. In memory, a null container contains nothing, and members match by JDOQL
     * equality.
     */
    public Expression contains (Value coll, Value elem);

    public Expression containsKey (Value map, Value key);

    public Expression containsValue (Value map, Value val);

    /**
     * Bind the variable to the elements of the collection.
     */
    public Expression bindVariable (Value var, Value coll);

    /**
     * Bind the variable to the keys of the map.
     */
    public Expression bindKeyVariable (Value var, Value map);

    /**
     * Bind the variable to the values of the map.
     */
    public Expression bindValueVariable (Value var, Value map);

    /**
     * A boolean extension function.
     */
    public Expression extensionExpression (FilterListener listener,
        Value target, Value arg);

    /**
     * Add an ordering on the given value to the expression.
     */
    public Expression orderBy (Expression exp, Value val, boolean ascending);

    /**
     * A path starting at the candidate.
     */
    public Path newPath ();

    /**
     * A path starting at the given value.
     */
    public Path newPath (Value root);

    /**
     * A literal. Casts do not change its type in memory.
     */
    public Value newConstant (Object val);

    public Value getNull ();

    /**
     * The candidate itself.
     */
    public Value getThis ();

    public Value newBoundVariable (String name, Class type);

    public Value newUnboundVariable (String name, Class type);

    public Value newParameter (String name, Class type);

    /**
     * A non-boolean extension function.
     */
    public Value newExtension (FilterListener listener, Value target,
        Value arg);

    /**
     * An aggregate over all the candidates. arg may be null for a function without an argument,
     * and then the candidates themselves are aggregated.
     */
    public Value newAggregate (AggregateListener listener, Value arg);

    public Value add (Value v1, Value v2);

    public Value subtract (Value v1, Value v2);

    public Value multiply (Value v1, Value v2);

    public Value divide (Value v1, Value v2);

    public Value mod (Value v1, Value v2);

    /**
     * A cast. In memory, a primitive type stands for its wrapper, numbers convert between types,
     * and null passes through.
     */
    public Value cast (Value val, Class type);
}
