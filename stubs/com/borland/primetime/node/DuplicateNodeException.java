// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.primetime.node;

/**
 * A node for the same location exists already.
 */
public class DuplicateNodeException
    extends Exception
{
}
