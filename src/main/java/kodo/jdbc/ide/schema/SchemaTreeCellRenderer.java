/*
 * Draws each schema tree node with the default label and an icon chosen by the node type reported
 * by the tree's SchemaGroupTreeModel, using the type codes declared in SchemaSelect.
 */
package kodo.jdbc.ide.schema;

import com.belridex.ide.util.IconManager;

import java.awt.Component;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * Renderer for displaying schema tree nodes with an icon for their type.
 */
public class SchemaTreeCellRenderer extends DefaultTreeCellRenderer {

    private static IconManager _icon = IconManager.forClass 
        (SchemaTreeCellRenderer.class);

    /**
     * Assumes the tree uses a SchemaGroupTreeModel; any other model makes this cast throw
     * ClassCastException.
     */
    private SchemaGroupTreeModel getModel (JTree tree) {
        return (SchemaGroupTreeModel) tree.getModel ();
    }

    public Component getTreeCellRendererComponent (JTree tree, Object value,
        boolean sel, boolean expanded, boolean leaf, int row,
        boolean hasFocus) {
        // The default renderer sets the text, colours and its stock icon first; these stay as they
        // are when no type case matches.
        super.getTreeCellRendererComponent (tree, value, sel, expanded, leaf, 
            row, hasFocus);
        String typeName = null;
        switch (getModel (tree).getType ((TreeNode) value)) {

            case SchemaSelect.GROUP:
                typeName = "group";
                break;
            case SchemaSelect.SCHEMA:
                typeName = "schema";
                break;
            case SchemaSelect.TABLE:
                typeName = "table";
                break;
            case SchemaSelect.COLUMN:
                typeName = "column";
                break;
            default:
                // no-op;
                return this;
        }
        // For example, a TABLE node gets table.gif, looked up through the icon manager for this
        // class.
        setIcon (_icon.getIcon (typeName + ".gif"));
        return this;
    }
}
