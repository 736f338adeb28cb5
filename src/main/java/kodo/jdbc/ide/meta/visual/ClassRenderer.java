/*
 * Draws a class node as a box with three stacked sections, with a divider line between each. The
 * first holds the class name with an icon. The second holds the mapping type and is empty when
 * there is no mapping. The third has one row per field with its name and type. The labels are
 * built lazily on the first call to getSize, draw or getAnchor, and all three walk the sections in
 * the same order, so their vertical offsets must stay in step. getAnchor uses those offsets to
 * attach an edge that names a field to that field's row.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.Edge;
import com.belridex.ide.ui.JLine;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.AnchorPoint;
import com.belridex.ide.visual.DirectedPoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.lang.reflect.Field;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

import kodo.jdbc.ide.meta.MetaDataIde;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Renderer for class declarations.
 *
 */
public class ClassRenderer implements Renderer {
    private final static Localizer _loc = Localizer.forPackage(ClassRenderer.
        class);
    /**
     * Shared by every renderer and loaded on first use by getClassIcon.
     */
    private static Icon _icon;
    private ActorInfo _info;
    private ClassNode _node;
    /**
     * Null until init runs; checkInit treats it as the sign that all component arrays and the
     * spacer have been created.
     */
    private JComponent[] _classComponent;
    private JComponent[] _mappingComponent;
    private JComponent[] _fieldComponents;
    /**
     * One divider instance is drawn twice: once between the name and mapping sections, and once
     * between the mapping and field sections.
     */
    private JLine _spacer;

    public ClassRenderer(ActorInfo info) {
        _info = info;
        _node = (ClassNode) info.getActor();
    }

    private void checkInit() {
        if (_classComponent == null) {
            init();
        }
    }

    private static Icon getClassIcon() {
        if (_icon == null) {
            _icon = IconManager.getIcon(MetaDataIde.class, "mapping.gif");
        }

        return _icon;
    }

    private void init() {
        _spacer = new JLine();
        _spacer.setThickness(1);
        _spacer.setColor(IdeUtils.getColor(_loc, "classrenderer-divider"));

        _classComponent = new JComponent[]{
            Utilities.label(_node.getReference().getName(), getClassIcon(), true)
        };

        // With no mapping this section is an empty array and adds no height, but both dividers are
        // still measured and drawn.
        if (_node.getMapping() == null)
            _mappingComponent = new JComponent[0];
        else
            _mappingComponent = new JComponent[]{
                Utilities.label(_loc.get("classrenderer-class",
                _node.getMapping().getMappingType()))
            };

        Field[] fields = _node.getFields();
        _fieldComponents = new JComponent[fields.length];
        // Rows follow the name order from getFields, which getAnchor relies on to pair each label
        // with its field by index.
        for (int i = 0; i < fields.length; i++)
            _fieldComponents[i] = Utilities.label(fields[i].getName() + ' ' +
                _loc.get("classrenderer-fieldtype", getType(fields[i])));
    }

    public Dimension getSize() {
        checkInit();

        int maxx = 0;
        int sumy = 0;

        Dimension size;
        for (int i = 0; i < _classComponent.length; i++) {
            size = _classComponent[i].getPreferredSize();
            sumy += size.height;
            if (size.width > maxx)
                maxx = size.width;
        }

        // The divider height is counted twice because draw paints it after the name section and
        // again after the mapping section.
        sumy += _spacer.getHeight();

        for (int i = 0; i < _mappingComponent.length; i++) {
            size = _mappingComponent[i].getPreferredSize();
            sumy += size.height;
            if (size.width > maxx)
                maxx = size.width;
        }

        sumy += _spacer.getHeight();

        for (int i = 0; i < _fieldComponents.length; i++) {
            size = _fieldComponents[i].getPreferredSize();
            sumy += size.height;
            if (size.width > maxx)
                maxx = size.width;
        }

        return Utilities.getPaddedSize(maxx, sumy);
    }

