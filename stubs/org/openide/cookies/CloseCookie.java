// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.cookies;

import org.openide.nodes.Node;

/**
 * Closes the object.
 */
public interface CloseCookie
    extends Node.Cookie
{
    public boolean close ();
}
