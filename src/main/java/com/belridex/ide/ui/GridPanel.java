package com.belridex.ide.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JPanel;

/**
 * A panel with a grid bag layout whose {@link #add(Component)} places
 * components by the public constraints {@link #gbc}.
 */
public class GridPanel
    extends JPanel
{
    /**
     * Constraints for the next add; they start at cell 0, 0.
     */
    public GridBagConstraints gbc = new GridBagConstraints ();

    public GridPanel ()
    {
        super (new GridBagLayout ());
        // GridBagConstraints starts at RELATIVE. Setting 0 puts the first add in the top-left
        // cell.
        gbc.gridx = 0;
        gbc.gridy = 0;
    }

    /**
     * Add the component with the current constraints.
     */
    public Component add (Component comp)
    {
        // The layout copies gbc on add, so later changes affect only components added after them.
        super.add (comp, gbc);
        return comp;
    }
}
