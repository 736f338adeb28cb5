/*
 * An extent over one candidate class, optionally with subclasses, whose results are ResultLists
 * built from a result object provider with a copy of the manager's fetch configuration. iterator
 * wraps a fresh list in a read-only iterator and records it in a shared open set. close and
 * closeAll take iterators out of that set and close their lists. list copies every result into an
 * ArrayList and closes its list at once. The provider comes from getResultObjectProvider, which in
 * this class always throws UnsupportedOptionException.
 */
package kodo.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.jdo.PersistenceManager;

import com.belridex.rop.ResultList;
import com.belridex.rop.ResultObjectProvider;

import kodo.meta.ClassMetaData;
import kodo.util.UnsupportedOptionException;

/**
 * Extent whose results come from the store's provider for the candidate
 * class; it tracks open iterators so they can be closed.
 */
public class ExtentImpl
    implements KodoExtent
{
    private final KodoPersistenceManager _pm;
    private final Class _cls;
    private final boolean _subs;
    private final FetchConfiguration _fetch;
    /**
     * Iterators returned by iterator and not yet closed. Every access synchronizes on this
     * collection itself.
     */
    private final Collection _open = new LinkedList ();

    public ExtentImpl (KodoPersistenceManager pm, Class cls, boolean subs)
    {
        _pm = pm;
        _cls = cls;
        _subs = subs;
        // The manager's fetch configuration is cloned as it stands at construction, and results
        // are built from the clone, not from the manager's live settings.
        _fetch = (FetchConfiguration) pm.getFetchConfiguration ().clone ();
    }

    /**
     * The provider of the instances of the given candidate metadata; it
     * includes the subclasses when {@link #hasSubclasses} says so.
     */
    public ResultObjectProvider getResultObjectProvider (ClassMetaData meta)
    {
        // In this class the method always throws; iterator and list reach it through
        // newResultList.
        throw new UnsupportedOptionException ();
    }

    public FetchConfiguration getFetchConfiguration ()
    {
        return _fetch;
    }

    public Class getCandidateClass ()
    {
        return _cls;
    }

    public boolean hasSubclasses ()
    {
        return _subs;
    }

    public PersistenceManager getPersistenceManager ()
    {
        return _pm;
    }

    public Iterator iterator ()
    {
        ResultIterator itr = new ResultIterator (newResultList ());
        synchronized (_open)
        {
            _open.add (itr);
        }
        return itr;
    }

    public List list ()
    {
        ResultList res = newResultList ();
        try
        {
            // Every result is copied into the ArrayList before the finally block closes the list,
            // so the returned list is still readable afterwards.
            return new ArrayList (res);
        }
        finally
        {
            res.close ();
        }
    }

    public void close (Iterator itr)
    {
        // Iterators not created by this extent are ignored, not rejected.
        if (!(itr instanceof ResultIterator))
            return;
        synchronized (_open)
        {
            _open.remove (itr);
        }
        ((ResultIterator) itr).list.close ();
    }

    public void closeAll ()
    {
        Object[] open;
        synchronized (_open)
        {
            // The open iterators are snapshotted and cleared under the lock, then closed outside
            // it, so closing lists never holds the lock and iterators opened afterwards are
            // untouched.
            open = _open.toArray ();
            _open.clear ();
        }
        for (int i = 0; i < open.length; i++)
            ((ResultIterator) open[i]).list.close ();
    }

    private ResultList newResultList ()
    {
        // Metadata is looked up afresh on every call through the manager's configuration and class
        // loader.
        ClassMetaData meta = _pm.getConfiguration ().getMetaDataRepository ().
            getMetaData (_cls, _pm.getClassLoader (), true);
        return _fetch.newResultList (getResultObjectProvider (meta));
    }

    /**
     * Read-only iterator over a result list.
     */
    private static class ResultIterator
        implements Iterator
    {
        /**
         * Kept so that close and closeAll can reach the list behind an iterator they handed out.
         */
        final ResultList list;
        private final Iterator _itr;

        ResultIterator (ResultList list)
        {
            this.list = list;
            _itr = list.iterator ();
        }

        public boolean hasNext ()
        {
            return _itr.hasNext ();
        }

        public Object next ()
        {
            return _itr.next ();
        }

        public void remove ()
        {
            throw new UnsupportedOperationException ();
        }
    }
}
