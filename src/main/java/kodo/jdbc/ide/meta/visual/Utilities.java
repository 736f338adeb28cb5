/*
 * Holds shared drawing helpers for the renderers. They give rounded rectangles with a
 * plain-rectangle fallback, paint a component at a vertical offset inside an actor, add padding to
 * sizes and build black small-font labels.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.ide.util.FontFactory;
import com.belridex.ide.visual.ActorInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Drawing helper methods.
 */
class Utilities {

    /**
     * Passed as the boolean argument of ConstantEdge wherever the graph code names a directed
     * edge.
     */
    public static boolean DIRECTED = false;

    /**
     * Read by both rectangle helpers, and cleared once by the static block below.
     */
    private static boolean useRounded = true;

    static {
        // Rounded rectangles are turned off on an Apple JRE 1.3.x
        if (System.getProperty("mrj.version") != null && 
            System.getProperty("java.version").startsWith("1.3."))
            useRounded = false;
    }

    static void fillRoundRect(Graphics g, int x, int y, int width,
        int height, int round) {
        if (useRounded)
            g.fillRoundRect(x, y, width, height, round, round);
        else
            g.fillRect(x, y, width, height);
    }

    static void drawRoundRect(Graphics g, int x, int y, int width,
        int height, int round) {
        if (useRounded)
            g.drawRoundRect(x, y, width, height, round, round);
        else
            g.drawRect(x, y, width, height);
    }

    /**
     * The offset is relative to the actor's top, and pad shifts only the x position by PADX. The
     * return value is the component's preferred height, so callers can stack components by adding
     * it up.
     */
    static int drawOffset(int offset, ActorInfo info, JComponent c,
        Graphics g, JComponent parent, boolean pad) {
        Dimension d = c.getPreferredSize();

        if (pad)
            SwingUtilities.paintComponent(g, c, parent, info.x + PADX,
                info.y + offset, d.width, d.height);
        else
            SwingUtilities.paintComponent(g, c, parent, info.x,
                info.y + offset, d.width, d.height);

        return d.height;
    }

    /**
     * Padding is added on both sides, so 100×44 becomes 106×50.
     */
    static Dimension getPaddedSize(int x, int y) {
        return new Dimension(x + 2 * PADX, y + 2 * PADY);
    }

    static JLabel label(String text) {
        return label(text, false);
    }

    static JLabel label(String text, Icon icon) {
        return label(text, icon, false);
    }

    static JLabel label(String text, boolean bold) {
        return label(text, null, bold);
    }

    /**
     * All label overloads end here: an icon is set only when given, and the bold flag picks the
     * small bold or plain font.
     */
    static JLabel label(String text, Icon icon, boolean bold) {
        JLabel label = new JLabel(text);
        if (icon != null)
            label.setIcon(icon);
        label.setForeground(Color.black);
        if (bold) {
            label.setFont(FontFactory.boldSmall());
        } else {
            label.setFont(FontFactory.plainSmall());
        }
        return label;
    }

    public static final int PADX = 3;
    public static final int PADY = 3;
}
