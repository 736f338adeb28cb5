/*
 * Copies every result of the provider into memory in the constructor, then serves get and size
 * from that copy.
 */
package com.belridex.rop;

import java.util.ArrayList;
import java.util.List;

/**
 * Result list that reads every result at once and closes the provider.
 */
public class EagerResultList
    extends AbstractResultList
{
    private final List _list = new ArrayList ();

    public EagerResultList (ResultObjectProvider rop)
    {
        super (rop);
        try
        {
            while (rop.next ())
                _list.add (rop.getResultObject ());
        }
        catch (Exception e)
        {
            throw unchecked (e);
        }
        finally
        {
            // Runs even when reading fails, and leaves the list readable because only close sets
            // the closed flag.
            closeProvider ();
        }
    }

    public Object get (int index)
    {
        assertOpen ();
        return _list.get (index);
    }

    public int size ()
    {
        assertOpen ();
        return _list.size ();
    }
}
