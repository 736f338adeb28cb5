package kodo.query;

/**
 * Marker for a boolean filter expression built by an {@link ExpressionFactory}.
 */
public interface Expression
{
}
