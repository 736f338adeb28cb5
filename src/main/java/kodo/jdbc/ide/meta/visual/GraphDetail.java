/*
 * Holds six on/off choices for how much of a mapping graph to show, all on by default except the
 * FCO type. configureByDialog shows a modal dialog with one checkbox per choice, preset to the
 * current values, and copies the boxes back unless the user cancels. createFromDialog does the
 * same for a fresh instance and returns null on cancel. main runs the dialog without an owner and
 * prints the result.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.ide.util.SLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import serp.util.Localizer;

/**
 * Configuration object for specifying mapping graph detail.
 */
public class GraphDetail {

    private final static Localizer _loc = Localizer.forPackage(GraphDetail.
        class);

    private boolean _pk = true;
    private boolean _column = true;
    private boolean _refs = true;
    private boolean _super = true;
    private boolean _fco = false;
    private boolean _schema = true;

    public boolean getShowPrimaryKey() {
        return _pk;
    }

    public void setShowPrimaryKey(boolean show) {
        _pk = show;
    }

    public boolean getShowReferenceMappings() {
        return _refs;
    }

    public void setShowReferenceMappings(boolean show) {
        _refs = show;
    }

    public boolean getShowColumnMappings() {
        return _column;
    }

    public void setShowColumnMappings(boolean show) {
        _column = show;
    }

    public boolean getShowSuperclass() {
        return _super;
    }

    public void setShowSuperclass(boolean show) {
        _super = show;
    }

    public boolean getShowFCOType() {
        return _fco;
    }

    public void setShowFCOType(boolean show) {
        _fco = show;
    }

    public boolean getShowSchema() {
        return _schema;
    }

    public void setShowSchema(boolean show) {
        _schema = show;
    }

    public boolean configureByDialog(Component owner) {
        JPanel panel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        // Each row gets 10 pixels above and below and 5 on each side, and WEST anchoring with
        // horizontal fill keeps the labels left-aligned in their cells.
        gbc.insets = new Insets(10, 5, 10, 5);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // Each row puts a localized label in column 0 and its checkbox in column 1, then resets
        // the column and moves down one row.
        panel.add(SLabel.getJLabel(_loc, "graph-detail-pk"), gbc);
        gbc.gridx++;
        // The checkbox has no text because the label beside it names the option; it starts checked
        // when the current flag is true.
        JCheckBox pk = new JCheckBox((String) null, _pk);
        panel.add(pk, gbc);
        gbc.gridx = 0;
        gbc.gridy++;

        panel.add(SLabel.getJLabel(_loc, "graph-detail-column"), gbc);
        gbc.gridx++;
        JCheckBox column = new JCheckBox((String) null, _column);
        panel.add(column, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        panel.add(SLabel.getJLabel(_loc, "graph-detail-refs"), gbc);
        gbc.gridx++;
        JCheckBox refs = new JCheckBox((String) null, _refs);
        panel.add(refs, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        panel.add(SLabel.getJLabel(_loc, "graph-detail-super"), gbc);
        gbc.gridx++;
        JCheckBox superBox = new JCheckBox((String) null, _super);
        panel.add(superBox, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        panel.add(SLabel.getJLabel(_loc, "graph-detail-fco"), gbc);
        gbc.gridx++;
        JCheckBox fco = new JCheckBox((String) null, _fco);
        panel.add(fco, gbc);
        gbc.gridx = 0;
        gbc.gridy++;
        panel.add(SLabel.getJLabel(_loc, "graph-detail-schema"), gbc);
        gbc.gridx++;
        JCheckBox schema = new JCheckBox((String) null, _schema);
        panel.add(schema, gbc);

        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE,
            JOptionPane.OK_CANCEL_OPTION);

        // The dialog is modal, so show blocks until it is dismissed, and getValue is read only
        // after that.
        pane.createDialog(owner, _loc.get("graph-detail-title")).show();
        Object val = pane.getValue();

        // Only an explicit Cancel returns false and leaves the flags untouched; any other value,
        // including the null left when the window is closed, falls through and applies the
        // checkbox states.
        if (new Integer(JOptionPane.CANCEL_OPTION).equals(val))
            return false;

        _pk = pk.isSelected();
        _column = column.isSelected();
        _refs = refs.isSelected();
        _super = superBox.isSelected();
        _fco = fco.isSelected();
        _schema = schema.isSelected();

        return true;
    }

    public static GraphDetail createFromDialog(Component owner) {
        // A new instance starts with the defaults, so the dialog opens with every box checked
        // except the FCO one.
        GraphDetail detail = new GraphDetail();

        if (!detail.configureByDialog(owner))
            return null;

        return detail;
    }

    public static void main(String[] args) {
        GraphDetail detail = GraphDetail.createFromDialog(null);
        // A cancelled dialog prints Cancel and exits before any flag is read.
        if (detail == null) {
            System.out.println("Cancel");
            System.exit(0);
        }

        System.out.println("Column:" + detail.getShowColumnMappings());
        System.out.println("Refs:" + detail.getShowReferenceMappings());
        System.out.println("Super:" + detail.getShowSuperclass());
        System.out.println("FCO:" + detail.getShowFCOType());
        System.out.println("Schema:" + detail.getShowSchema());
        System.exit(0);
    }
}
