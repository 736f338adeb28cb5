/*
 * Holds the settings that control how objects are loaded: batch size, eager fetch mode, query
 * cache flag, flush mode and a set of active fetch group names. The public constructor seeds these
 * from a JDOConfiguration and records two license flags. setEagerFetchMode and the group add and
 * remove methods check those flags and throw UserException when the capability is absent. Fetch
 * groups live in a lazily created HashSet, and the group methods synchronize on the instance,
 * directly or through their Collection overloads. newResultList picks a result list type from the
 * provider and the batch size, and clone hands off to CopyOnWriteFetchConfiguration.
 */
package kodo.runtime;

import com.belridex.rop.EagerResultList;
import com.belridex.rop.ListResultObjectProvider;
import com.belridex.rop.ResultList;
import com.belridex.rop.ResultObjectProvider;
import com.belridex.rop.SimpleResultList;
import com.belridex.rop.WindowResultList;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kodo.conf.JDOConfiguration;
import kodo.util.UserException;

import serp.util.Localizer;

/**
 * Represents how a collection of objects will be loaded.
 * Currently this will control only field fetch groups, but
 * eventually this interface will provide all configuration
 * for controlling general field management.
 */
public class FetchConfigurationImpl
    implements FetchConfiguration
{
    /**
     * Message lookup for the UserException texts below; its owning class comes from the
     * fetchConfigClass cache, which is resolved by name on first use.
     */
    private static final Localizer _loc = Localizer.forPackage
        (FetchConfigurationImpl.fetchConfigClass == null ? (fetchConfigClass =
        loadClass ("kodo.runtime.FetchConfigurationImpl")) 
        : FetchConfigurationImpl.fetchConfigClass);

    /**
     * Zero unless configured; a negative value makes newResultList load all results eagerly.
     */
    private int _fetchBatchSize = 0;
    private int _eagerMode = FetchConfiguration.EAGER_FETCH_NONE;
    /**
     * Defaults to true; the constructor leaves it alone, so only the setter or copy changes it.
     */
    private boolean _queryCache = true;
    private int _flushQuery = 0;

    /**
     * License flags fixed at construction or by copy; the private assert methods check them before
     * eager mode or group changes.
     */
    private boolean _customFG = false;
    private boolean _eagerFetch = false;
    /**
     * Null until groups are configured or first added; every reader treats null as an empty set.
     */
    private Set _fetchGroups = null;

    public FetchConfigurationImpl (JDOConfiguration conf)
    {
        _fetchBatchSize = conf.getFetchBatchSize ();
        _eagerFetch = conf.getLicense ().hasCapabilities (16777280);
        // The configured mode is used only when the license allows eager fetching; otherwise the
        // mode stays EAGER_FETCH_NONE.
        _eagerMode = (_eagerFetch) ? conf.getEagerFetchModeConstant () :
            FetchConfiguration.EAGER_FETCH_NONE;
        _flushQuery = conf.getFlushBeforeQueriesConstant ();

        _customFG = conf.getLicense ().hasCapabilities (32832);

        // Configured groups are ignored without the license, and an empty list leaves the set
        // null.
        if (_customFG)
        {
            String[] fetchGroups = conf.getFetchGroupsList ();
            if (fetchGroups.length > 0)
                _fetchGroups = new HashSet (Arrays.asList (fetchGroups));
        }
    }

    /**
     * Factory constructor; for internal use only.
     */
    protected FetchConfigurationImpl ()
    {
    }

    /**
     * Returns a CopyOnWriteFetchConfiguration built around this instance, not a
     * FetchConfigurationImpl made through newInstance and copy.
     */
    public Object clone ()
    {
	return new CopyOnWriteFetchConfiguration (this);
    }

    /**
     * Return a new instance. Subclasses should override to return their own type.
     */
    protected FetchConfigurationImpl newInstance ()
    {
	return new FetchConfigurationImpl ();
    }

    /**
     * Copy the state of the given configuration to this one.
     * Subclasses should copy any fields from parents.
     */
    protected void copy (FetchConfigurationImpl fetch)
    {
	_fetchBatchSize = fetch._fetchBatchSize;
	_queryCache = fetch._queryCache;
	_flushQuery = fetch._flushQuery;
	_eagerFetch = fetch._eagerFetch;
	_eagerMode = fetch._eagerMode;
	_customFG = fetch._customFG;
	// A null or empty source set is not copied, so the target keeps its own set, which is null on
	// a fresh newInstance result.
	if (fetch._fetchGroups != null && !fetch._fetchGroups.isEmpty ())
	    _fetchGroups = new HashSet (fetch._fetchGroups);
    }

    public int getEagerFetchMode ()
    {
        return _eagerMode;
    }

    public void setEagerFetchMode (int eagerMode)
    {
        // we only assert license for non-zero values. Given that 0 is the
        // default for eagerMode, the assert would end up being thrown on
        // standard configuration -- bad.
        if (eagerMode != FetchConfiguration.EAGER_FETCH_NONE)
            assertEagerFetchModeLicense ();

        _eagerMode = eagerMode;
    }

    public int getFetchBatchSize ()
    {
        return _fetchBatchSize;
    }

    public void setFetchBatchSize (int fetchBatchSize)
    {
        _fetchBatchSize = fetchBatchSize;
    }

     public boolean isQueryCacheEnabled ()
    {
        return _queryCache;
    }
    
    public void setQueryCacheEnabled (boolean queryCache)
    {
        _queryCache = queryCache;
    }

    public int getFlushBeforeQueries ()
     {
         return _flushQuery;
     }
 
     public void setFlushBeforeQueries (int flushQuery)
     {
         _flushQuery = flushQuery;
     }

    /**
     * Builds a new array on each call, so callers can change it without touching the set; with no
     * set this yields a zero-length array.
     */
    public synchronized String[] getFetchGroups ()
    {
        if (_fetchGroups == null)
            return new String[0];
        return (String[]) _fetchGroups.toArray
            (new String[_fetchGroups.size ()]);
    }

    /**
     * Returns false for a null name and when no set exists yet, and never creates the set.
     */
    public synchronized boolean hasFetchGroup (String fetchGroup)
    {
        return fetchGroup != null && _fetchGroups != null
            && _fetchGroups.contains (fetchGroup);
    }

    /**
     * Returns true only when the name was not already present; the license check runs before the
     * set is created.
     */
    public synchronized boolean addFetchGroup (String fetchGroup)
    {
        assertCustomFetchGroupsLicense ();
        if (_fetchGroups == null)
            _fetchGroups = new HashSet ();
        return _fetchGroups.add (fetchGroup);
    }

    public boolean addFetchGroups (String[] fetchGroups)
    {
        // Delegates to the Collection overload, which holds the lock and runs the license check.
        return addFetchGroups (Arrays.asList (fetchGroups));
    }

    public synchronized boolean addFetchGroups (Collection fetchGroups)
    {
        assertCustomFetchGroupsLicense ();
        if (_fetchGroups == null)
            _fetchGroups = new HashSet ();
        return _fetchGroups.addAll (fetchGroups);
    }

    public synchronized boolean removeFetchGroup (String fetchGroup)
    {
        assertCustomFetchGroupsLicense ();
        // Requires the license even when there is nothing to remove; returns false when no set
        // exists.
        return _fetchGroups != null && _fetchGroups.remove (fetchGroup);
    }

    public boolean removeFetchGroups (String[] fetchGroups)
    {
        return removeFetchGroups (Arrays.asList (fetchGroups));
    }

    public synchronized boolean removeFetchGroups (Collection fetchGroups)
    {
        assertCustomFetchGroupsLicense ();
        return _fetchGroups != null && _fetchGroups.removeAll (fetchGroups);
    }

    /**
     * Unlike add and remove, clearing needs no license, and it keeps the emptied set rather than
     * setting it back to null.
     */
    public synchronized void clearFetchGroups ()
    {
        if (_fetchGroups != null)
            _fetchGroups.clear ();
    }

    /**
     * Example: a list-backed provider always gets SimpleResultList; otherwise a batch size of -1
     * gives EagerResultList, a batch size of 0 with a random-access provider gives
     * SimpleResultList, and a batch size of 0 without random access gives WindowResultList.
     */
    public ResultList newResultList (ResultObjectProvider rop)
    {
        if (rop instanceof ListResultObjectProvider)
            return new SimpleResultList (rop);

        if (_fetchBatchSize < 0)
            return new EagerResultList (rop);
        else if (rop.supportsRandomAccess ())
            return new SimpleResultList (rop);
        else
            return new WindowResultList (rop);
    }

    private void assertCustomFetchGroupsLicense ()
    {
        if (!_customFG)
            throw new UserException (_loc.get ("custom-fg"));
    }

    private void assertEagerFetchModeLicense ()
    {
        if (!_eagerFetch)
            throw new UserException (_loc.get ("eager-fetch"));
    }

    static Class fetchConfigClass; // cache for Class.forName

    /**
     * Resolves a class by name and turns the checked ClassNotFoundException into
     * NoClassDefFoundError with the same message, so it can be called from a static field
     * initializer.
     */
    static Class loadClass (String className)
    {
        Class clazz;
        try
        {
            clazz = Class.forName (className);
        }
        catch (ClassNotFoundException e)
        {
            String message = e.getMessage ();
            throw new NoClassDefFoundError (message);
        }
        return clazz;
    }

}
