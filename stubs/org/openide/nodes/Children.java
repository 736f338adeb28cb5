// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.nodes;

/**
 * The children of a node.
 */
public class Children
{
    public static final Children LEAF = new Children ();
}
