// Stand-in for the JBuilder OpenTools API, which no served artifact carries: only what the plug-in calls.
package com.borland.jbuilder.node;

import com.borland.primetime.node.DuplicateNodeException;
import com.borland.primetime.node.FileNode;
import com.borland.primetime.node.Node;
import com.borland.primetime.node.Project;
import com.borland.primetime.vfs.InvalidUrlException;
import com.borland.primetime.vfs.Url;

import java.io.IOException;

/**
 * The node of an XML file.
 */
public class XMLFileNode
    extends FileNode
{
    public XMLFileNode (Project project, Node parent, Url url)
        throws DuplicateNodeException
    {
        super (project, parent, url);
    }

    /**
     * Saves the buffer under another location; the buffer here holds no
     * edits.
     */
    public void saveAs (Url url)
        throws InvalidUrlException, IOException, DuplicateNodeException
    {
    }
}
