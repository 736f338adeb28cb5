package kodo.datacache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.jdo.Extent;
import javax.jdo.Query;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.query.KodoQuery;
import kodo.runtime.KodoPersistenceManager;
import kodo.util.ImplHelper;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Wrapper for a cached query that takes a set of query parameters as its key.
 */
public class QueryKey {

    /**
     * Stays false unless initializeQuery reaches its last step and no parameter is a
     * persistence-capable instance; equals then never matches, so a non-cacheable key never finds
     * a cache entry.
     */
    private boolean _cacheable = false;
    private String _candidateClassName;
    private Set _accessPathClassNames;
    private boolean _subclasses;
    private String[] _ordering;
    private boolean[] _ascending;
    private String _filter;
    private boolean _ignoreCache;
    private Map _params;
    /**
     * Smallest positive data cache timeout of the candidate class and its subclasses; -1 is
     * carried through as "no timeout".
     */
    private int _timeout = -1;

    /**
     * Each constructor runs initializeQuery first and fills parameters only when the query proved
     * cacheable, leaving _params null otherwise.
     */
    public QueryKey(KodoQuery q) {
        initializeQuery(q);
        if (_cacheable)
            initializeParams(new Object[0], q);
    }

    public QueryKey(KodoQuery q, Object arg) {
        initializeQuery(q);
        if (_cacheable)
            initializeParams(new Object[]{ arg }, q);
    }

    public QueryKey(KodoQuery q, Object arg0, Object arg1) {
        initializeQuery(q);
        if (_cacheable)
            initializeParams(new Object[]{ arg0, arg1 }, q);
    }

    public QueryKey(KodoQuery q, Object arg0, Object arg1, Object arg2) {
        initializeQuery(q);
        if (_cacheable)
            initializeParams(new Object[]{ arg0, arg1, arg2 }, q);
    }

    public QueryKey(KodoQuery q, Object[] args) {
        initializeQuery(q);
        if (_cacheable)
            initializeParams(args, q);
    }

    public QueryKey(KodoQuery q, Map args) {
        initializeQuery(q);
        if (_cacheable) {
            // Copied so later changes to the caller's map do not alter this key's equality or
            // hash.
            _params = new HashMap(args);
            convertFCOs(q);
        }
    }

    /**
     * Any early return leaves the key non-cacheable. The ordering, filter and ignoreCache fields
     * are captured only once every check has passed.
     */
    protected void initializeQuery(KodoQuery q) {
        Class candidateClass = q.getCandidateClass();
        _candidateClassName = candidateClass.getName();

        Extent e = q.getCandidateExtent();
        if (e == null)
            // query does not compile against an extent, not cacheable
            return;

        if (q.getResult().length != 0)
            // cannot cache queries with custom result objects
            return;

        _subclasses = e.hasSubclasses();

        ClassMetaData[] metas = q.getAccessPathMetaDatas();
        if (metas.length == 0)
            // query does not access pc class, not cacheable
            return;

        _accessPathClassNames = new HashSet(metas.length);
        ClassMetaData meta;
        for (int i = 0; i < metas.length; i++) {
            // need to find base class for metadata
            meta = metas[i];
            // Walks to the root persistent superclass so that a change to any class in a hierarchy
            // can be matched by a single base name.
            while (meta.getPCSuperclass() != null)
                meta = meta.getPCSuperclassMetaData();

            _accessPathClassNames.add(meta.getDescribedType().getName());
        }

        KodoPersistenceManager pm =
            (KodoPersistenceManager) ((Query) q).getPersistenceManager();
        JDOMetaDataRepository repos =
            pm.getConfiguration().getMetaDataRepository();
        meta = repos.getMetaData(candidateClass, pm.getClassLoader(), true);
        // Taken from the candidate class before subclasses are checked, so subclass timeouts can
        // only lower it or supply one where it has none.
        _timeout = meta.getDataCacheTimeout();
        String cache = meta.getDataCacheName();
        if ("false".equals(cache))
            // class is not data-cached, query cannot be cached
            return;

        if (e.hasSubclasses()) {
            // check cacheability and timeout of subclasses
            metas = meta.getPCSubclassMetaDatas();
            for (int i = 0; i < metas.length; i++) {
                cache = metas[i].getDataCacheName();
                if ("false".equals(cache))
                    // at least one subclass not cached, cannot cache query
                    return;

                int subTimeout = metas[i].getDataCacheTimeout();
                // -1 or 0 from a subclass never replaces the current value; a positive subclass
                // timeout replaces -1 or any larger value.
                if (subTimeout > 0 && (_timeout == -1 || subTimeout < _timeout))
                    _timeout = subTimeout;
            }
        }

        _ordering = q.getOrdering();
        _ascending = q.getAscending();
        _filter = q.getFilter();
        _ignoreCache = ((Query) q).getIgnoreCache();
        _cacheable = true;
    }

