package com.belridex.rop;

/**
 * Source of result objects for a {@link ResultList}, such as a query result.
 * Positions start at 0; a newly opened provider stands before the first
 * result.
 */
public interface ResultObjectProvider
{
    /**
     * Whether {@link #absolute} and {@link #size} may be used.
     */
    public boolean supportsRandomAccess ();

    /**
     * Open the provider before first use.
     */
    public void open ()
        throws Exception;

    /**
     * The object at the current position.
     */
    public Object getResultObject ()
        throws Exception;

    /**
     * Move to the next position; false when there is none.
     */
    public boolean next ()
        throws Exception;

    /**
     * Move to the given position; false when there is none.
     */
    public boolean absolute (int pos)
        throws Exception;

    /**
     * The number of results.
     */
    public int size ()
        throws Exception;

    /**
     * Move back before the first result.
     */
    public void reset ()
        throws Exception;

    /**
     * Free the provider's resources.
     */
    public void close ()
        throws Exception;

    /**
     * Throw the given checked exception of this provider as an unchecked one.
     */
    public void handleCheckedException (Exception e);
}
