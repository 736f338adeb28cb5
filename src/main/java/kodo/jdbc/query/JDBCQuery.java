/*
 * Runs a compiled JDOQL query as a single SQL select through the JDBC store. A static table maps
 * the tags of the standard string and aggregate functions to their SQL listeners, which are used
 * in place of the in-memory ones. An expression factory built for each candidate mapping turns the
 * filter into JDBC expressions. executeQuery builds the select, adds the filter and orderings, and
 * returns a provider of either candidate instances or result values. If making the data store
 * executor throws UnsupportedOptionException, an in-memory executor is used instead.
 */
package kodo.jdbc.query;

import com.belridex.rop.ResultObjectProvider;

import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.runtime.InstanceResultObjectProvider;
import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.query.AggregateListener;
import kodo.query.Expression;
import kodo.query.ExpressionFactory;
import kodo.query.FilterListener;
import kodo.query.JDOQLQuery;
import kodo.query.QueryExecutor;
import kodo.query.ResultPacker;
import kodo.query.Value;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UnsupportedOptionException;

/**
 * JDOQL run as one SQL select. A query whose functions have no SQL form
 * runs in memory over the extent instead.
 */
public class JDBCQuery
    extends JDOQLQuery
{
    /**
     * Filter and aggregate listeners share this one map by tag; the instanceof checks on lookup
     * keep either kind from being returned as the other.
     */
    private static final Map _listeners = new HashMap ();

    /**
     * Built once when the class loads; a later entry with the same tag would replace an earlier
     * one.
     */
    static
    {
        FilterListener[] filters = new FilterListener[]{
            new JDBCStartsWith (), new JDBCEndsWith (),
            new JDBCStringContains (), new JDBCToLowerCase (),
            new JDBCToUpperCase (),
        };
        for (int i = 0; i < filters.length; i++)
            _listeners.put (filters[i].getTag (), filters[i]);
        AggregateListener[] aggs = new AggregateListener[]{
            new JDBCCount (), new JDBCAverage (), new JDBCSum (),
            new JDBCMax (), new JDBCMin (),
        };
        for (int i = 0; i < aggs.length; i++)
            _listeners.put (aggs[i].getTag (), aggs[i]);
    }

    private final JDBCStoreManager _store;

    public JDBCQuery (JDBCStoreManager store, Object compiled)
    {
        super (store.getPersistenceManager (), compiled);
        _store = store;
    }

    protected boolean supportsDataStoreExecution ()
    {
        return true;
    }

    protected ExpressionFactory getExpressionFactory (ClassMetaData type)
    {
        return new JDBCExpressionFactory ((ClassMapping) type);
    }

    protected FilterListener getStandardFilterListener (String tag)
    {
        // A tag that is missing, or that maps to an aggregate, falls back to the superclass
        // listener.
        Object listener = _listeners.get (tag);
        return (listener instanceof FilterListener) ? (FilterListener)
            listener : super.getStandardFilterListener (tag);
    }

    protected AggregateListener getStandardAggregateListener (String tag)
    {
        Object listener = _listeners.get (tag);
        return (listener instanceof AggregateListener) ? (AggregateListener)
            listener : super.getStandardAggregateListener (tag);
    }

    /**
     * Falls back to memory when part of the query has no SQL form.
     */
    protected QueryExecutor newDataStoreQueryExecutor (ClassMetaData meta)
    {
        try
        {
            // The factory throws UnsupportedOptionException for functions, aggregates and path
            // roots that have no SQL form.
            return super.newDataStoreQueryExecutor (meta);
        }
        catch (UnsupportedOptionException uoe)
        {
            return newInMemoryQueryExecutor (meta);
        }
    }

    /**
     * Build the select: candidate rows (or the result values), the filter,
     * then the orderings.
     */
    protected ResultObjectProvider executeQuery (ClassMetaData type,
        boolean subclasses, ExpressionFactory factory, Expression filter,
        Value[] result, String[] resultAliases, Map params)
    {
        ClassMapping mapping = (ClassMapping) type;
        KodoPersistenceManager pm = _store.getPersistenceManager ();
        JDBCFetchConfiguration fetch = (JDBCFetchConfiguration)
            getFetchConfiguration ();
        DBDictionary dict = _store.getConfiguration ().
            getDBDictionaryInstance ();
        Select sel = _store.newSelect ();
        // With no result values, the select loads candidate instances, including subclasses when
        // asked. With result values, restrict adds only the candidate's tables and class
        // conditions, and each value selects its own column later.
        if (result.length == 0)
            sel.select (mapping, (subclasses) ? Select.SUBS_TRUE
                : Select.SUBS_FALSE, fetch, fetch.getEagerFetchMode ());
        else
            restrict (sel, mapping, subclasses);

        boolean agg = false;
        JDBCValue[] vals = new JDBCValue[result.length];
        for (int i = 0; i < vals.length; i++)
        {
            vals[i] = (JDBCValue) result[i];
            // agg becomes true if any one result value is an aggregate.
            agg |= vals[i] instanceof Aggregate;
        }

        // an aggregate runs over each candidate once, so a filter with a
        // contains is looked up in a sub-select rather than joined
        JDBCExpression exp = (JDBCExpression) filter;
        if (agg && exp.hasContainsExpression ())
            exp = ((JDBCExpressionFactory) factory).exists (exp);
        // Each execution gets a new map for the contains ids.
        exp.initialize (pm, sel, new HashMap ());
        SQLBuffer where = new SQLBuffer (dict);
        exp.appendTo (where, pm, params, null);
        sel.where (where, exp.getJoins ());
        // Orderings are added only when no aggregate is selected and the filter is an ordering
        // expression.
        if (!agg && exp instanceof OrderByExpression)
        {
            OrderByExpression order = (OrderByExpression) exp;
            SQLBuffer[] sql = new SQLBuffer[order.size ()];
            boolean[] asc = new boolean[sql.length];
            for (int i = 0; i < sql.length; i++)
                sql[i] = new SQLBuffer (dict);
            // The ordering expression is given the last index of the arrays and fills both the SQL
            // and the direction for each ordering.
            order.appendOrdering (sql, asc, sql.length - 1, pm, params);
            for (int i = 0; i < sql.length; i++)
                sel.orderBy (sql[i], asc[i], order.get (i).getOrderJoins ());
        }

        if (vals.length == 0)
            return new InstanceResultObjectProvider (sel, mapping, _store,
                fetch);
        for (int i = 0; i < vals.length; i++)
        {
            // Each value is initialized, worked out with the parameters, and then selected, in
            // that order.
            vals[i].initialize (pm, sel, false);
            vals[i].calculateValue (pm, params, null);
            vals[i].select (sel, _store, fetch);
        }
        return new ProjectionResultObjectProvider (sel, vals,
            new ResultPacker (resultAliases, getResultClass ()), _store,
            fetch);
    }

    /**
     * Limit a select of result values to the rows of the candidate class,
     * joined to its superclass tables.
     */
    private void restrict (Select sel, ClassMapping mapping,
        boolean subclasses)
    {
        // The candidate's table alias is reserved before any superclass join is made.
        sel.reserveTableAlias (mapping.getTable ());
        ClassMapping from = mapping;
        for (ClassMapping sup = from.getPCSuperclassMapping (); sup != null;
            from = sup, sup = sup.getPCSuperclassMapping ())
        {
            // A join is added only where a class and its superclass use different tables. Example:
            // A in table T1 extends B in T1, which extends C in T2, so only the join from B to C
            // is added.
            if (from.getTable () != sup.getTable ())
            {
                Joins joins = sel.newJoins ();
                from.joinSuperclass (joins);
                sel.where (joins);
            }
        }
        // Subclass mappings are loaded before the class indicator adds its conditions.
        _store.loadSubclasses (mapping);
        // Without a class indicator, no condition on the class is added.
        if (mapping.getClassIndicator () != null)
            mapping.getClassIndicator ().addClassConditions (_store, sel,
                mapping, subclasses);
    }
}
