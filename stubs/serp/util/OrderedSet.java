// Stand-in for serp.util.OrderedSet (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.util.LinkedHashSet;

/**
 * A set that iterates in the order its elements were first added.
 */
public class OrderedSet
    extends LinkedHashSet
{
}
