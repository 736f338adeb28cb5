/*
 * Paints one kind of graph actor: gives its size, draws it at the actor's position and places edge
 * endpoints on it.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.Edge;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.DirectedPoint;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * Can paint a particular graph item.
 */
public interface Renderer {
    public Dimension getSize();

    public void draw(Graphics g, JComponent parent);

    public DirectedPoint getAnchor(Edge e, ActorInfo other);
}
