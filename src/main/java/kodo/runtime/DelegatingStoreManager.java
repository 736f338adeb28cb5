/*
 * Wraps one store manager, fixed at construction, and forwards every store call to it unchanged,
 * returning its results: transactions, existence and version checks, loading, flushing, identity,
 * connections, extents, queries, attach and detach versions, and sequences. getInnermostDelegate
 * unwraps a chain of such wrappers, which is the same walk
 * PersistenceManagerImpl.getStoreManager(true) makes from its own store.
 */
package kodo.runtime;

import java.io.Serializable;
import java.util.Collection;

import javax.jdo.spi.PersistenceCapable;

import kodo.meta.ClassMetaData;
import kodo.query.KodoQuery;

/**
 * A {@link StoreManager} that hands every call to another; subclasses
 * override the calls they add to.
 */
public class DelegatingStoreManager
    implements StoreManager
{
    /**
     * Set once in the constructor and dereferenced by every forwarding method, so a null store
     * makes each forwarded call throw NullPointerException.
     */
    private final StoreManager _store;

    public DelegatingStoreManager (StoreManager store)
    {
        _store = store;
    }

    /**
     * Return the store manager wrapped directly.
     */
    public StoreManager getDelegate ()
    {
        // The direct delegate, which may itself be another DelegatingStoreManager.
        return _store;
    }

    /**
     * Return the innermost store manager, past every delegating wrapper.
     */
    public StoreManager getInnermostDelegate ()
    {
        // The walk starts at the delegate, not at this wrapper, so it never returns this. For A
        // wrapping B wrapping a plain store C, called on A: store starts as B, the loop runs once
        // to reach C, and C is returned.
        StoreManager store = _store;
        while (store instanceof DelegatingStoreManager)
            store = ((DelegatingStoreManager) store).getDelegate ();
        return store;
    }

    public void setPersistenceManager (KodoPersistenceManager pm)
    {
        // Handing the manager down means the wrapped store, and through further wrappers the
        // innermost one, is bound to the same persistence manager as this wrapper.
        _store.setPersistenceManager (pm);
    }

    public void beginOptimistic ()
    {
        _store.beginOptimistic ();
    }

    public void begin (boolean broadcast)
    {
        _store.begin (broadcast);
    }

    public void commit ()
    {
        _store.commit ();
    }

    public void rollback ()
    {
        _store.rollback ();
    }

    public boolean isActive ()
    {
        return _store.isActive ();
    }

    public boolean isLocking ()
    {
        return _store.isLocking ();
    }

    public boolean exists (KodoStateManager sm, Object edata)
    {
        return _store.exists (sm, edata);
    }

    public boolean synchVersion (KodoStateManager sm, Object edata)
    {
        return _store.synchVersion (sm, edata);
    }

    public boolean initialize (KodoStateManager sm, JDOState state,
        FetchConfiguration fetch, Object edata)
    {
        return _store.initialize (sm, state, fetch, edata);
    }

    public boolean load (KodoStateManager sm, Collection fields,
        FetchConfiguration fetch, Object edata)
    {
        return _store.load (sm, fields, fetch, edata);
    }

    public Collection loadAll (Collection sms, JDOState state, int load,
        FetchConfiguration fetch, Object edata)
    {
        return _store.loadAll (sms, state, load, fetch, edata);
    }

    public void changeJDOState (KodoStateManager sm, JDOState from,
        JDOState to)
    {
        _store.changeJDOState (sm, from, to);
    }

    /**
     * The delegate's result is returned as is; PersistenceManagerImpl treats a non-empty result as
     * the failed state managers or exceptions of the flush.
     */
    public Collection flush (Collection sms)
    {
        return _store.flush (sms);
    }

    public Class getPersistenceCapableClass (Object oid)
    {
        return _store.getPersistenceCapableClass (oid);
    }

    public Class getDataStoreIdClass (ClassMetaData meta)
    {
        return _store.getDataStoreIdClass (meta);
    }

    public Object copyDataStoreId (Object oid, ClassMetaData meta)
    {
        return _store.copyDataStoreId (oid, meta);
    }

    public Object newDataStoreId (PersistenceCapable o, ClassMetaData meta)
    {
        return _store.newDataStoreId (o, meta);
    }

    public Object newDataStoreId (String str, ClassMetaData meta)
    {
        return _store.newDataStoreId (str, meta);
    }

    public Object getConnection ()
    {
        return _store.getConnection ();
    }

    public boolean hasConnection ()
    {
        return _store.hasConnection ();
    }

    public void closeConnection (Object conn)
    {
        _store.closeConnection (conn);
    }

    public KodoExtent newExtent (Class type, boolean subs)
    {
        return _store.newExtent (type, subs);
    }

    public KodoQuery newQuery (String lang, Object query)
    {
        return _store.newQuery (lang, query);
    }

    public void close ()
    {
        _store.close ();
    }

    public Serializable detachVersion (KodoStateManager sm)
    {
        return _store.detachVersion (sm);
    }

    public Object attachVersion (KodoStateManager sm, Serializable val)
    {
        return _store.attachVersion (sm, val);
    }

    public int compareVersion (KodoStateManager sm, Object v1, Object v2)
    {
        return _store.compareVersion (sm, v1, v2);
    }

    public SequenceGenerator getSequenceGenerator (Class type)
    {
        return _store.getSequenceGenerator (type);
    }
}
