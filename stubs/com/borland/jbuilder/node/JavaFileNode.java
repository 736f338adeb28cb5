// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.node;

import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.Url;

/**
 * The node of a Java source file.
 */
public class JavaFileNode
    extends FileNode
{
    public JavaFileNode (Project project, Node parent, Url url)
        throws DuplicateNodeException
    {
        super (project, parent, url);
    }
}
