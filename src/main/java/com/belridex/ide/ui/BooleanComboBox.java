package com.belridex.ide.ui;

import javax.swing.JComboBox;

/**
 * A combo box offering "true" and "false".
 */
public class BooleanComboBox
    extends JComboBox
{
    /**
     * @param current the value to select; anything but "true" (in any case)
     * selects "false"
     */
    public BooleanComboBox (String current)
    {
        super (new String[] { "true", "false" });
        // Boolean.valueOf turns null or any text but "true" into false, so one of the two items is
        // always selected.
        setSelectedItem (String.valueOf (Boolean.valueOf (current)));
    }
}
