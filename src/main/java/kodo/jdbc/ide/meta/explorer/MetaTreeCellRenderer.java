/*
 * Renders each node of a MetaDataTreeModel tree with the default text and selection look, swapping
 * in an icon chosen by the node's type.
 */
package kodo.jdbc.ide.meta.explorer;

import com.belridex.ide.util.IconManager;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

import kodo.jdbc.ide.meta.MetaDataIde;

class MetaTreeCellRenderer
    extends DefaultTreeCellRenderer
{
    /**
     * Icons are looked up relative to MetaDataIde and shared by every renderer instance.
     */
    private static IconManager _icon = IconManager.
        forClass (MetaDataIde.class);

    public MetaTreeCellRenderer ()
    {
    }

    private MetaDataTreeModel getModel (JTree tree)
    {
        return (MetaDataTreeModel) tree.getModel ();
    }

    public Component getTreeCellRendererComponent (JTree tree,
        Object value, boolean sel, boolean expanded, boolean leaf,
        int row, boolean focus)
    {
        // The default rendering runs first so its text and colors stay; only the icon is replaced
        // afterwards.
        super.getTreeCellRendererComponent (tree, value, sel,
            expanded, leaf, row, focus);

        String prefix = null;
        // The tree's model must be a MetaDataTreeModel, or this cast fails.
        switch (getModel (tree).getType ((TreeNode) value))
        {
            case MetaDataTreeModel.ROOT:
                prefix = "metadatas";
                break;
            case MetaDataTreeModel.PACKAGE:
                prefix = "package";
                break;
            case MetaDataTreeModel.META:
                prefix = "metadata";
                break;
        }
        // The prefix names the image, so a package node loads package.gif.
        setIcon (_icon.getIcon (prefix + ".gif"));
        return this;
    }
}
