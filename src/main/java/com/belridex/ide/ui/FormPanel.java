package com.belridex.ide.ui;

import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A panel used to display components along side their label. Each label
 * is placed in the column before its component. The default insertion
 * point is at row 0, column 0, and each next row is automatically
 * placed beneath the last one.
 */
public class FormPanel extends JPanel {
    /**
     * This one constraints object is shared by every add call and carries the current row between
     * calls. Changes made through getConstraints move the next insertion.
     */
    private final GridBagConstraints gbc = new GridBagConstraints ();

    public FormPanel() {
        // The cast selects the SLabel constructor; a bare null would match both overloads.
        this((SLabel)null);
    }

    public FormPanel(String label) {
        // Label and description are the same text, so no tooltip is set.
        this(new SLabel(label, label));
    }

    public FormPanel(SLabel label) {
        super(new GridBagLayout());
        if (label != null) {
            setBorder(BorderFactory.createTitledBorder(label.getLabel()));
            // A tooltip is added only when the description says more than the label.
            if (label.desc != null && !label.desc.equals(label.label))
                setToolTipText(IdeUtils.wrapToolTip(label.desc));
        }

	    // This runs from the constructor, so a subclass override executes before that subclass's
	    // own fields are initialized.
	    initializeConstraints();
    }

    /**
     * Return the constraints used to layout the form.
     */
    public GridBagConstraints getConstraints() {
        return gbc;
    }

    /**
     * Initialize the constraints for the grid layout used in this class.
     */
    protected void initializeConstraints() {
        gbc.gridx = 0;
        // addComponent advances gridy by gridheight before placing, so the first row lands on
        // gridy 1. GridBagLayout gives the empty row 0 no space.
        gbc.gridy = 0;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.insets = new Insets (4, 3, 4, 3);
	}

	/**
	 * Create the label for the given input.
	 */
    protected JLabel newLabel(SLabel slabel, JComponent input,
        boolean highlight) {
        JLabel label = new JLabel (slabel.label);
        label.setLabelFor (input);
        label.setAlignmentX (2.0F);
        label.setAlignmentY (JLabel.TOP_ALIGNMENT);
        if (highlight)
            label.setFont(FontFactory.boldBig());
        else
            label.setFont(FontFactory.plain());
        if (slabel.desc != null && !slabel.desc.equals(slabel.label))
            label.setToolTipText(IdeUtils.wrapToolTip(slabel.desc));
        return label;
    }

    /**
     * Add component to this panel in next spot with given label. Assume
     * single grid height and width for both label and component.
     */
    public JComponent addComponent(SLabel label, JComponent input,
        boolean expandX, boolean expandY) {
    	return addComponent(label, input, false, expandX, expandY);
    }

    public JComponent addComponent(SLabel label, JComponent input,
        boolean highlight, boolean expandX, boolean expandY) {
        return addComponent(label, input, highlight, 1, expandX, expandY);
    }

    /**
     * Add a component.
     */
    public JComponent addComponent(SLabel label, JComponent input,
        boolean highlight, int height, boolean expandX, boolean expandY) {
        gbc.gridx = 0;
        // The row advances past the previous entry's full height. After a height-3 entry at row 1,
        // the next entry starts at row 4.
        gbc.gridy += gbc.gridheight;
        gbc.gridheight = height;
        // Weights and fill are reset on every call because the shared constraints still hold the
        // previous input's values.
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.NONE;
        JLabel lab = newLabel (label, input, highlight);
        add (lab, gbc);
        // An input's own tooltip wins; the label description fills in only when the input has
        // none.
        if (IdeUtils.isEmpty(input.getToolTipText()))
            if (label.desc != null && !label.desc.equals(label.label))
                input.setToolTipText(IdeUtils.wrapToolTip(label.desc));

        // Inputs always sit in column 1, beside their label in column 0.
        gbc.gridx += 1;
        // The input column always takes the extra width. expandX only decides whether the
        // component stretches into it.
        gbc.weightx = 1;
        gbc.weighty = expandY ? 1 : 0;
    	if (expandX)
        	gbc.fill = expandY ? GridBagConstraints.BOTH :
        	    GridBagConstraints.HORIZONTAL;
        else
            gbc.fill = expandY ? GridBagConstraints.VERTICAL :
                GridBagConstraints.NONE;
        add(input, gbc);
        return input;
    }

    /**
     * Add label with the given text as its value.
     */
    public JLabel addLabel(SLabel label, String value) {
        return addLabel(label, value, false);
    }

    public JLabel addLabel(SLabel label, String value, boolean highlight) {
        // The text is used as both label and description, so the value label gets no tooltip.
        return addLabel(label, new SLabel(value, value), highlight);
    }

    public JLabel addLabel(SLabel label, SLabel value) {
        return addLabel(label, value, false);
    }

    /**
     * Add label as value.
     */
    public JLabel addLabel(SLabel label, SLabel value, boolean highlight) {
        JLabel valueLabel = new JLabel(value.label);
        if (value.desc != null && ! value.desc.equals(value.label))
            valueLabel.setToolTipText(IdeUtils.wrapToolTip(value.desc));
        addComponent(label, valueLabel, highlight, 1, false, false);
        return valueLabel;
    }

    /**
     * Add a check box with the given label and initial value.
     */
    public JCheckBox addCheckBox(SLabel label, boolean selected) {
        return addCheckBox(label, selected, false);
    }

    /**
     * Add a check box with the given label and initial value.
     */
    public JCheckBox addCheckBox(SLabel label, boolean selected, 
        boolean highlight) {
        // The box has no text of its own; the form label in column 0 names it.
        JCheckBox box = new JCheckBox((String) null, selected);
        addComponent(label, box, highlight, 1, false, false);
        return box;
    }

    /**
     * Add a text field with the given label and value.
     */
    public JTextField addTextField(SLabel label, String value) {
        return addTextField(label, value, false);
    }

    public JTextField addTextField(SLabel label, String value,
        boolean highlight) {
        JTextField field = new JTextField(value);
        addComponent(label, field, highlight, 1, true, false);
        return field;
    }

    /**
     * Add a labeled combo box.
     */
    public JComboBox addComboBox(SLabel label, String[] vals, String value) {
        return addComboBox(label, vals, value, false, false);
    }

    public JComboBox addComboBox(SLabel label, String[] vals, String value,
        boolean highlight) {
        return addComboBox(label, vals, value, false, highlight);
    }

    public JComboBox addComboBox(SLabel label, String[] vals, String value,
        boolean editable, boolean highlight) {
        JComboBox box = new JComboBox(vals);
        box.setEditable(editable);
        // A null value counts as found, so nothing is appended or selected.
        boolean found = value == null;
        for (int i = 0; !found && vals != null && i < vals.length; i++)
            found = value.equals(vals[i]);

        // if not found and not editable, add it to the list
        if (!found && !editable)
            box.addItem(value);
        if (value != null)
            box.setSelectedItem(value);
        addComponent(label, box, highlight, 1, false, false);
        return box;
    }
}
