package kodo.runtime;

import com.belridex.rop.ResultList;
import com.belridex.rop.ResultObjectProvider;

import java.io.ObjectStreamException;
import java.util.Collection;

/**
 * A Fetch Configuration pointing to another fetch configuration.
 * Useful for allowing implicit fetch configuration but still 
 * protecting against accidental modification of shared 
 * configuration.
 */
public class CopyOnWriteFetchConfiguration
    implements FetchConfiguration {
        
    /**
     * Shared with other users until the first write. After copy() it is a private instance.
     */
    private FetchConfigurationImpl _delegate = null;
    private boolean _copied = false;
    
    /**
     * Construct the configuration to delegate to the given instance on
     * lookups, but to copy the instance on the first modification.
     */
    protected CopyOnWriteFetchConfiguration (FetchConfigurationImpl delegate) {
        _delegate = delegate;
    }

    /**
     * Return the current delegate fetch configuration.
     */
    public FetchConfigurationImpl getDelegate () {
        return _delegate;
    }

    public int getEagerFetchMode () {
        return _delegate.getEagerFetchMode ();
    }

    public void setEagerFetchMode (int mode) {
        copy ();
        _delegate.setEagerFetchMode (mode);
    }

    public int getFetchBatchSize () {
        return _delegate.getFetchBatchSize ();
    }

    public void setFetchBatchSize (int fetchBatchSize) {
        copy ();
        _delegate.setFetchBatchSize (fetchBatchSize);
    }

    public boolean isQueryCacheEnabled() {
        return _delegate.isQueryCacheEnabled();
    }

    public void setQueryCacheEnabled(boolean cache) {
        copy();
        _delegate.setQueryCacheEnabled(cache);
    }

    public int getFlushBeforeQueries() {
        return _delegate.getFlushBeforeQueries();
    }

    public void setFlushBeforeQueries(int flush) {
        copy();
        _delegate.setFlushBeforeQueries(flush);
    }

    public String[] getFetchGroups () {
        return _delegate.getFetchGroups ();
    }

    public boolean hasFetchGroup (String group) {
        return _delegate.hasFetchGroup (group);
    }

    public boolean addFetchGroup (String group) {
        copy ();
        return _delegate.addFetchGroup (group);
    }

    public boolean addFetchGroups (String[] groups) {
        copy ();
        return _delegate.addFetchGroups (groups);
    }

    public boolean addFetchGroups (Collection groups) {
        copy ();
        return _delegate.addFetchGroups (groups);
    }

    public boolean removeFetchGroup (String group) {
        copy ();
        return _delegate.removeFetchGroup (group);
    }

    public boolean removeFetchGroups (String[] groups) {
        copy ();
        return _delegate.removeFetchGroups (groups);
    }

    public boolean removeFetchGroups (Collection groups) {
        copy ();
        return _delegate.removeFetchGroups (groups);
    }

    public void clearFetchGroups () {
        copy ();
        _delegate.clearFetchGroups ();
    }

    public ResultList newResultList (ResultObjectProvider rop) {
        // Creating a result list does not change settings, so no copy is made.
        return _delegate.newResultList (rop);
    }

    /**
     * A new wrapper sharing the delegate is returned until the first copy() is called.
     */
    public Object clone () {
        // Sharing is harmless before the first write, because any write copies first. After that,
        // the private delegate is cloned.
        if (_copied)
            return _delegate.clone ();
        return new CopyOnWriteFetchConfiguration (_delegate);
    }
    
    public Object writeReplace ()
        throws ObjectStreamException {
        // Serializes the delegate itself, so the stream never holds the wrapper.
        return _delegate;
    }

    /** Prepare to modify this configuration.
     */
    protected synchronized void copy () {
        // Synchronized so two concurrent first writes make only one copy. Getters are not
        // synchronized and may read the shared instance until the swap.
        if (!_copied) {
            // newInstance makes a fresh instance, and copy() transfers the current settings into
            // it.
            FetchConfigurationImpl copy = _delegate.newInstance ();
            copy.copy (_delegate);
            _delegate = copy;
            _copied = true;
        }
    }
}