    public void draw(Graphics g, JComponent parent) {
        checkInit();

        Dimension d = getSize();

        g.setColor(Color.blue.darker());
        Utilities.drawRoundRect(g, _info.x, _info.y, d.width, d.height, 5);
        g.setColor(new Color(150, 150, 255));
        Utilities.fillRoundRect(g, _info.x, _info.y, d.width, d.height, 5);

        // The divider is stretched to the box width before it is painted, so it spans the whole
        // box.
        _spacer.setWidth(d.width);

        // Painting starts 3 pixels below the top, and getAnchor starts its offset at the same
        // value so anchors line up with the painted rows.
        int sumy = 3;
        for (int i = 0; i < _classComponent.length; i++)
            sumy += Utilities.drawOffset(sumy, _info, _classComponent[i], g,
                parent, true);

        sumy += Utilities.drawOffset(sumy, _info, _spacer, g, parent, false);

        for (int i = 0; i < _mappingComponent.length; i++)
            sumy += Utilities.drawOffset(sumy, _info, _mappingComponent[i], g,
                parent, true);

        sumy += Utilities.drawOffset(sumy, _info, _spacer, g, parent, false);

        for (int i = 0; i < _fieldComponents.length; i++)
            sumy += Utilities.drawOffset(sumy, _info, _fieldComponents[i], g,
                parent, true);
    }

    public DirectedPoint getAnchor(Edge e, ActorInfo other) {
        checkInit();

        // Only a DoubleEdge whose second source is set gets a per-field anchor; every other edge
        // falls through to the top-centre point.
        if (e instanceof DoubleEdge && ((DoubleEdge) e).getSecondFrom() != null) {
            int sumy = 3;
            for (int i = 0; i < _classComponent.length; i++)
                sumy += _classComponent[i].getPreferredSize().height;
            for (int i = 0; i < _mappingComponent.length; i++)
                sumy += _mappingComponent[i].getPreferredSize().height;
            // Both dividers are added here in one step, matching the two painted between the three
            // sections.
            sumy += _spacer.getHeight() * 2;

            Field[] fields = _node.getFields();
            for (int i = 0; i < _fieldComponents.length; i++) {
                // secondFrom must equal a field name exactly; if nothing matches, the loop ends
                // and the default anchor is used.
                if (fields[i].getName().equals(((DoubleEdge) e).
                    getSecondFrom())) {
                    // Adding half the row height puts the anchor at the vertical middle of the
                    // matching field's row.
                    sumy += _fieldComponents[i].getPreferredSize().height / 2;

                    // The anchor is on the right edge facing EAST when the other actor is at or
                    // right of this box, otherwise on the left edge facing WEST. The last argument
                    // i * 3 + 5 varies per field row.
                    if (other.x >= _info.x)
                        return new AnchorPoint(_info.x + getSize().width,
                            _info.y + sumy, SwingConstants.EAST, i * 3 + 5);
                    else
                        return new AnchorPoint(_info.x, _info.y + sumy,
                            SwingConstants.WEST, i * 3 + 5);
                } else
                    sumy += _fieldComponents[i].getPreferredSize().height;
            }
        }

        // Default anchor: the middle of the top edge, facing NORTH.
        return new DirectedPoint(_info.x + getSize().width / 2, _info.y, SwingConstants.NORTH);
    }

    /**
     * Formats a field's type for its row label; array types are rebuilt from their JVM descriptor
     * name, and other types go through Strings.getClassName.
     */
    private static String getType(Field field) {
        if (field.getType().isArray()) {
            String name = field.getType().getName();
            StringBuffer buf = new StringBuffer();

            // The index of the last '[' is one less than the number of dimensions, and the
            // character after it is the element type code. For example, "[[I" gives 1 and code
            // 'I', so "int" is followed by two "[]" pairs to give "int[][]".
            int length = name.lastIndexOf('[');
            switch (name.charAt(length + 1)) {
                case 'Z':
                    buf.append("boolean");
                    break;
                case 'B':
                    buf.append("byte");
                    break;
                case 'C':
                    buf.append("char");
                    break;
                case 'D':
                    buf.append("double");
                    break;
                case 'F':
                    buf.append("float");
                    break;
                case 'I':
                    buf.append("int");
                    break;
                case 'J':
                    buf.append("long");
                    break;
                case 'S':
                    buf.append("short");
                    break;
                // For example, "[Ljava.lang.String;" has index 0 and becomes "java.lang.String[]".
                case 'L':
                    // strip the leading 'L' and the trailing ';'
                    buf.append(name.substring(length + 2, name.length() - 1));
                    break;
                // An unrecognized code appends nothing, leaving only the bracket pairs.
                default:
                    break;
            }

            for (int i = 0; i < length + 1; i++)
                buf.append("[]");

            return buf.toString();
        } else
            return Strings.getClassName(field.getType());
    }
}
