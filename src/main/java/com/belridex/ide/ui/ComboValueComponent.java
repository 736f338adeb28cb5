package com.belridex.ide.ui;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A labelled combo box choosing one of the coded values a subclass gives,
 * with the description of the chosen code beneath it.
 */
public abstract class ComboValueComponent
{
    private final String _default;
    private Object[][] _values;
    private GridPanel _panel;
    private JComboBox _combo;
    private JTextArea _desc;

    /**
     * @param defaultCode the code selected at first; null for the first
     */
    public ComboValueComponent (String defaultCode)
    {
        _default = defaultCode;
    }

    /**
     * The label shown before the combo box.
     */
    protected abstract String getLabel ();

    /**
     * The description of the given code.
     */
    protected abstract String getDescription (String code);

    /**
     * The choices as rows of {code, label}.
     */
    protected abstract Object[][] getValues ();

    /**
     * Return the component, built on the first call.
     */
    public JComponent getComponent ()
    {
        // Built only once. getValues is called only here, and later calls return the same panel.
        if (_panel != null)
            return _panel;

        _values = getValues ();
        _combo = new JComboBox ();
        for (int i = 0; i < _values.length; i++)
        {
            // Adding the first item to an empty box selects it, so a null or unmatched default
            // leaves the first choice selected.
            _combo.addItem (_values[i][1]);
            // Codes are compared with equals. If several codes match the default, the last one
            // stays selected.
            if (_values[i][0].equals (_default))
                _combo.setSelectedIndex (i);
        }
        _desc = new JTextArea (4, 30);
        _desc.setEditable (false);
        _desc.setLineWrap (true);
        _desc.setWrapStyleWord (true);
        // Added after the items are filled in, so filling the box fires no updates. The first
        // description is shown once, just below.
        _combo.addActionListener (new ActionListener ()
        {
            public void actionPerformed (ActionEvent ae)
            {
                showDescription ();
            }
        });
        showDescription ();

        _panel = new GridPanel ();
        // These constraints carry on to later adds until a field is changed, so each row below
        // sets only what differs.
        _panel.gbc.insets = new Insets (4, 4, 4, 4);
        _panel.gbc.anchor = GridBagConstraints.WEST;
        _panel.add (new JLabel (getLabel ()));
        _panel.gbc.gridx = 1;
        _panel.gbc.weightx = 1;
        _panel.gbc.fill = GridBagConstraints.HORIZONTAL;
        _panel.add (_combo);
        // The second row spans both columns and takes the spare height.
        _panel.gbc.gridx = 0;
        _panel.gbc.gridy = 1;
        _panel.gbc.gridwidth = 2;
        _panel.gbc.weighty = 1;
        _panel.gbc.fill = GridBagConstraints.BOTH;
        _panel.add (new JScrollPane (_desc));
        return _panel;
    }

    /**
     * Return the code of the selected value, or the default code if the
     * component was never built.
     */
    public String getCodeValue ()
    {
        if (_combo == null)
            return _default;
        // No selection gives -1, for example when there are no choices, and so a null code.
        int i = _combo.getSelectedIndex ();
        return (i < 0) ? null : (String) _values[i][0];
    }

    private void showDescription ()
    {
        String code = getCodeValue ();
        // With no code the text is emptied and getDescription is not called with null.
        _desc.setText ((code == null) ? "" : getDescription (code));
        // The caret goes back to the start so a long description shows from its top.
        _desc.setCaretPosition (0);
    }
}
