/*
 * Turns the parts of a parsed JDOQL filter into expression and value objects that write SQL
 * against one candidate class mapping. Most methods cast their arguments to the JDBC types and
 * wrap them. Several methods choose the SQL form by the kind of argument, such as an IN list for a
 * constant collection or a join for a path. Variables made here are kept in one list that every
 * negation shares, and a variable binding is put ahead of whatever it is and-ed with. Filter and
 * aggregate functions without a JDBC listener, and paths from roots other than variables, throw
 * UnsupportedOptionException.
 */
package kodo.jdbc.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.query.AggregateListener;
import kodo.query.Expression;
import kodo.query.ExpressionFactory;
import kodo.query.FilterListener;
import kodo.query.Path;
import kodo.query.Value;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Builds the SQL form of a parsed JDOQL query over the given candidate
 * mapping. A function with no SQL form throws
 * {@link UnsupportedOptionException}, so that the query runs in memory.
 */
public class JDBCExpressionFactory
    implements ExpressionFactory
{
    /**
     * Gives the messages of the exceptions thrown here.
     */
    private static final Localizer _loc = Localizer.forPackage
        (JDBCExpressionFactory.class);

    /**
     * The root for this, for paths without a variable, and for negations and extensions.
     */
    private final ClassMapping _candidate;
    /**
     * Every variable made by newUnboundVariable or newBoundVariable. The same list object is
     * handed to each NotExpression, so the list it holds also grows with variables made later.
     */
    private final List _vars = new ArrayList ();

    public JDBCExpressionFactory (ClassMapping candidate)
    {
        _candidate = candidate;
    }

    public Expression emptyExpression ()
    {
        return new EmptyExpression ();
    }

    /**
     * A variable binding gives way to the other side, which it binds.
     */
    public Expression and (Expression exp1, Expression exp2)
    {
        // exp1 is checked first, so when both sides are bindings, exp1 becomes the binding and
        // exp2 the bound side.
        if (exp1 instanceof BindVariableExpression
            || exp1 instanceof BindKeyVariableExpression)
            return bound ((JDBCExpression) exp1, (JDBCExpression) exp2);
        if (exp2 instanceof BindVariableExpression
            || exp2 instanceof BindKeyVariableExpression)
            return bound ((JDBCExpression) exp2, (JDBCExpression) exp1);
        // The false flag makes a conjunction; or passes true for a disjunction.
        return new AndExpression ((JDBCExpression) exp1,
            (JDBCExpression) exp2, false);
    }

    public Expression or (Expression exp1, Expression exp2)
    {
        return new AndExpression ((JDBCExpression) exp1,
            (JDBCExpression) exp2, true);
    }

    public Expression not (Expression exp)
    {
        // The true flag here and the false flag in exists choose between the two forms of
        // NotExpression. Both forms get the candidate and the shared variable list.
        return new NotExpression ((JDBCExpression) exp, _candidate, _vars,
            true);
    }

    /**
     * Whether any row matches the expression, each candidate once.
     */
    JDBCExpression exists (JDBCExpression exp)
    {
        // JDBCQuery calls this when aggregates are selected over a filter that reports a contains
        // expression.
        return new NotExpression (exp, _candidate, _vars, false);
    }

    /**
     * The binding binds its variable in the select first, so that a
     * negation on the other side finds the variable's row there.
     */
    private static Expression bound (final JDBCExpression bind,
        JDBCExpression exp)
    {
        return new BindVariableAndExpression (exp)
        {
            // Replaces the bound side's joins with the joins of both sides.
            private Joins _joins = null;

            public void initialize (KodoPersistenceManager pm, Select sel,
                Map containsIds)
            {
                bind.initialize (pm, sel, containsIds);
                // The binding's joins are read before the other side is initialized, so they are
                // the joins the binding made alone.
                Joins joins = bind.getJoins ();
                super.initialize (pm, sel, containsIds);
                // Both sides' joins are combined through the select and returned by getJoins in
                // place of the bound side's joins.
                _joins = sel.and (joins, super.getJoins ());
            }

            public Joins getJoins ()
            {
                return _joins;
            }
        };
    }

    public Expression equal (Value v1, Value v2)
    {
        return new EqualExpression ((JDBCValue) v1, (JDBCValue) v2);
    }

    public Expression notEqual (Value v1, Value v2)
    {
        return new NotEqualExpression ((JDBCValue) v1, (JDBCValue) v2);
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

    /**
     * An ordering of two constants or parameters is worked out here: a
     * database may not type a comparison of two statement parameters.
     */
    private static Expression compare (final Value v1, final Value v2,
        final String op)
    {
        return new CompareExpression ((JDBCValue) v1, (JDBCValue) v2, op)
        {
            public void appendTo (SQLBuffer sql, KodoPersistenceManager pm,
                Map params, Joins joins)
            {
                // Unless both sides are constants or parameters, the comparison is left to the
                // database.
                if (!(v1 instanceof Constant) || !(v2 instanceof Constant))
                {
                    super.appendTo (sql, pm, params, joins);
                    return;
                }
                ((Constant) v1).calculateValue (pm, params, null);
                ((Constant) v2).calculateValue (pm, params, null);
                Object o1 = ((Constant) v1).getValue ();
                Object o2 = ((Constant) v2).getValue ();
                // A null on either side leaves res false, so the comparison matches no row.
                boolean res = false;
                if (o1 != null && o2 != null)
                {
                    // Example: 3 and 5 with LESS give a negative cmp, so res is true and 1 = 1 is
                    // written, which matches every row.
                    int cmp = kodo.query.CompareExpression.compare (o1, o2);
                    // Any op other than LESS, GREATER and LESS_EQUAL is taken as GREATER_EQUAL.
                    res = (op == LESS) ? cmp < 0 : (op == GREATER) ? cmp > 0
                        : (op == LESS_EQUAL) ? cmp <= 0 : cmp >= 0;
                }
                sql.append ((res) ? "1 = 1" : "1 <> 1");
            }
        };
    }

    public Expression isEmpty (Value target)
    {
        return new IsEmptyExpression ((JDBCValue) target);
    }

    /**
     * A collection constant becomes <code>IN</code>, a path a join.
     */
    public Expression contains (Value coll, Value elem)
    {
        // A constant or parameter holding the collection becomes an IN list; any other collection
        // value is matched by ContainsExpression.
        if (coll instanceof Constant)
            return new InExpression ((JDBCValue) elem, (Constant) coll)
            {
                protected Collection getCollection ()
                {
                    // A null value returns null here, and InExpression then writes a condition
                    // that matches nothing.
                    return (Collection) getConstant ().getValue ();
                }
            };
        return new ContainsExpression ((JDBCValue) coll, (JDBCValue) elem);
    }

    public Expression containsKey (Value map, Value key)
    {
        // A map given as a constant or parameter is tested against its keys; otherwise the key is
        // matched through ContainsKeyExpression.
        if (map instanceof Constant)
            return new InKeyExpression ((JDBCValue) key, (Constant) map);
        return new ContainsKeyExpression ((JDBCValue) map, (JDBCValue) key);
    }

    public Expression containsValue (Value map, Value val)
    {
        if (map instanceof Constant)
            return new InValueExpression ((JDBCValue) val, (Constant) map);
        // A map value that is not a constant is matched by the same ContainsExpression used for
        // collections.
        return new ContainsExpression ((JDBCValue) map, (JDBCValue) val);
    }

    /**
     * The binding joins the variable's path, which stands alone when
     * nothing else uses the variable.
     */
    public Expression bindVariable (Value var, Value coll)
    {
        final Variable v = (Variable) var;
        // path rejects a collection value that is not an SQLPath.
        return new BindVariableExpression (v, path (coll))
        {
            public void initialize (KodoPersistenceManager pm, Select sel,
                Map containsIds)
            {
                // Only binds the variable in the select; containsIds is not used.
                v.bind (pm, sel);
            }

            public Joins getJoins ()
            {
                return v.getJoins ();
            }

            public boolean hasContainsExpression ()
            {
                // Reports true, so JDBCQuery runs the filter as a sub-select when aggregates are
                // selected.
                return true;
            }
        };
    }

    public Expression bindKeyVariable (Value var, Value map)
    {
        return new BindKeyVariableExpression ((Variable) var, path (map));
    }

    public Expression bindValueVariable (Value var, Value map)
    {
        // A value variable is bound exactly as an element variable of a collection.
        return bindVariable (var, map);
    }

    public Expression extensionExpression (FilterListener listener,
        Value target, Value arg)
    {
        return new ExtensionExpression (listener (listener), (JDBCValue)
            target, (JDBCValue) arg, _candidate);
    }

    public Expression orderBy (Expression exp, Value val, boolean ascending)
    {
        return new OrderByExpression ((JDBCExpression) exp, (JDBCValue) val,
            ascending);
    }

    public Path newPath ()
    {
        return new SQLPath (_candidate);
    }

    /**
     * A path from a variable; paths from other roots have no SQL form.
     */
    public Path newPath (Value root)
    {
        // Only a variable may root a path; any other root throws UnsupportedOptionException.
        if (!(root instanceof Variable))
            throw new UnsupportedOptionException (_loc.get ("bad-root"));
        // The variable's metadata is taken as the class mapping the path starts from.
        return new SQLPath ((ClassMapping) root.getMetaData (), (Variable)
            root);
    }

    public Value newConstant (Object val)
    {
        return new Constant (val);
    }

    public Value getNull ()
    {
        return new Constant (null);
    }

    public Value getThis ()
    {
        return new SQLPath (_candidate);
    }

    public Value newBoundVariable (String name, Class type)
    {
        // Bound and unbound variables are made alike, and both are recorded in _vars.
        return newUnboundVariable (name, type);
    }

    public Value newUnboundVariable (String name, Class type)
    {
        Variable var = new Variable (name, type);
        _vars.add (var);
        return var;
    }

    public Value newParameter (String name, Class type)
    {
        // The declared type is not kept; a parameter is known by its name only.
        return new Param (name);
    }

    public Value newExtension (FilterListener listener, Value target,
        Value arg)
    {
        return new Extension (listener (listener), (JDBCValue) target,
            (JDBCValue) arg, _candidate);
    }

    public Value newAggregate (AggregateListener listener, Value arg)
    {
        // An aggregate without a JDBC listener throws UnsupportedOptionException.
        if (!(listener instanceof JDBCAggregateListener))
            throw new UnsupportedOptionException (_loc.get ("no-sql-form",
                listener.getTag ()));
        return new Aggregate ((JDBCAggregateListener) listener, (JDBCValue)
            arg, _candidate);
    }

    public Value add (Value v1, Value v2)
    {
        return math (v1, v2, "+");
    }

    public Value subtract (Value v1, Value v2)
    {
        return math (v1, v2, "-");
    }

    public Value multiply (Value v1, Value v2)
    {
        return math (v1, v2, "*");
    }

    public Value divide (Value v1, Value v2)
    {
        return math (v1, v2, "/");
    }

    public Value mod (Value v1, Value v2)
    {
        return math (v1, v2, MathValue.MOD);
    }

    public Value cast (Value val, Class type)
    {
        // Casting changes the given value and returns that same object.
        val.castTo (type);
        return val;
    }

    private static Value math (Value v1, Value v2, String op)
    {
        return new MathValue ((JDBCValue) v1, (JDBCValue) v2, op);
    }

    private static SQLPath path (Value val)
    {
        // A binding target that is not a path throws UserException rather than
        // UnsupportedOptionException.
        if (!(val instanceof SQLPath))
            throw new UserException (_loc.get ("bad-bind", val));
        return (SQLPath) val;
    }

    private static JDBCFilterListener listener (FilterListener listener)
    {
        // A function whose listener has no JDBC form throws UnsupportedOptionException.
        if (!(listener instanceof JDBCFilterListener))
            throw new UnsupportedOptionException (_loc.get ("no-sql-form",
                listener.getTag ()));
        return (JDBCFilterListener) listener;
    }
}
