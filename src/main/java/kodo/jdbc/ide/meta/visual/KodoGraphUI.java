/*
 * Implements the graph UI by handing sizing, actor painting and edge anchors to a Renderer kept on
 * each ActorInfo. It colours each edge from a localized resource keyed by the edge's constant.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.Edge;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.AnchorSet;
import com.belridex.ide.visual.DirectedPoint;
import com.belridex.ide.visual.GraphUI;
import com.belridex.ide.visual.LineHelper;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * <p>Renders all the parts of the Kodo Meta Data Graph.</p>
 */
public class KodoGraphUI implements GraphUI {

    /**
     * Caches one Color per edge constant, so each resource lookup happens once per instance.
     */
    private Map _colors = new HashMap();

    public Dimension getUnscaledSize(ActorInfo info) {
        return getRenderer(info).getSize();
    }

    public void drawActor(ActorInfo info, JComponent parent, Graphics g,
        AnchorSet anchors) {
        getRenderer(info).draw(g, parent);
    }

    public void drawEdge(Edge edge, ActorInfo actor1, ActorInfo actor2,
        Graphics g, AnchorSet anchors) {
        // Each end's anchor is computed by the renderer of that end, given the actor at the other
        // end, and then passed through AnchorSet.adjust.
        DirectedPoint p1 = anchors.adjust(getRenderer(actor1)
            .getAnchor(edge, actor2));
        DirectedPoint p2 = anchors.adjust(getRenderer(actor2)
            .getAnchor(edge, actor1));
        g.setColor(getColor(edge));
        LineHelper.draw(g, p1, p2);
    }

    private Color getColor(Edge e) {
        // Edges that are not ConstantEdge use the "edge-default" key, and a "pk" edge reads the
        // key "pk-color".
        String constant = "edge-default";
        if (e instanceof ConstantEdge)
            constant = ((ConstantEdge) e).getConstant();

        Color c = (Color) _colors.get(constant);
        if (c == null) {
            c = IdeUtils.getColor(_loc, constant + "-color");
            _colors.put(constant, c);
        }
        return c;
    }

    private Renderer getRenderer(ActorInfo info) {
        // The renderer is created on first use and stored as the actor's user object, so later
        // calls reuse the same instance and its lazily built labels.
        Renderer r = (Renderer) info.getUserObject();
        if (r == null) {
            Object node = info.getActor();
            if (node instanceof ClassNode) 
                r = new ClassRenderer(info);
            else if (node instanceof Table)
                r = new TableRenderer(info);
            else if (node instanceof FieldMapping)
                r = new FieldRenderer(info);
            else
                throw new IllegalArgumentException("can't render:" +
                    info.getActor().getClass().toString());
            info.setUserObject(r);
        }
        return r;
    }

    /**
     * Resolves the localizer for this class's package, and classForName turns a missing class into
     * a NoClassDefFoundError.
     */
    private static final Localizer _loc = Localizer.forPackage
        (KodoGraphUI.kodoGraphUIClass == null
        ? (KodoGraphUI.kodoGraphUIClass = 
        classForName("kodo.jdbc.ide.meta.visual.KodoGraphUI"))
        : KodoGraphUI.kodoGraphUIClass);

    /**
     * Get a class from a String.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

    static Class kodoGraphUIClass;
}
