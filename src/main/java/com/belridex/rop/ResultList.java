package com.belridex.rop;

import java.util.List;

/**
 * A read-only list of results that holds resources until closed.
 */
public interface ResultList
    extends List
{
    /**
     * Free the resources of the list; it cannot be read afterwards.
     */
    public void close ();
}
