/*
 * Holds the settings of a JDO query as strings, parses them on demand (ordering, result,
 * parameters, variables, imports), and compiles them into one cached executor chosen by the kind
 * of candidates. Each setter that changes what the executor depends on drops the cached executor,
 * so the next compile or execution rebuilds it. Execution binds the parameters by name, tries the
 * query cache, may flush, runs the executor, and stores the object ids of fresh results back in
 * the cache. Results are a single object for unique or aggregate queries; otherwise they are
 * result lists tracked in a shared open set until close or closeAll.
 */
package kodo.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.jdo.Extent;
import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;

import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.ResultList;
import com.belridex.rop.ResultObjectProvider;

import kodo.datacache.DataCacheManager;
import kodo.datacache.QueryCache;
import kodo.datacache.QueryKey;
import kodo.meta.ClassMetaData;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Base of queries: holds the JDO query settings, parses the declarations,
 * and runs the compiled query in memory or in the datastore, through the
 * query cache when it may.
 */
public abstract class AbstractQuery
    implements KodoQuery
{
    private static final Localizer _loc = Localizer.forPackage
        (AbstractQuery.class);

    /**
     * Returned by split for a null string, so callers get zero parts instead of null.
     */
    private static final String[] EMPTY = new String[0];

    private transient KodoPersistenceManager _pm;
    private transient FetchConfiguration _fetch;
    private transient KodoExtent _extent = null;
    private transient Collection _coll = null;
    /**
     * Null means the query must be compiled again before it runs.
     */
    private transient QueryExecutor _executor = null;
    /**
     * Result lists handed out and not yet closed; every access synchronizes on this collection
     * itself.
     */
    private transient Collection _open = new LinkedList ();
    private Class _cls = null;
    private String _filter = null;
    private String _imports = null;
    private String _params = null;
    private String _vars = null;
    private String _ordering = null;
    private String _result = null;
    private Class _resultClass = null;
    private boolean _unique = false;
    private boolean _ignoreCache;
    private final Collection _filterListeners = new ArrayList (3);
    private final Collection _aggListeners = new ArrayList (3);

    public AbstractQuery (KodoPersistenceManager pm)
    {
        _pm = pm;
        // The query keeps its own clone of the manager's fetch configuration, and
        // getFetchConfiguration returns that clone.
        _fetch = (FetchConfiguration) pm.getFetchConfiguration ().clone ();
        _ignoreCache = ((PersistenceManager) pm).getIgnoreCache ();
    }

    /**
     * Copy the settings, but not the candidates, of another query; a String
     * is taken as the filter.
     */
    public AbstractQuery (KodoPersistenceManager pm, Object compiled)
    {
        this (pm);
        // Candidates and the compiled executor are not copied, so the copy needs new candidates
        // and compiles afresh. Listeners go into this query's own lists, so later registrations on
        // either query do not touch the other's lists.
        if (compiled instanceof String)
            _filter = (String) compiled;
        else if (compiled instanceof AbstractQuery)
        {
            AbstractQuery q = (AbstractQuery) compiled;
            _cls = q._cls;
            _filter = q._filter;
            _imports = q._imports;
            _params = q._params;
            _vars = q._vars;
            _ordering = q._ordering;
            _result = q._result;
            _resultClass = q._resultClass;
            _unique = q._unique;
            _ignoreCache = q._ignoreCache;
            _filterListeners.addAll (q._filterListeners);
            _aggListeners.addAll (q._aggListeners);
        }
    }

    /////////////////
    // Subclass API
    /////////////////

    /**
     * An executor that runs the query in memory over the candidates.
     */
    protected abstract QueryExecutor newInMemoryQueryExecutor
        (ClassMetaData meta);

    /**
     * An executor that runs the query in the datastore.
     */
    protected abstract QueryExecutor newDataStoreQueryExecutor
        (ClassMetaData meta);

    /**
     * Run the parsed query in the datastore.
     */
    protected abstract ResultObjectProvider executeQuery (ClassMetaData type,
        boolean subclasses, ExpressionFactory factory, Expression filter,
        Value[] result, String[] resultAliases, Map params);

    /**
     * The factory of datastore expressions for the given candidate type.
     */
    protected abstract ExpressionFactory getExpressionFactory
        (ClassMetaData type);

    /**
     * The standard filter function of the given tag, or null.
     */
    protected abstract FilterListener getStandardFilterListener (String tag);

    /**
     * The standard aggregate function of the given tag, or null.
     */
    protected abstract AggregateListener getStandardAggregateListener
        (String tag);

    /**
     * Whether queries over extents may run in the datastore.
     */
    protected abstract boolean supportsDataStoreExecution ();

    //////////////
    // Settings
    //////////////

    public PersistenceManager getPersistenceManager ()
    {
        return _pm;
    }

    public FetchConfiguration getFetchConfiguration ()
    {
        return _fetch;
    }

    public void registerListener (FilterListener listener)
    {
        _filterListeners.add (listener);
        // A new function can change how the filter compiles, so the executor is rebuilt on the
        // next run.
        _executor = null;
    }

    public void registerListener (AggregateListener listener)
    {
        _aggListeners.add (listener);
        _executor = null;
    }

    /**
     * The filter functions registered on this query.
     */
    public Collection getFilterListeners ()
    {
        // The live list; adding to it directly does not drop the compiled executor the way
        // registerListener does.
        return _filterListeners;
    }

    /**
     * The aggregate functions registered on this query.
     */
    public Collection getAggregateListeners ()
    {
        return _aggListeners;
    }

    public void setClass (Class cls)
    {
        _cls = cls;
        _executor = null;
    }

    public Class getCandidateClass ()
    {
        // With an extent as candidates and no class set, the extent's class is used; collection
        // candidates give no class.
        if (_cls == null && _extent != null)
            return _extent.getCandidateClass ();
        return _cls;
    }

    public void setCandidates (Extent extent)
    {
        // Only one kind of candidate is held at a time: setting an extent clears the collection,
        // and the reverse below.
        _extent = (KodoExtent) extent;
        _coll = null;
        _executor = null;
    }

    public void setCandidates (Collection coll)
    {
        _coll = coll;
        _extent = null;
        _executor = null;
    }

    public KodoExtent getCandidateExtent ()
    {
        return _extent;
    }

    public Collection getCandidateCollection ()
    {
        return _coll;
    }

    public void setFilter (String filter)
    {
        // A null, empty or all-whitespace filter is stored as null.
        _filter = (filter == null || filter.trim ().length () == 0) ? null
            : filter;
        _executor = null;
    }

    public String getFilter ()
    {
        return _filter;
    }

    public void declareImports (String imports)
    {
        _imports = imports;
        _executor = null;
    }

    public void declareParameters (String params)
    {
        _params = params;
        _executor = null;
    }

    public void declareVariables (String vars)
    {
        _vars = vars;
        _executor = null;
    }

    public void setOrdering (String ordering)
    {
        _ordering = ordering;
        _executor = null;
    }

    /**
     * The ordering expressions, without their directions.
     */
    public String[] getOrdering ()
    {
        // For "name ascending, age desc" the parts are "name ascending" and "age desc"; the last
        // word of each is a direction keyword, so the result is {"name", "age"}. The idx > 0 test
        // keeps a one-word part whole.
        String[] parts = split (_ordering, ',');
        for (int i = 0; i < parts.length; i++)
        {
            int idx = lastWord (parts[i]);
            if (idx > 0 && direction (parts[i].substring (idx)) != null)
                parts[i] = parts[i].substring (0, idx).trim ();
        }
        return parts;
    }

    public boolean[] getAscending ()
    {
        String[] parts = split (_ordering, ',');
        boolean[] asc = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++)
        {
            // A part without a direction keyword counts as ascending, so "name ascending, age
            // desc, id" gives {true, false, true}. "ascending" and "descending" must be lower
            // case, while "asc" and "desc" match in any case.
            Boolean dir = direction (parts[i].substring (lastWord
                (parts[i])));
            asc[i] = dir == null || dir.booleanValue ();
        }
        return asc;
    }

    public void setIgnoreCache (boolean ignoreCache)
    {
        // Ignore-cache and unique are read only at execution time, so changing them does not drop
        // the executor.
        _ignoreCache = ignoreCache;
    }

    public boolean getIgnoreCache ()
    {
        return _ignoreCache;
    }

    public void setUnique (boolean unique)
    {
        _unique = unique;
    }

    public void setResult (String result)
    {
        _result = result;
        _executor = null;
    }

    /**
     * The result expressions, without their aliases.
     */
    public String[] getResult ()
    {
        // For "count(this) as total, address.city", aliasIndex finds " as " in the first part,
        // which becomes "count(this)"; the second part has no alias and stays as it is.
        String[] parts = split (_result, ',');
        for (int i = 0; i < parts.length; i++)
        {
            int idx = aliasIndex (parts[i]);
            if (idx != -1)
                parts[i] = parts[i].substring (0, idx).trim ();
        }
        return parts;
    }

    /**
     * The alias of each result expression: the one given with
     * <code>as</code>, else the last name of a path, else the expression.
     */
    public String[] getResultAliases ()
    {
        // The 4 skips " as ". The example above gives {"total", "city"}: "city" is the last name
        // of the path. An expression that is neither aliased nor a path, such as "count(this)", is
        // its own alias.
        String[] parts = split (_result, ',');
        for (int i = 0; i < parts.length; i++)
        {
            int idx = aliasIndex (parts[i]);
            if (idx != -1)
                parts[i] = parts[i].substring (idx + 4).trim ();
            else if (isPath (parts[i]))
                parts[i] = parts[i].substring (parts[i].lastIndexOf ('.')
                    + 1).trim ();
        }
        return parts;
    }

    public void setResultClass (Class cls)
    {
        _resultClass = cls;
    }

    public Class getResultClass ()
    {
        return _resultClass;
    }

    /**
     * The declared parameters in order, each as {type, name}.
     */
    public String[][] getParameterDeclarations ()
    {
        // Parameters are separated by commas: "String n, int a" gives {{"String", "n"}, {"int",
        // "a"}}, and a part with no type fails in declaration.
        String[] parts = split (_params, ',');
        String[][] decs = new String[parts.length][];
        for (int i = 0; i < parts.length; i++)
            decs[i] = declaration (parts[i]);
        return decs;
    }

    /**
     * The declared parameters, name to Class.
     */
    public Map getParameterTypes ()
    {
        return types (getParameterDeclarations ());
    }

    /**
     * The declared variables, name to Class.
     */
    public Map getVariableTypes ()
    {
        // Variables are separated by semicolons, not commas as parameters are.
        String[] parts = split (_vars, ';');
        String[][] decs = new String[parts.length][];
        for (int i = 0; i < parts.length; i++)
            decs[i] = declaration (parts[i]);
        return types (decs);
    }

    /**
     * The class of the given name: a primitive, a full name, a java.lang
     * class, a declared import, or a class of the candidate's package;
     * null when none is found.
     */
    public Class classForName (String name)
    {
        Class prim = primitive (name);
        if (prim != null)
            return prim;

        // Candidate names are tried in list order, and for each name every loader in turn.
        List names = new ArrayList ();
        names.add (name);
        // java.lang is added only for names without a dot.
        if (name.indexOf ('.') == -1)
            names.add ("java.lang." + name);
        String[] imports = split (_imports, ';');
        for (int i = 0; i < imports.length; i++)
        {
            // Strips a leading "import" keyword, whose length is 6.
            if (imports[i].startsWith ("import"))
                imports[i] = imports[i].substring (6).trim ();
            // A single-type import that ends in the name goes in at index 1, ahead of the
            // java.lang guess. With the name "Date" and "import java.util.Date" the list begins
            // "Date", "java.util.Date", "java.lang.Date".
            if (imports[i].endsWith ("." + name))
                names.add (1, imports[i]);
        }
        Class cand = getCandidateClass ();
        // A candidate class in the unnamed package adds no package guess.
        if (cand != null && cand.getName ().indexOf ('.') != -1)
            names.add (cand.getName ().substring (0, cand.getName ().
                lastIndexOf ('.') + 1) + name);
        // On-demand imports come last: "java.util.*" loses its "*", so it becomes
        // "java.util.Date".
        for (int i = 0; i < imports.length; i++)
            if (imports[i].endsWith (".*"))
                names.add (imports[i].substring (0, imports[i].length ()
                    - 1) + name);

        // The candidate's slot is null when there is no candidate class, and Class.forName then
        // uses the bootstrap loader.
        ClassLoader[] loaders = new ClassLoader[]{
            (cand == null) ? null : cand.getClassLoader (),
            _pm.getClassLoader (),
            Thread.currentThread ().getContextClassLoader (),
        };
        for (Iterator itr = names.iterator (); itr.hasNext ();)
        {
            String next = (String) itr.next ();
            for (int i = 0; i < loaders.length; i++)
            {
                try
                {
                    // Loads without running static initializers. A not-found or linkage failure
                    // just moves on to the next loader or name.
                    return Class.forName (next, false, loaders[i]);
                }
                catch (ClassNotFoundException cnfe)
                {
                }
                catch (LinkageError le)
                {
                }
            }
        }
        // Nothing resolved; types turns this null into a UserException naming the declaration.
        return null;
    }

    public ClassMetaData[] getAccessPathMetaDatas ()
    {
        return getExecutor ().getAccessPathMetaDatas ();
    }

    ///////////////
    // Execution
    ///////////////

    public void compile ()
    {
        // Only builds and caches the executor, so a missing candidate class or bad query fails
        // here rather than at the first execution.
        getExecutor ();
    }

    public Object execute ()
    {
        // Each overload passes exactly the arguments given, so their count must equal the number
        // of declared parameters.
        return executeWithArray (new Object[0]);
    }

    public Object execute (Object p1)
    {
        return executeWithArray (new Object[]{ p1 });
    }

    public Object execute (Object p1, Object p2)
    {
        return executeWithArray (new Object[]{ p1, p2 });
    }

    public Object execute (Object p1, Object p2, Object p3)
    {
        return executeWithArray (new Object[]{ p1, p2, p3 });
    }

    /**
     * Bind the values to the declared parameters in order.
     */
    public Object executeWithArray (Object[] params)
    {
        String[][] decs = getParameterDeclarations ();
        // With "String n, int a" declared, execute("x", 3) binds {n="x", a=3}; any other argument
        // count is an error. The original array is passed on to key the cache.
        if (params.length != decs.length)
            throw new UserException (_loc.get ("param-count",
                String.valueOf (decs.length), String.valueOf
                (params.length)));
        Map map = new HashMap ();
        for (int i = 0; i < decs.length; i++)
            map.put (decs[i][1], params[i]);
        return execute (map, params);
    }

    public Object executeWithMap (Map params)
    {
        // A null map is treated as empty, which suffices only with no declared parameters. Extra
        // keys are allowed; only missing declared names fail.
        if (params == null)
            params = new HashMap ();
        String[][] decs = getParameterDeclarations ();
        for (int i = 0; i < decs.length; i++)
            if (!params.containsKey (decs[i][1]))
                throw new UserException (_loc.get ("missing-param",
                    decs[i][1]));
        return execute (params, params);
    }

    /**
     * Run the query with the bound parameters; the arguments as given
     * (array or map) key the query cache.
     */
    private Object execute (Map params, Object args)
    {
        // Fails at once on a closed manager, before any compiling or cache lookup.
        if (((PersistenceManager) _pm).isClosed ())
            throw new UserException (_loc.get ("pm-closed"));
        boolean active = ((PersistenceManager) _pm).currentTransaction ().
            isActive ();
        QueryExecutor ex = getExecutor ();
        // An aggregate query always yields a single value, even if unique was not set.
        boolean unique = _unique || ex.isAggregate ();

        // the cache holds committed results only
        QueryCache cache = null;
        QueryKey key = null;
        if (_fetch.isQueryCacheEnabled () && (_ignoreCache || !active))
        {
            DataCacheManager dcm = _pm.getConfiguration ().
                getDataCacheManager ();
            // A configuration with no data cache manager leaves cache null, and the query simply
            // runs.
            cache = (dcm == null) ? null : dcm.getQueryCache ();
        }
        if (cache != null)
        {
            key = (args instanceof Map) ? new QueryKey (this, (Map) args)
                : new QueryKey (this, (Object[]) args);
            List oids = key.isCacheable () ? cache.get (key) : null;
            // An uncacheable key is neither looked up nor stored: clearing cache here also skips
            // the put after the query runs.
            if (!key.isCacheable ())
                cache = null;
            if (oids != null)
            {
                try
                {
                    List pcs = new ArrayList (oids.size ());
                    // Each cached id is turned back into an object with validation; if one no
                    // longer exists, the entry is dropped and control falls through to run the
                    // query, whose ids then replace the entry.
                    for (Iterator itr = oids.iterator (); itr.hasNext ();)
                        pcs.add (((PersistenceManager) _pm).getObjectById
                            (itr.next (), true));
                    return toResult (new ListResultObjectProvider (pcs),
                        unique);
                }
                catch (JDOObjectNotFoundException onfe)
                {
                    cache.remove (key);
                }
            }
        }

        // Pending changes are flushed only when a datastore query would otherwise miss them: an
        // active transaction that does not ignore the cache, extent candidates, datastore support,
        // and a flush mode that asks for it.
        if (active && !_ignoreCache && _extent != null
            && supportsDataStoreExecution () && flushBeforeQuery ())
            _pm.flush ();
        ResultObjectProvider rop = ex.executeQuery (params);
        if (cache == null)
            return toResult (rop, unique);

        // To cache, the provider is wrapped in a result list and walked in full to collect the
        // object ids; that same list is then returned.
        ResultList res = _fetch.newResultList (rop);
        List oids = new ArrayList (res.size ());
        for (Iterator itr = res.iterator (); itr.hasNext ();)
            oids.add (JDOHelper.getObjectId (itr.next ()));
        cache.put (key, oids);
        return toResult (res, unique);
    }

    /**
     * Whether the fetch configuration's flush mode asks for a flush now.
     */
    private boolean flushBeforeQuery ()
    {
        // FLUSH_TRUE always flushes; FLUSH_WITH_CONNECTION flushes only when the store manager
        // already holds a connection; any other mode never does.
        switch (_fetch.getFlushBeforeQueries ())
        {
            case FLUSH_TRUE:
                return true;
            case FLUSH_WITH_CONNECTION:
                return _pm.getStoreManager (false).hasConnection ();
            default:
                return false;
        }
    }

    /**
     * A tracked result list, or the single result when unique.
     */
    private Object toResult (Object rop, boolean unique)
    {
        // Takes either a result list already built on the caching path or a raw provider, which is
        // wrapped here.
        ResultList res = (rop instanceof ResultList) ? (ResultList) rop
            : _fetch.newResultList ((ResultObjectProvider) rop);
        if (unique)
        {
            try
            {
                // Two or more rows fail, none gives null, one gives that row. The list is closed
                // in every case, the failing one too, and is never added to the open set.
                if (res.size () > 1)
                    throw new UserException (_loc.get ("not-unique",
                        String.valueOf (res.size ())));
                return res.isEmpty () ? null : res.get (0);
            }
            finally
            {
                res.close ();
            }
        }
        // Tracked under the set's lock so close and closeAll, possibly on other threads, can find
        // it.
        synchronized (_open)
        {
            _open.add (res);
        }
        return res;
    }

    /**
     * The compiled executor: in the datastore for an extent when the
     * store supports it, else in memory.
     */
    private QueryExecutor getExecutor ()
    {
        // Compiled lazily and reused until a setter clears it.
        if (_executor != null)
            return _executor;
        Class cls = getCandidateClass ();
        if (cls == null)
            throw new UserException (_loc.get ("no-class"));
        ClassMetaData meta = _pm.getConfiguration ().getMetaDataRepository ().
            getMetaData (cls, _pm.getClassLoader (), true);
        // Extent candidates run in the datastore when the store supports it; collection
        // candidates, or extents without that support, run in memory.
        if (_extent != null && supportsDataStoreExecution ())
            _executor = newDataStoreQueryExecutor (meta);
        else
            _executor = newInMemoryQueryExecutor (meta);
        return _executor;
    }

    public void close (Object result)
    {
        synchronized (_open)
        {
            // A result not tracked here, such as one already closed or a unique result, is
            // ignored. The list is removed under the lock but closed outside it.
            if (!_open.remove (result))
                return;
        }
        ((ResultList) result).close ();
    }

    public void closeAll ()
    {
        Object[] open;
        synchronized (_open)
        {
            // The set is copied and cleared under the lock; the lists are closed afterwards, so
            // the lock is not held while closing.
            open = _open.toArray ();
            _open.clear ();
        }
        for (int i = 0; i < open.length; i++)
            ((ResultList) open[i]).close ();
    }

    /////////////
    // Parsing
    /////////////

    /**
     * Split at the separator outside parentheses and quotes; the trimmed,
     * non-empty parts.
     */
    private static String[] split (String str, char sep)
    {
        if (str == null)
            return EMPTY;
        List parts = new ArrayList ();
        int depth = 0;
        int start = 0;
        char quote = 0;
        // The loop runs one step past the end and treats that step as a separator, so the last
        // part is flushed too.
        for (int i = 0; i <= str.length (); i++)
        {
            char c = (i == str.length ()) ? sep : str.charAt (i);
            // Inside a quote only the same quote character ends it, so separators and parentheses
            // inside strings are ignored.
            if (quote != 0)
            {
                if (c == quote)
                    quote = 0;
            }
            else if (c == '"' || c == '\'')
                quote = c;
            else if (c == '(')
                depth++;
            else if (c == ')')
                depth--;
            else if (c == sep && depth == 0)
            {
                String part = str.substring (start, Math.min (i,
                    str.length ())).trim ();
                if (part.length () > 0)
                    parts.add (part);
                start = i + 1;
            }
        }
        return (String[]) parts.toArray (new String[parts.size ()]);
    }

    /**
     * The index where the last whitespace-separated word begins.
     */
    private static int lastWord (String str)
    {
        // "String name" gives 7, and a string with no whitespace gives 0. Parts from split are
        // trimmed, so there is no trailing whitespace to stop the scan early.
        int idx = str.length ();
        while (idx > 0 && !Character.isWhitespace (str.charAt (idx - 1)))
            idx--;
        return idx;
    }

    /**
     * TRUE for an ascending keyword, FALSE for descending, else null.
     */
    private static Boolean direction (String word)
    {
        if (word.equals ("ascending") || word.equalsIgnoreCase ("asc"))
            return Boolean.TRUE;
        if (word.equals ("descending") || word.equalsIgnoreCase ("desc"))
            return Boolean.FALSE;
        return null;
    }

    /**
     * The index of the <code> as </code> that starts an alias, or -1.
     */
    private static int aliasIndex (String str)
    {
        // The last " as " is found in any case. It is rejected when a ')' or '"' follows it, since
        // the " as " then lies inside a call or string: "cast(x as int)" gives -1.
        int idx = str.toLowerCase ().lastIndexOf (" as ");
        if (idx == -1 || str.indexOf (')', idx) != -1
            || str.indexOf ('"', idx) != -1)
            return -1;
        return idx;
    }

    /**
     * Whether the string is a dotted path of names.
     */
    private static boolean isPath (String str)
    {
        for (int i = 0; i < str.length (); i++)
        {
            char c = str.charAt (i);
            // "address.city" is a path, while "count(this)" is not, since parentheses are not
            // identifier characters.
            if (c != '.' && !Character.isJavaIdentifierPart (c))
                return false;
        }
        return true;
    }

    /**
     * A declaration "type name" as {type, name}.
     */
    private static String[] declaration (String dec)
    {
        int idx = lastWord (dec);
        // Index 0 means one word with no type before it, which is rejected. "int age" gives
        // {"int", "age"}.
        if (idx == 0)
            throw new UserException (_loc.get ("bad-declaration", dec));
        return new String[]{ dec.substring (0, idx).trim (),
            dec.substring (idx) };
    }

    /**
     * Map each declared name to its resolved class.
     */
    private Map types (String[][] decs)
    {
        // A duplicate name keeps the type of its last declaration.
        Map types = new HashMap ();
        for (int i = 0; i < decs.length; i++)
        {
            Class type = classForName (decs[i][0]);
            if (type == null)
                throw new UserException (_loc.get ("bad-type", decs[i][0],
                    decs[i][1]));
            types.put (decs[i][1], type);
        }
        return types;
    }

    private static Class primitive (String name)
    {
        // Matches only the eight primitive names exactly, such as "int"; "void" and wrapper names
        // are left to the class search.
        Class[] prims = new Class[]{ boolean.class, byte.class, char.class,
            short.class, int.class, long.class, float.class, double.class };
        for (int i = 0; i < prims.length; i++)
            if (prims[i].getName ().equals (name))
                return prims[i];
        return null;
    }
}
