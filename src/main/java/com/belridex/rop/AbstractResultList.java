/*
 * Base for lists that read results through a provider, which the constructor opens. A forward-only
 * provider is tracked by _pos, the position it sits on (-1 before the first result), and the size,
 * once learned, is cached in _size (-1 while unknown). close stops all reads, while closeProvider
 * only releases the provider, so subclasses that hold their own copies stay readable.
 */
package com.belridex.rop;

import java.util.AbstractList;
import java.util.NoSuchElementException;

import serp.util.Localizer;

/**
 * Base of the result lists over a {@link ResultObjectProvider}: opens it,
 * moves it to a position and turns its checked exceptions unchecked.
 */
abstract class AbstractResultList
    extends AbstractList
    implements ResultList
{
    private static final Localizer _loc = Localizer.forPackage
        (AbstractResultList.class);

    protected final ResultObjectProvider rop;
    private boolean _closed = false;
    private boolean _ropClosed = false;
    private int _pos = -1;
    private int _size = -1;

    protected AbstractResultList (ResultObjectProvider rop)
    {
        this.rop = rop;
        try
        {
            rop.open ();
        }
        catch (Exception e)
        {
            throw unchecked (e);
        }
    }

    /**
     * The result at <code>index</code>, read from the provider; a
     * forward-only provider is reset when it must go back.
     */
    protected Object load (int index)
    {
        assertOpen ();
        try
        {
            boolean found;
            // A negative index takes the not-found path, and the resulting
            // IndexOutOfBoundsException passes through unchecked unchanged.
            if (index < 0)
                found = false;
            else if (rop.supportsRandomAccess ())
                found = rop.absolute (index);
            else
            {
                // Going back restarts from the beginning: with _pos 4 and index 2, reset and then
                // three next calls leave _pos at 2.
                if (index < _pos)
                {
                    rop.reset ();
                    _pos = -1;
                }
                while (_pos < index && rop.next ())
                    _pos++;
                found = _pos == index;
                // Running out early reveals the size: if index 5 is asked and the last next
                // succeeds at position 3, _size becomes 4.
                if (!found)
                    _size = _pos + 1;
            }
            if (!found)
                throw new IndexOutOfBoundsException (String.valueOf (index));
            return rop.getResultObject ();
        }
        catch (Exception e)
        {
            throw unchecked (e);
        }
    }

    public int size ()
    {
        assertOpen ();
        if (_size != -1)
            return _size;
        try
        {
            if (rop.supportsRandomAccess ())
                return _size = rop.size ();
            // Counts onward from the current position, leaving the provider on its last result.
            while (rop.next ())
                _pos++;
            return _size = _pos + 1;
        }
        catch (Exception e)
        {
            throw unchecked (e);
        }
    }

    public void close ()
    {
        _closed = true;
        closeProvider ();
    }

    /**
     * Close the provider once, leaving the list readable if it holds its
     * results.
     */
    protected void closeProvider ()
    {
        if (_ropClosed)
            return;
        _ropClosed = true;
        try
        {
            rop.close ();
        }
        catch (Exception e)
        {
            throw unchecked (e);
        }
    }

    protected void assertOpen ()
    {
        if (_closed)
            throw new NoSuchElementException (_loc.get ("closed"));
    }

    protected RuntimeException unchecked (Exception e)
    {
        if (e instanceof RuntimeException)
            return (RuntimeException) e;
        // The provider may throw its own unchecked form first; otherwise the exception is wrapped.
        rop.handleCheckedException (e);
        return new RuntimeException (e);
    }
}
