package com.belridex.ide.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * A horizontal rule of a given thickness, width and colour. Its size is
 * set at once, so it can be measured before any layout.
 */
public class JLine
    extends JComponent
{
    private int _thickness = 1;
    /**
     * 0 until setWidth is called, so by default the line takes no width.
     */
    private int _width = 0;
    private Color _color = Color.black;

    public void setThickness (int thickness)
    {
        _thickness = thickness;
        fit ();
    }

    public void setWidth (int width)
    {
        _width = width;
        fit ();
    }

    public void setColor (Color color)
    {
        _color = color;
        repaint ();
    }

    /**
     * Set the size and preferred size to width by thickness.
     */
    private void fit ()
    {
        Dimension d = new Dimension (_width, _thickness);
        setPreferredSize (d);
        // The actual size is set as well as the preferred size, so the line can be measured before
        // a layout runs.
        setSize (d);
    }

    protected void paintComponent (Graphics g)
    {
        g.setColor (_color);
        // Fills the whole current width but only _thickness high, whatever height the layout
        // gives.
        g.fillRect (0, 0, getWidth (), _thickness);
    }
}