    /**
     * Positional arguments are bound to the declared parameter names in order. Arguments beyond
     * the declared count, or declarations beyond the argument count, are dropped, so three
     * declarations and two arguments give a map of two entries.
     */
    protected void initializeParams(Object[] args, KodoQuery query) {
        if (args == null || args.length == 0) {
            // An empty map rather than null, so two no-argument keys compare equal.
            _params = Collections.EMPTY_MAP;
        } else {
            // map arg params to names
            String[][] decs = query.getParameterDeclarations();
            if (decs != null) {
                int min = Math.min(decs.length, args.length);
                _params =
                    new HashMap(min, 1);
                for (int i = 0; i < min; i++)
                    _params.put(decs[i][1], args[i]);
                convertFCOs(query);
            } else {
                _params = Collections.EMPTY_MAP;
            }
        }
    }

    /**
     * Disable caching if any parameter is, or is a collection starting
     * with, a persistence-capable instance.
     */
    private void convertFCOs(KodoQuery q) {
        Class cls = q.getCandidateClass();
        if (cls == null) {
            // Nulling the parameters makes any two such keys equal on parameters, but isCacheable
            // still reports true.
            _params = null;
        } else {
            if (_params == null || _params.size() <= 0) {
                return;
            }
        
            Map.Entry e;
            Iterator iter;
            for (iter = _params.entrySet().iterator(); iter.hasNext();) {
                e   = (Map.Entry)iter.next();
                Object v = e.getValue();
        
                if (v != null && v instanceof PersistenceCapable) {
                    // disable query caching if value is PersistenceCapable
                    _cacheable = false;
                    return;
                } else if (v instanceof Collection) {
                    // if collection contains PersistenceCapables,
                    // disable query caching
                    Collection c = (Collection) v;
                    // Only the first element is inspected; a collection whose first element is
                    // plain but a later one is persistence-capable stays cacheable.
                    Object o = c.isEmpty() ? null : c.iterator().next();
                    if (o != null && o instanceof PersistenceCapable) {
                        _cacheable = false;
                        return;
                    }                    
                }
            }        
        }
    }

    public boolean isCacheable() {
        return _cacheable;
    }

    public boolean equals(Object ob) {
        // A non-cacheable key is not even equal to itself, so it can never be stored and then
        // found again in a hash-based cache.
        if (!_cacheable)
            return false;
        if (this == ob)
            return true;
        if (ob == null || getClass() != ob.getClass())
            return false;

        QueryKey other = (QueryKey) ob;
        return StringUtils.equals(_candidateClassName,
            other._candidateClassName) && _subclasses == other._subclasses
            && _ignoreCache == other._ignoreCache
            && StringUtils.equals(_filter, other._filter)
            && sameOrdering(other) && ObjectUtils.equals(_params, other._params);
    }

    private boolean sameOrdering(QueryKey other) {
        if (_ordering == null && other._ordering == null) {
            return true;
        }
        else if (_ordering != null && other._ordering != null) {
            if (_ordering.length != other._ordering.length) {
                return false;
            }
            for (int i = 0; i < _ordering.length; i++) {
                if (!_ordering[i].equals(other._ordering[i])) {
                    return false;
                }
                else if (_ascending[i] != other._ascending[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Uses only the class name and filter, a subset of the fields equals compares, so keys that
     * are equal always share a hash.
     */
    public int hashCode() {
        if (_filter == null)
            return _candidateClassName.hashCode();

        return _candidateClassName.hashCode()
            ^ _filter.hashCode();
    }

    /**
     * Return the names of the base classes of all
     * PCs that are mentioned in the query filter.
     */
    public Collection getAccessPathClassNames() {
        if (_accessPathClassNames == null)
            return null;
        return Collections.unmodifiableSet(_accessPathClassNames);
    }

    /**
     * Returns true if any of the given classes shares a base class with the
     * PC classes accessed in the query, or if the query is not cacheable.
     */
    public boolean changeInvalidatesQuery(Collection changed) {
        // With no recorded access path the key cannot be matched to a change, so every change is
        // treated as invalidating it.
        if (!_cacheable || _accessPathClassNames == null)
            return true;

        Class cls;
        Class c;
        JDOImplHelper helper = ImplHelper.getJDOHelper();
        for (Iterator i = changed.iterator(); i.hasNext();) {
	        cls = (Class) i.next();
	        // Reduces each changed class to its root persistence-capable superclass, matching how
	        // access path names were stored.
	        while ((c = helper.getPersistenceCapableSuperclass(cls)) != null) {
	            cls = c;
	        }
            if (_accessPathClassNames.contains(cls.getName()))
                return true;
        }
        return false;
    }

    public int getTimeout() {
        return _timeout;
    }

    public String getCandidateClassName() {
        return _candidateClassName;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer(255);
        buf.append(super.toString()).append("[filter:[").append(_filter).
            append("]").append(",access path:").append(_accessPathClassNames).
            append(",subs:").append(_subclasses).append(",ordering:").
            append(_ordering).append(",ignoreCache:").append(_ignoreCache).
            append(",timeout:").append(_timeout).
            append(",cacheable:").append(_cacheable).append("]");
        return buf.toString();
    }
}
