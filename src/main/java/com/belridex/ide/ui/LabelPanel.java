/*
 * Places a header label above a body component. The header sits on row 0, stretched horizontally
 * but given no extra height, while the body on row 1 fills both ways and takes all extra vertical
 * space. A copy of the body's constraints is kept so that setBody can put a replacement into the
 * same cell.
 */
package com.belridex.ide.ui;

import com.belridex.ide.util.SLabel;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Provides a nice labelled container for anything.
 */
public class LabelPanel
    extends JPanel
{
    private Component _body;

    private JLabel _label;
    private GridBagConstraints _bodyConstraints;

    public LabelPanel(Icon icon, String name, Color color, Component body) {
        // Without a description, no tooltip is set.
        this(icon, name, null, color, body);
    }

    public LabelPanel(Icon icon, SLabel name, Color color, Component body) {
        this(icon, name.getLabel(), name.getDesc(), color, body);
    }

    public LabelPanel(Icon icon, String name, String desc, Color color, 
        Component body) {
        super(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;

        // provide tool-tip description
        _label = new JLabel(name, icon, SwingConstants.LEFT);
        // The description becomes a tooltip only when it differs from the name.
        if (desc != null && !name.equals(desc))
            _label.setToolTipText(desc);
        _label.setBorder(BorderFactory.createCompoundBorder
            (BorderFactory.createEtchedBorder(),
            BorderFactory.createEmptyBorder(2, 2, 2, 2)));
        // Opacity is required for the background color to be painted; a null color leaves the
        // default.
        _label.setOpaque(true);
        if (color != null)
            _label.setBackground(color);
        this.add(_label, gbc);
        
        // setup body
        _body = body;
        gbc.gridy++;
        gbc.weighty = 1;
        gbc.fill = GridBagConstraints.BOTH;
        // A separate copy is stored so that later changes to gbc cannot alter where setBody places
        // the body.
        _bodyConstraints = (GridBagConstraints) gbc.clone();
        this.add(body, gbc);
    }

    /**
     * Return the body component.
     */
    public Component getBody() {
        return _body;
    }

    /**
     * Replace the body with a new body.
     */
    public void setBody(Component body) {
        remove(_body);
        _body = body;
        add(body, _bodyConstraints);
        // Revalidate lays out the changed children again, and repaint redraws the area where the
        // old body was shown.
        revalidate();
        repaint();
    }
}
