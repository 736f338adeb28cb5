/*
 * Runs JDOQL queries in memory only: the data store hooks throw UnsupportedOptionException and
 * supportsDataStoreExecution reports false. Parameter, variable and sort lookups read the base
 * query's state. Filter and aggregate listeners are found by tag, with a license capability check
 * for tags outside the standard set. The in-memory executor parses filter, ordering and result
 * once, then filters the candidates, orders them and packs result rows.
 */
package kodo.query;

import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.ResultObjectProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jdo.Extent;

import kodo.meta.ClassMetaData;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UnsupportedOptionException;

/**
 * JDOQL query implementation that executes queries in memory.
 */
public class JDOQLQuery
    extends AbstractQuery
    implements Resolver {

    /**
     * Tags here resolve without the capability check; a tag in _listeners but absent here, such as
     * matches or toLowerCase, still triggers it. containsKey and containsValue are listed but have
     * no standard listener, so they resolve to null unless a query or configured listener carries
     * that tag.
     */
    private static final Set _builtinListeners = new HashSet ();
    /**
     * Static tag maps read by getStandardFilterListener and getStandardAggregateListener; a
     * missing tag yields null.
     */
    private static final Map _listeners = new HashMap ();
    private static final Map _aggregates = new HashMap ();

    static {
        // standard listener tags that don't require the extended query
        // capability
        _builtinListeners.add ("containsKey");
        _builtinListeners.add ("containsValue");
        _builtinListeners.add ("endsWith");
        _builtinListeners.add ("startsWith");
        _builtinListeners.add ("avg");
        _builtinListeners.add ("count");
        _builtinListeners.add ("max");
        _builtinListeners.add ("min");
        _builtinListeners.add ("sum");

        _listeners.put ("endsWith", new EndsWith ());
        _listeners.put ("matches", new Matches ());
        _listeners.put ("startsWith", new StartsWith ());
        _listeners.put ("stringContains", new StringContains ());
        _listeners.put ("toLowerCase", new ToLowerCase ());
        _listeners.put ("toUpperCase", new ToUpperCase ());
        _listeners.put ("wildcardMatch", new WildcardMatch ());

        _aggregates.put ("avg", new Average ());
        _aggregates.put ("count", new Count ());
        _aggregates.put ("max", new Max ());
        _aggregates.put ("min", new Min ());
        _aggregates.put ("sum", new Sum ());
    }

    public JDOQLQuery(KodoPersistenceManager pm) {
        super(pm);
    }

    public JDOQLQuery(KodoPersistenceManager pm, Object compiled) {
        super(pm, compiled);
    }

    protected QueryExecutor newInMemoryQueryExecutor(ClassMetaData meta) {
        return new InMemoryQueryExecutor(meta);
    }

    protected QueryExecutor newDataStoreQueryExecutor(ClassMetaData meta) {
        return new DataStoreQueryExecutor(meta);
    }

    /**
     * Both data store hooks always throw, so constructing a DataStoreQueryExecutor fails in its
     * call to getExpressionFactory.
     */
    protected ResultObjectProvider executeQuery(ClassMetaData type,
        boolean subclasses, ExpressionFactory factory, Expression filter,
        Value[] result, String[] resultAliases, Map params) {
        // data store execution is not supported
        throw new UnsupportedOptionException();
    }
    
    protected ExpressionFactory getExpressionFactory(ClassMetaData type) {
        // data store execution is not supported
        throw new UnsupportedOptionException();
    }

    protected FilterListener getStandardFilterListener(String tag) {
        return (FilterListener)_listeners.get (tag);
    }

    protected AggregateListener getStandardAggregateListener(String tag) {
        return (AggregateListener)_aggregates.get (tag);
    }

    protected boolean supportsDataStoreExecution() {
        return false;
    }

    /**
     * The index selects one of the base query's ascending flags; an index past the number of
     * orderings throws ArrayIndexOutOfBoundsException.
     */
    public boolean getSortDirection(int orderingIndex) {
        return super.getAscending()[orderingIndex];
    }

    public boolean isParameter(String name) {
        Map params = super.getParameterTypes();
        return params.containsKey(name);
    }

    public boolean isVariable(String name) {
        Map vars = super.getVariableTypes();
        return vars.containsKey(name);
    }

    /**
     * Returns null for a name that is not a declared parameter; isParameter tells that case apart.
     */
    public Class getParameterClass(String name) {
        Map params = super.getParameterTypes();
        return (Class)params.get(name);
    }

    public Class getVariableClass(String name) {
        Map vars = super.getVariableTypes();
        return (Class)vars.get(name);
    }
    
    /**
     * Lookup checks listeners registered on this query, then those from the configuration, then
     * the standard map; the first listener whose tag equals the argument wins. A match from either
     * of the first two sources asserts the capability. A standard tag missing from
     * _builtinListeners, or an unknown tag, asserts it before the standard map is consulted, and
     * that map returns null for unknown tags.
     */
    public FilterListener getFilterListener(String tag) {
	    KodoPersistenceManager pm = (KodoPersistenceManager)
		    super.getPersistenceManager();
        Collection listeners = super.getFilterListeners();
        for (Iterator itr = listeners.iterator(); itr.hasNext();) {
            FilterListener listener = (FilterListener)itr.next();
            if (listener.getTag().equals(tag)) {
                // 32: extended query capability
                pm.getConfiguration().getLicense().assertCapabilities(32);
                return listener;
            }
        }
        FilterListener[] confListeners =
            pm.getConfiguration().getFilterListenerInstances();
        for (int i = 0; i < confListeners.length; i++) {
            if (confListeners[i].getTag().equals(tag)) {
                pm.getConfiguration().getLicense().assertCapabilities(32);
                return confListeners[i];
            }
        }

        // For example, wildcardMatch reaches here and is not in the builtin set, so the capability
        // is asserted before WildcardMatch is returned.
        if (!_builtinListeners.contains (tag)) {
            pm.getConfiguration().getLicense().assertCapabilities(32);
        }

        return getStandardFilterListener (tag);
    }
    
    /**
     * Same three-step lookup as getFilterListener; avg, count, max, min and sum are all in
     * _builtinListeners, so the standard aggregates resolve without the capability check.
     */
    public AggregateListener getAggregateListener(String tag) {
        KodoPersistenceManager pm = (KodoPersistenceManager)
      	  super.getPersistenceManager();
        Collection listeners = super.getAggregateListeners();
        for (Iterator itr = listeners.iterator(); itr.hasNext();) {
            AggregateListener listener = (AggregateListener)itr.next();
            if (listener.getTag().equals(tag)) {
                // 32: extended query capability
                pm.getConfiguration().getLicense().assertCapabilities(32);
                return listener;
            }
        }
        AggregateListener[] confListeners =
            pm.getConfiguration().getAggregateListenerInstances();
        for (int i = 0; i < confListeners.length; i++) {
            if (confListeners[i].getTag().equals(tag)) {
                pm.getConfiguration().getLicense().assertCapabilities(32);
                return confListeners[i];
            }
        }

        if (!_builtinListeners.contains (tag)) {
            pm.getConfiguration().getLicense().assertCapabilities(32);
        }

        return getStandardAggregateListener (tag);
    }

    /**
     * Uses one InMemoryExpressionFactory both to build the parsed expressions and to match, order
     * and evaluate candidates with them.
     */
    private class InMemoryQueryExecutor
        implements QueryExecutor {

        private final InMemoryExpressionFactory _factory;
        private final Expression _parsed;
        private final Value[] _vals;
        private final ClassMetaData _meta;
        private final ClassMetaData[] _accessPathMetaDatas;
        private final boolean _aggregate;

        /**
         * Parsing happens once here, so the filter, ordering and result read at construction are
         * what every later executeQuery uses. The parser also reports the access-path metadata and
         * whether the result is an aggregate.
         */
        public InMemoryQueryExecutor (ClassMetaData candidate) {
            _meta = candidate;
            _factory = new InMemoryExpressionFactory();
            FilterParser parser = new FilterParser(_factory, JDOQLQuery.this,
                _meta);
            _parsed = parser.parseFilter(getFilter(), getOrdering());
            _vals = parser.parseResult(getResult());
            _accessPathMetaDatas = parser.getAccessPathMetaDatas();
            _aggregate = parser.isAggregate();
        }

        public ClassMetaData[] getAccessPathMetaDatas() {
            return _accessPathMetaDatas;
        }

        public ResultObjectProvider executeQuery(Map params) {
            // Candidates come from the extent when one is set, otherwise from the candidate
            // collection; only an extent iterator is closed in the finally block.
            KodoExtent extent = getCandidateExtent();
            Iterator itr = (extent == null) ? getCandidateCollection()
                .iterator() : ((Extent) extent).iterator();
            KodoPersistenceManager pm = (KodoPersistenceManager) 
                getPersistenceManager();
            try {
                List results = new ArrayList();
                Object obj;
                while (itr.hasNext()) {
                    obj = itr.next();
                    // Matching candidates are kept in the order the iterator returns them.
                    if (_factory.matches(_parsed, _meta, obj, pm, params))
                        results.add(obj);
                }
                if (getOrdering().length > 0)
                    _factory.order(_parsed, results, pm, params);
                // With no result expressions, the matching candidates themselves are the rows.
                if (_vals.length == 0)
                    return new ListResultObjectProvider(results);
    
                ResultPacker packer = new ResultPacker(getResultAliases(),
                    getResultClass());
                List rows = new ArrayList();
                // Aggregates take the values of all candidates at once; other results are
                // evaluated one candidate at a time, so that no row mixes two candidates. Rows go
                // up to the shortest value list, since each evaluate can drop a candidate.
                for (int c = 0; c < ((_aggregate) ? 1 : results.size()); c++) {
                    // For three matches and a plain result, the loop runs three times over
                    // one-element sublists; for an aggregate it runs once over all matches.
                    List cands = (_aggregate) ? results : results.subList(c, c + 1);
                    Collection[] valLists = new Collection[_vals.length];
                    // Starting at the largest int lets the first list set the bound; lists of
                    // sizes 1 and 0 give 0, so that candidate yields no row.
                    int size = Integer.MAX_VALUE;
                    for (int i = 0; i < _vals.length; i++) {
                        valLists[i] = _factory.evaluate(_vals[i], cands, pm,
                            params);
                        if (valLists[i].size() < size)
                            size = valLists[i].size();
                    }
                    // Each pack reads values through get, which advances that value list's
                    // iterator, so successive rows take successive elements.
                    ResultPacker.Result res = new InMemoryResult(valLists);
                    for (int i = 0; i < size; i++)
                        rows.add(packer.pack(res));
                }
                return new ListResultObjectProvider(rows);
            } finally {
                // The extent iterator is closed even when matching, ordering or packing throws.
                if (extent != null)
                    ((Extent) extent).close(itr);
            }
        }

        public boolean isAggregate() {
            return _aggregate;
        }
    }

    /**
     * get(idx) advances the idx-th iterator, so an index can be read only as many times as its
     * list has elements; one read more throws NoSuchElementException.
     */
    private static class InMemoryResult
        implements ResultPacker.Result {

        private final Iterator[] _itrs;

        public InMemoryResult(Collection[] lists) {
            _itrs = new Iterator[lists.length];
            for (int i = 0; i < lists.length; i++)
                _itrs[i] = lists[i].iterator();
        }

        public Object get(int idx) {
            return _itrs[idx].next();
        }
    }

    /**
     * Delegates execution to the data store form of executeQuery, passing the parsed filter,
     * result values and aliases.
     */
    private class DataStoreQueryExecutor
        implements QueryExecutor {

        private final ExpressionFactory _implFactory;
        private final Expression _implParsed;
        private final Value[] _implVals;
        private final ClassMetaData _meta;
        private final ClassMetaData[] _accessPathMetaDatas;
        private final boolean _aggregate;

        public DataStoreQueryExecutor(ClassMetaData candidate) {
            _meta = candidate;
            _implFactory = JDOQLQuery.this.getExpressionFactory(_meta);
            FilterParser parser = new FilterParser(_implFactory,
                JDOQLQuery.this, _meta);
            _implParsed = parser.parseFilter(getFilter(), getOrdering());
            _implVals = parser.parseResult(getResult());
            _accessPathMetaDatas = parser.getAccessPathMetaDatas();
            _aggregate = parser.isAggregate();
        }

        public ExpressionFactory getExpressionFactory() {
            return _implFactory;
        }

        public Expression getExpression() {
            return _implParsed;
        }

        public ClassMetaData[] getAccessPathMetaDatas() {
            return _accessPathMetaDatas;
        }

        public ResultObjectProvider executeQuery(Map params) {
            // Whether subclasses are included comes from the candidate extent's hasSubclasses.
            return JDOQLQuery.this.executeQuery(_meta,
                ((Extent) getCandidateExtent()).hasSubclasses(), _implFactory,
                _implParsed, _implVals, getResultAliases(), params);
        }

        public boolean isAggregate() {
            return _aggregate;
        }
    }
}
