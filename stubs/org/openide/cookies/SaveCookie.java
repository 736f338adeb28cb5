// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.cookies;

import java.io.IOException;

import org.openide.nodes.Node;

/**
 * Saves the object.
 */
public interface SaveCookie
    extends Node.Cookie
{
    public void save ()
        throws IOException;
}
