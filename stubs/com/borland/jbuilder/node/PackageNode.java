// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.node;

import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;

/**
 * The node of a source package; its children are the package's files.
 */
public class PackageNode
    extends Node
{
    public PackageNode (Project project, Node parent)
    {
        super (project, parent);
    }
}
