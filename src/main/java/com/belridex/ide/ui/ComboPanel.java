/*
 * A panel with a bold label and a combo box on its top row, and below them an area that shows the
 * component for the selected item. The combo box's item listener and addItem both call checkBox,
 * which swaps the shown component. By default the selected item itself is cast to JComponent, so
 * items must be components unless getComponent is overridden.
 */
package com.belridex.ide.ui;

import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.SLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

/**
 * Panel with a labeled combo box that shows the component for the
 * currently selected item below it.
 */
public class ComboPanel
    extends JPanel
    implements ItemListener
{
    private JComboBox _select;
    private JPanel _active;

    public ComboPanel (String desc, Border panelBorder)
    {
        this (new SLabel (desc, desc), panelBorder);
    }

    public ComboPanel (SLabel description, Border panelBorder)
    {
        super (new GridBagLayout ());

        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.insets = new Insets (5, 5, 2, 5);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.NONE;

        JLabel desc = new JLabel (description.label);
        desc.setFont (FontFactory.boldBig ());
        // The tooltip is set only when the description adds something beyond the label text.
        if (description.desc != null
            && !description.desc.equals (description.label))
            desc.setToolTipText (description.desc);
        add (desc, gbc);

        gbc.insets = new Insets (5, 0, 2, 5);
        gbc.gridx ++;
        gbc.weightx = 1.0;
        _select = new JComboBox ();
        _select.addItemListener (this);
        add (_select, gbc);

        gbc.insets = new Insets (2, 5, 2, 5);
        gbc.gridx = 0;
        gbc.gridy ++;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.fill = GridBagConstraints.BOTH;
        // A 1-by-1 grid stretches the single shown component to fill the area.
        _active = new JPanel (new GridLayout (1, 1));
        if (panelBorder != null)
            _active.setBorder (panelBorder);
        add (_active, gbc);
    }

    /**
     * Maps a combo box item to the component to show. Here the item is its own component.
     */
    public JComponent getComponent (Object conf)
    {
        return (JComponent) conf;
    }
    
    public JComboBox getComboBox ()
    {
        return _select;
    }

    public Object getSelectedItem ()
    {
        return _select.getSelectedItem ();
    }

    public void setSelectedItem (Object obj)
    {
        _select.setSelectedItem (obj);
    }

    /**
     * Adding the first item to an empty combo box also selects it, so checkBox shows its component
     * at once.
     */
    public void addItem (Object obj)
    {
        _select.addItem (obj);
        checkBox ();
    }

    private void checkBox ()
    {
        Object selected = getSelectedItem ();
        JComponent newComponent = getComponent (selected);

        Component children[] = _active.getComponents ();
        // A selection change fires two item events, one for deselect and one for select. This
        // check makes the repeat a no-op and avoids needless relayout.
        if (children.length == 1 && children[0] == newComponent)
            return;
        _active.removeAll ();
        _active.add (newComponent);
        // The child list changed, so the layout must be redone and the area redrawn for the new
        // component to appear.
        _active.revalidate ();
        _active.repaint ();
    }

    public void itemStateChanged (ItemEvent ie)
    {
        checkBox ();
    }
}
