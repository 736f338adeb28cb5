/*
 * Tests result lists over result object providers: a list-backed provider with random access, a
 * forward-only provider that must be reset to move back, and an eager list that reads everything
 * up front. ForwardOnly counts its resets and closes, so the tests can check how often each list
 * rewinds or releases it.
 */
package com.belridex.rop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.Test;

public class RopTest
{
    private static final List DATA = Arrays.asList (new Object[] {
        "a", "b", "c", "d" });

    /**
     * Forward-only provider over {@link #DATA} that counts resets and
     * closes, and can fail with a checked exception.
     */
    private static class ForwardOnly
        implements ResultObjectProvider
    {
        /**
         * Position -1 is before the first row; next () advances it, and getResultObject reads DATA
         * at it.
         */
        int pos = -1;
        int resets = 0;
        int closes = 0;
        boolean fail = false;

        public boolean supportsRandomAccess ()
        {
            return false;
        }

        public void open ()
        {
        }

        public Object getResultObject ()
        {
            return DATA.get (pos);
        }

        public boolean absolute (int p)
        {
            throw new IllegalStateException ();
        }

        public int size ()
        {
            throw new IllegalStateException ();
        }

        public void reset ()
        {
            pos = -1;
            resets++;
        }

        public void close ()
        {
            closes++;
        }

        public boolean next ()
            throws IOException
        {
            if (fail)
                throw new IOException ("down");
            if (pos + 1 >= DATA.size ())
                return false;
            pos++;
            return true;
        }

        /**
         * Rethrows a checked failure as IllegalStateException with the same message, which the
         * eager-list test checks.
         */
        public void handleCheckedException (Exception e)
        {
            throw new IllegalStateException (e.getMessage ());
        }
    }

    @Test
    public void listProviderGivesRandomAccessList ()
    {
        ResultList list = new SimpleResultList (new ListResultObjectProvider
            (DATA));
        assertEquals (DATA, list);
        assertEquals ("c", list.get (2));
        try
        {
            // Index 4 is past the four elements. After close, any access fails with
            // NoSuchElementException instead.
            list.get (4);
            fail ();
        }
        catch (IndexOutOfBoundsException e)
        {
        }
        list.close ();
        try
        {
            list.get (0);
            fail ();
        }
        catch (NoSuchElementException e)
        {
        }
    }

    @Test
    public void forwardOnlyListsResetToGoBack ()
    {
        ForwardOnly rop = new ForwardOnly ();
        ResultList list = new SimpleResultList (rop);
        assertEquals ("c", list.get (2));
        assertEquals ("d", list.get (3));
        // Moving forward from 2 to 3 needs no reset, while going back to 0 forces exactly one.
        assertEquals (0, rop.resets);
        assertEquals ("a", list.get (0));
        assertEquals (1, rop.resets);
        // size () still answers even though the provider's own size () throws, so the list must
        // get the count without calling it.
        assertEquals (4, list.size ());
        assertEquals (DATA, list);

        rop = new ForwardOnly ();
        // WindowResultList goes back from 3 to 2 without a reset; only going back to 0 rewinds the
        // provider.
        list = new WindowResultList (rop);
        assertEquals ("b", list.get (1));
        assertEquals ("d", list.get (3));
        assertEquals ("c", list.get (2));
        assertEquals (0, rop.resets);
        assertEquals ("a", list.get (0));
        assertEquals (1, rop.resets);
        list.close ();
        assertEquals (1, rop.closes);
    }

    @Test
    public void eagerListReadsAllAndClosesProviderOnce ()
    {
        ForwardOnly rop = new ForwardOnly ();
        ResultList list = new EagerResultList (rop);
        // The eager list reads every row and closes the provider once, inside its constructor.
        // Closing the list later closes nothing more.
        assertEquals (1, rop.closes);
        assertEquals (DATA, list);
        list.close ();
        assertEquals (1, rop.closes);

        rop = new ForwardOnly ();
        rop.fail = true;
        try
        {
            new EagerResultList (rop);
            fail ();
        }
        catch (IllegalStateException e)
        {
            assertEquals ("down", e.getMessage ());
        }
        // A failing read still closes the provider exactly once.
        assertEquals (1, rop.closes);
    }
}
