/*
 * Draws a field mapping as a filled orange rectangle holding a single label with the mapping type,
 * and picks the point where edges attach to it. The label is built lazily on the first call to
 * getSize, draw or getAnchor. getSize adds up the label heights and takes the widest label, with
 * no padding, and draw paints the labels from top to bottom within that size.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.Edge;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.DirectedPoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import kodo.jdbc.meta.FieldMapping;

/**
 * Renderer for field mapping declarations.
 *
 */
public class FieldRenderer implements Renderer {

    private ActorInfo _info;
    private FieldMapping _field;
    private JComponent[] _component;

    public FieldRenderer(ActorInfo info) {
        _info = info;
        // The actor must be a FieldMapping, or this cast throws ClassCastException.
        _field = (FieldMapping) info.getActor();
    }

    private void checkInit() {
        if (_component == null) {
            init();
        }
    }

    private void init() {
        _component = new JComponent[]{
            Utilities.label(_field.getMappingType())
        };
    }

    public Dimension getSize() {
        checkInit();

        int maxx = 0;
        int sumy = 0;

        for (int i = 0; i < _component.length; i++) {
            Dimension size = _component[i].getPreferredSize();
            sumy += size.height;
            if (size.width > maxx)
                maxx = size.width;
        }
        return new Dimension(maxx, sumy);
    }

    /**
     * Paints one component at the given vertical offset below the top of the box and returns its
     * preferred height, so the caller can advance its running offset.
     */
    private int draw(int offset, JComponent c, Graphics g, JComponent parent) {
        checkInit();

        Dimension d = c.getPreferredSize();
        SwingUtilities.paintComponent(g, c, parent,
            new Rectangle(_info.x, _info.y + offset, d.width, d.height));

        return d.height;
    }

    public void draw(Graphics g, JComponent parent) {
        checkInit();

        Dimension d = getSize();

        g.setColor(Color.orange.brighter().brighter().brighter());
        g.fillRect(_info.x, _info.y, d.width, d.height);
        g.setColor(Color.orange.darker());
        // drawRect covers one pixel more than the width and height, so the outline sits just
        // outside the filled area on the right and bottom.
        g.drawRect(_info.x, _info.y, d.width, d.height);

        int sumy = 0;
        for (int i = 0; i < _component.length; i++)
            sumy += draw(sumy, _component[i], g, parent);
    }

    /**
     * Anchors at the vertical middle of the right edge (EAST) when the other actor is at or
     * right of this one, otherwise on the left edge (WEST).
     */
    public DirectedPoint getAnchor(Edge e, ActorInfo other) {
        checkInit();

        Dimension d = getSize();
        if (other.x >= _info.x)
            return new DirectedPoint(_info.x + d.width, _info.y + d.height
                / 2, SwingConstants.EAST);
        else
            return new DirectedPoint(_info.x, _info.y + d.height / 2, SwingConstants.WEST);
    }
}
