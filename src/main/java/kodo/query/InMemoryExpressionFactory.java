/*
 * Builds in-memory trees of expressions and values for one query, then runs them against
 * candidates and results. Factory calls fill shared state as the query is built: every variable
 * goes into _vars, variables bound from a container into _bound, aggregates into _aggs, and any
 * value derived from an aggregate into _aggValues. matches clears each variable, then walks the
 * extents of the unbound ones depth-first until the filter passes. order sorts with an
 * OrderByExpression chain. evaluate maps a value over the results, or evaluates it once after
 * giving the whole list to each aggregate, so every factory call must come before matching or
 * evaluating.
 */
package kodo.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.Extent;

import kodo.meta.ClassMetaData;
import kodo.runtime.KodoPersistenceManager;

/**
 * Builds expressions and values that are evaluated in memory, and runs
 * them: filter matching, ordering and result values. Variables bound by
 * <code>contains</code> range over their container; any other variable
 * ranges over the extent of its type.
 */
public class InMemoryExpressionFactory
    implements ExpressionFactory
{
    /**
     * Every variable created by either variable factory method, in creation order; matches resets
     * each one's value for every candidate.
     */
    private final List _vars = new ArrayList ();
    /**
     * Variables bound by a bind call, minus those whose binding was later negated; these get
     * values from their container instead of an extent.
     */
    private final Set _bound = new HashSet ();
    private final List _aggs = new ArrayList ();
    /**
     * Aggregates plus each value built on one through aggregates(); evaluate uses membership here
     * to choose single-value evaluation.
     */
    private final Set _aggValues = new HashSet ();

    /**
     * Whether the candidate is an instance of the candidate class that
     * satisfies the filter for some binding of the variables.
     */
    public boolean matches (Expression exp, ClassMetaData meta,
        Object candidate, KodoPersistenceManager pm, Map params)
    {
        // With meta null, any non-null candidate passes the type check.
        if (candidate == null || (meta != null
            && !meta.getDescribedType ().isInstance (candidate)))
            return false;

        List unbound = new ArrayList (_vars.size ());
        VariableValue var;
        for (Iterator itr = _vars.iterator (); itr.hasNext ();)
        {
            var = (VariableValue) itr.next ();
            // Clearing stops a variable from keeping the instance that satisfied the previous
            // candidate.
            var.setValue (null);
            if (!_bound.contains (var))
                unbound.add (var);
        }
        // Example: two unbound variables over extents of 3 and 4 instances give up to 12 bindings,
        // stopping at the first one that passes.
        return matches ((InMemoryExpression) exp, candidate, pm, params,
            unbound, 0);
    }

    /**
     * Try each instance of the unbound variables from <code>idx</code> on.
     */
    private boolean matches (InMemoryExpression exp, Object candidate,
        KodoPersistenceManager pm, Map params, List unbound, int idx)
    {
        // Every unbound variable now has a value, so the filter is tested with the candidate as
        // both current and original object.
        if (idx == unbound.size ())
            return exp.test (candidate, candidate, pm, params);

        VariableValue var = (VariableValue) unbound.get (idx);
        // Each level reopens its extent, so an inner variable's extent is iterated again for every
        // value of the outer one.
        Extent extent = pm.getExtent (var.getType (), true);
        Iterator itr = extent.iterator ();
        try
        {
            while (itr.hasNext ())
            {
                var.setValue (itr.next ());
                if (matches (exp, candidate, pm, params, unbound, idx + 1))
                    return true;
            }
            return false;
        }
        finally
        {
            // Closing in finally releases the iterator when a match returns early or the test
            // throws.
            extent.close (itr);
        }
    }

    /**
     * Sort the given results in place by the orderings of the expression.
     */
    public void order (Expression exp, List results,
        final KodoPersistenceManager pm, final Map params)
    {
        // Without an ordering the list keeps its order.
        if (!(exp instanceof OrderByExpression))
            return;
        final OrderByExpression order = (OrderByExpression) exp;
        // Collections.sort is stable, so results that compare equal keep their incoming order.
        Collections.sort (results, new Comparator ()
        {
            public int compare (Object o1, Object o2)
            {
                return order.order (o1, o2, pm, params);
            }
        });
    }

    /**
     * The value for each of the given results, skipping those that give
     * null; or a single value when the value aggregates.
     */
    public Collection evaluate (Value val, List results,
        KodoPersistenceManager pm, Map params)
    {
        InMemoryValue value = (InMemoryValue) val;
        // A value with no aggregate inside is evaluated over the whole list, with a null original.
        if (!_aggValues.contains (value))
            return value.evaluate (results, null, pm, params);

        // Every aggregate made by this factory gets the full list, including any that val does not
        // contain.
        for (Iterator itr = _aggs.iterator (); itr.hasNext ();)
            ((AggregateValue) itr.next ()).setCandidates (results);
        // The first result stands in as candidate for the non-aggregate parts of the value; with
        // no results it is null, while the aggregates still see the empty list.
        Object first = (results.isEmpty ()) ? null : results.get (0);
        return Collections.singletonList (value.evaluate (first, first, pm,
            params));
    }

    public Expression emptyExpression ()
    {
        return new EmptyExpression ();
    }

    public Expression and (Expression exp1, Expression exp2)
    {
        return new AndExpression ((InMemoryExpression) exp1,
            (InMemoryExpression) exp2);
    }

    public Expression or (Expression exp1, Expression exp2)
    {
        return new OrExpression ((InMemoryExpression) exp1,
            (InMemoryExpression) exp2);
    }

    /**
     * A negated binding cannot bind: it tests membership instead, and its
     * variable ranges over its extent unless bound elsewhere.
     */
    public Expression not (Expression exp)
    {
        // Dropping the variable from _bound makes matches enumerate its extent, and the binding
        // becomes a membership test, so the negation holds for extent instances outside the
        // container.
        if (exp instanceof BindVariableExpression)
        {
            BindVariableExpression bind = (BindVariableExpression) exp;
            _bound.remove (bind.getVariable ());
            exp = bind.toContains ();
        }
        return new NotExpression ((InMemoryExpression) exp);
    }

    public Expression equal (Value v1, Value v2)
    {
        return compare (v1, v2, CompareExpression.EQUAL);
    }

    public Expression notEqual (Value v1, Value v2)
    {
        return compare (v1, v2, CompareExpression.NOT_EQUAL);
    }

    public Expression lessThan (Value v1, Value v2)
    {
        return compare (v1, v2, CompareExpression.LESS);
    }

    public Expression greaterThan (Value v1, Value v2)
    {
        return compare (v1, v2, CompareExpression.GREATER);
    }

    public Expression lessThanEqual (Value v1, Value v2)
    {
        return compare (v1, v2, CompareExpression.LESS_EQUAL);
    }

    public Expression greaterThanEqual (Value v1, Value v2)
    {
        return compare (v1, v2, CompareExpression.GREATER_EQUAL);
    }

    private Expression compare (Value v1, Value v2, int op)
    {
        return new CompareExpression ((InMemoryValue) v1, (InMemoryValue) v2,
            op);
    }

    public Expression isEmpty (Value target)
    {
        return new IsEmptyExpression ((InMemoryValue) target);
    }

    public Expression contains (Value coll, Value elem)
    {
        return new ContainsExpression ((InMemoryValue) coll,
            (InMemoryValue) elem, ContainsExpression.ELEMENTS);
    }

    public Expression containsKey (Value map, Value key)
    {
        return new ContainsExpression ((InMemoryValue) map,
            (InMemoryValue) key, ContainsExpression.KEYS);
    }

    public Expression containsValue (Value map, Value val)
    {
        return new ContainsExpression ((InMemoryValue) map,
            (InMemoryValue) val, ContainsExpression.VALUES);
    }

    public Expression bindVariable (Value var, Value coll)
    {
        return bind (var, coll, ContainsExpression.ELEMENTS);
    }

    public Expression bindKeyVariable (Value var, Value map)
    {
        return bind (var, map, ContainsExpression.KEYS);
    }

    public Expression bindValueVariable (Value var, Value map)
    {
        return bind (var, map, ContainsExpression.VALUES);
    }

    private Expression bind (Value var, Value container, int kind)
    {
        // Adding here is what marks the variable as bound; not() can take it back out.
        _bound.add (var);
        return new BindVariableExpression ((VariableValue) var,
            (InMemoryValue) container, kind);
    }

    public Expression extensionExpression (FilterListener listener,
        Value target, Value arg)
    {
        return new ExtensionExpression ((ExtensionValue) newExtension
            (listener, target, arg));
    }

    public Expression orderBy (Expression exp, Value val, boolean ascending)
    {
        return new OrderByExpression ((InMemoryExpression) exp,
            (InMemoryValue) val, ascending);
    }

    public Path newPath ()
    {
        return new InMemoryPath ();
    }

    public Path newPath (Value root)
    {
        // The rooted path counts as aggregating when its root does.
        return (Path) aggregates (new RootedPath ((InMemoryValue) root),
            root, null);
    }

    public Value newConstant (Object val)
    {
        return new ConstantValue (val);
    }

    public Value getNull ()
    {
        return new ConstantValue (null);
    }

    public Value getThis ()
    {
        return new ThisValue ();
    }

    public Value newBoundVariable (String name, Class type)
    {
        // Bound and unbound variables are created the same way.
        return newUnboundVariable (name, type);
    }

    public Value newUnboundVariable (String name, Class type)
    {
        // whether a variable is bound is settled by the bind calls
        VariableValue var = new VariableValue (type);
        _vars.add (var);
        return var;
    }

    public Value newParameter (String name, Class type)
    {
        // Only the name is kept; the declared type is not used.
        return new ParameterValue (name);
    }

    public Value newExtension (FilterListener listener, Value target,
        Value arg)
    {
        return aggregates (new ExtensionValue (listener,
            (InMemoryValue) target, (InMemoryValue) arg), target, arg);
    }

    public Value newAggregate (AggregateListener listener, Value arg)
    {
        AggregateValue agg = new AggregateValue (listener,
            (InMemoryValue) arg);
        _aggs.add (agg);
        // _aggs drives setCandidates in evaluate; _aggValues marks the value for single
        // evaluation.
        _aggValues.add (agg);
        return agg;
    }

    public Value add (Value v1, Value v2)
    {
        return math (v1, v2, MathOpValue.ADD);
    }

    public Value subtract (Value v1, Value v2)
    {
        return math (v1, v2, MathOpValue.SUBTRACT);
    }

    public Value multiply (Value v1, Value v2)
    {
        return math (v1, v2, MathOpValue.MULTIPLY);
    }

    public Value divide (Value v1, Value v2)
    {
        return math (v1, v2, MathOpValue.DIVIDE);
    }

    public Value mod (Value v1, Value v2)
    {
        return math (v1, v2, MathOpValue.MOD);
    }

    private Value math (Value v1, Value v2, int op)
    {
        return aggregates (new MathOpValue ((InMemoryValue) v1,
            (InMemoryValue) v2, op), v1, v2);
    }

    /**
     * Casts to primitive, number and character types convert numbers.
     * Other casts of variables, parameters and <code>this</code> become
     * paths from them, which check the type; paths check it themselves;
     * other values keep their own type.
     */
    public Value cast (Value val, Class type)
    {
        // Example: casting a Long value to int gives a CastValue that converts, while a cast to
        // any other class keeps the value itself.
        if (type.isPrimitive () || type == Character.class
            || Number.class.isAssignableFrom (type))
            return aggregates (new CastValue ((InMemoryValue) val, type), val,
                null);
        if (val instanceof VariableValue || val instanceof ParameterValue
            || val instanceof ThisValue)
            val = newPath (val);
        // castTo changes the value itself, and that same object is returned.
        val.castTo (type);
        return val;
    }

    /**
     * Note that <code>val</code> aggregates when one of its operands does.
     */
    private Value aggregates (Value val, Value op1, Value op2)
    {
        // Only the direct operands are checked; since each derived value is registered when it is
        // built, aggregation spreads up the tree one step at a time.
        if (_aggValues.contains (op1) || _aggValues.contains (op2))
            _aggValues.add (val);
        return val;
    }
}
