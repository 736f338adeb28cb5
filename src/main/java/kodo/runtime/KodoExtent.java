package kodo.runtime;

import java.util.List;

import javax.jdo.Extent;

/**
 * Custom extent interface.
 */
public interface KodoExtent 
    extends Extent
{
    /**
     * The fetch configuration for this extent.
     */
    public FetchConfiguration getFetchConfiguration ();

    /**
     * Eagerly iterate results.
     */
    public List list ();
}
