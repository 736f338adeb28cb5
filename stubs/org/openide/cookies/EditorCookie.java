// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.cookies;

import java.io.IOException;

import javax.swing.text.Document;

import org.openide.nodes.Node;

/**
 * The text document of the object.
 */
public interface EditorCookie
    extends Node.Cookie
{
    public Document openDocument ()
        throws IOException;

    public void saveDocument ()
        throws IOException;
}
