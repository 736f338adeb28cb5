// Stand-in for serp.util.MultiIterator (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates over the iterators that {@link #newIterator} returns for the
 * indexes 0, 1, 2... in turn, until it returns null.
 */
public abstract class MultiIterator
    implements Iterator
{
    private int _index = 0;
    private Iterator _itr = null;
    private Iterator _last = null;

    /**
     * The iterator of the given index, or null when there are no more.
     */
    protected abstract Iterator newIterator (int index);

    public boolean hasNext ()
    {
        while (_itr == null || !_itr.hasNext ())
        {
            if (_index < 0)
                return false;
            _itr = newIterator (_index++);
            if (_itr == null)
                _index = -1;
        }
        return true;
    }

    public Object next ()
    {
        if (!hasNext ())
            throw new NoSuchElementException ();
        _last = _itr;
        return _itr.next ();
    }

    public void remove ()
    {
        if (_last == null)
            throw new IllegalStateException ();
        _last.remove ();
        _last = null;
    }
}
