// Stand-in for serp.util.SoftValueMap (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.util.Map;

/**
 * A map holding its values by soft references, kept in the given map. When
 * a value is collected its entry is dropped and
 * {@link #removedReference} is called with its key.
 */
public class SoftValueMap
    extends ReferenceMap
{
    public SoftValueMap (Map backing)
    {
        super (backing, HARD, SOFT);
    }
}
