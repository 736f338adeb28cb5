package com.belridex.rop;

import java.util.ArrayList;
import java.util.List;

/**
 * Result list that keeps a window of consecutive results, read ahead from
 * the provider, so that a forward-only provider is stepped through once
 * per window.
 */
public class WindowResultList
    extends AbstractResultList
{
    /**
     * Results read per window.
     */
    private static final int WINDOW = 50;

    private final List _window = new ArrayList (WINDOW);
    private int _start = 0;

    public WindowResultList (ResultObjectProvider rop)
    {
        super (rop);
    }

    public Object get (int index)
    {
        assertOpen ();
        int off = index - _start;
        // An index outside the window refills it from that index on; get(120) leaves 120 to 169
        // held.
        if (off < 0 || off >= _window.size ())
        {
            _window.clear ();
            _start = index;
            off = 0;
            // Outside the try, so a missing index itself still throws.
            _window.add (load (index));
            try
            {
                // load throws IndexOutOfBoundsException past the last result, which ends the
                // window early.
                while (_window.size () < WINDOW)
                    _window.add (load (index + _window.size ()));
            }
            catch (IndexOutOfBoundsException e)
            {
            }
        }
        return _window.get (off);
    }
}
