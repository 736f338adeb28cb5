/*
 * Provider that walks a list by index, with _pos the current position and -1 before the first
 * element; open and close have nothing to do.
 */
package com.belridex.rop;

import java.util.List;

/**
 * Provider over a list already in memory.
 */
public class ListResultObjectProvider
    implements ResultObjectProvider
{
    private final List _list;
    private int _pos = -1;

    public ListResultObjectProvider (List list)
    {
        _list = list;
    }

    public boolean supportsRandomAccess ()
    {
        return true;
    }

    public void open ()
    {
    }

    public Object getResultObject ()
    {
        return _list.get (_pos);
    }

    public boolean next ()
    {
        return absolute (_pos + 1);
    }

    public boolean absolute (int pos)
    {
        // An out-of-range position returns false and leaves _pos as it was, so next at the end
        // keeps the last element current.
        if (pos < 0 || pos >= _list.size ())
            return false;
        _pos = pos;
        return true;
    }

    public int size ()
    {
        return _list.size ();
    }

    public void reset ()
    {
        _pos = -1;
    }

    public void close ()
    {
    }

    public void handleCheckedException (Exception e)
    {
        throw new RuntimeException (e);
    }
}
