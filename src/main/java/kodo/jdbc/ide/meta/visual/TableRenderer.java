/*
 * Renders a table actor as a rounded green box with a bold name header and one line per column
 * showing its name and JDBC type. The header and column labels are built lazily on the first
 * getSize, draw or getAnchor call. Sizing, painting and anchoring all walk the same labels in the
 * same top-down order. This lets an anchor sit at the vertical middle of the column that an edge
 * refers to.
 */
package kodo.jdbc.ide.meta.visual;

import com.belridex.graph.Edge;
import com.belridex.ide.visual.ActorInfo;
import com.belridex.ide.visual.AnchorPoint;
import com.belridex.ide.visual.DirectedPoint;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

import kodo.jdbc.ide.Icons;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * <p>Renders tables.</p>
 */
public class TableRenderer implements Renderer {
    private static final Localizer _loc = Localizer.forPackage
        (TableRenderer.tableRendererClass == null
        ? (TableRenderer.tableRendererClass = 
        classForName("kodo.jdbc.ide.meta.visual.TableRenderer"))
        : TableRenderer.tableRendererClass);

    /**
     * The icon is shared by all instances and loaded on first use.
     */
    private static Icon _icon;

    private ActorInfo _info;
    private Table _table;
    private JComponent[] _tableComponent;
    private JComponent[] _colComponents;

    public TableRenderer(ActorInfo info) {
        _info = info;
        _table = (Table) info.getActor();
    }

    private void checkInit() {
        if (_tableComponent == null) init(); // lazy init
    }

    private static Icon getClassIcon() {
        if (_icon == null)
            _icon = Icons.getSchema().getIcon("table.gif");
        return _icon;
    }

    private void init() {
        _tableComponent = new JComponent[]{
            Utilities.label(_table.getName(), getClassIcon(), true)
        };

        Column[] cols = _table.getColumns();
        _colComponents = new JComponent[cols.length];
        // _colComponents is indexed in parallel with _table.getColumns(), and getAnchor relies on
        // this order.
        for (int i = 0; i < cols.length; i++)
            _colComponents[i] = Utilities.label(cols[i].getName() + " " +
                _loc.get("table-type",
                Schemas.getJDBCName(cols[i].getType())));
    }

    public Dimension getSize() {
        // based on size of component
        checkInit();
        // Heights add up and width is the widest label. A 16×80 header and two 14-high columns of
        // widths 60 and 100 give 100×44, which padding makes 106×50.
        int sumy = 0, maxx = 0;
        Dimension size;
        for (int i = 0; i < _tableComponent.length; i++) {
            size = _tableComponent[i].getPreferredSize();
            sumy += size.height;
            if (size.width > maxx)
                maxx = size.width;
        }
        for (int i = 0; i < _colComponents.length; i++) {
            size = _colComponents[i].getPreferredSize();
            sumy += size.height;
            if (size.width > maxx)
                maxx = size.width;
        }
        return Utilities.getPaddedSize(maxx, sumy);
    }

    public void draw(Graphics g, JComponent parent) {
        checkInit();
        Dimension d = getSize();
        g.setColor(Color.green.darker());
        // The outline is drawn before the fill, and the final drawRect puts a square border back
        // on top.
        Utilities.drawRoundRect(g, _info.x, _info.y, d.width, d.height, 10);
        g.setColor(new Color(150, 255, 160));
        Utilities.fillRoundRect(g, _info.x, _info.y, d.width, d.height, 10);
        // Labels start one PADY below the top, and each drawOffset returns its height so the next
        // label sits right under it.
        int sumy = Utilities.PADY;

        for (int i = 0; i < _tableComponent.length; i++)
            sumy += Utilities.drawOffset(sumy, _info, _tableComponent[i], g,
                parent, true);
        for (int i = 0; i < _colComponents.length; i++) {
            sumy += Utilities.drawOffset(sumy, _info, _colComponents[i], g,
                parent, true);
        }
        g.setColor(Color.green.darker());
        g.drawRect(_info.x, _info.y, d.width, d.height);
    }

    public DirectedPoint getAnchor(Edge e, ActorInfo other) {
        // find the column
        checkInit();

        // Only edges with a non-null second target are anchored to a column, and all others attach
        // at the top centre facing north.
        if (e instanceof DoubleEdge &&
            ((DoubleEdge) e).getSecondTo() != null) {
            // This repeats the vertical layout used by draw, so the anchor lines up with the
            // painted column label.
            int sumy = Utilities.PADY;
            for (int i = 0; i < _tableComponent.length; i++)
                sumy += _tableComponent[i].getPreferredSize().height;

            Column[] cols = _table.getColumns();
            for (int i = 0; i < _colComponents.length; i++) {
                // Earlier columns get larger offsets: with four columns, index 1 has offset 3 and
                // passes 3*3+5 = 14.
                int offset = _colComponents.length - i;
                if (cols[i].equals(((DoubleEdge) e).getSecondTo())) {
                    sumy += _colComponents[i].getPreferredSize().height / 2;
                    // The anchor goes on the east side when the other actor starts at or right of
                    // this one, and on the west side otherwise.
                    if (other.x >= _info.x)
                        return new AnchorPoint(_info.x + getSize().width,
                            _info.y + sumy, SwingConstants.EAST,
                            offset * 3 + 5);
                    return new AnchorPoint(_info.x, _info.y + sumy,
                        SwingConstants.WEST, offset * 3 + 5);
                }
                sumy += _colComponents[i].getPreferredSize().height;
            }
        }
        // This is also reached when no column matches the edge's second target.
        return new DirectedPoint(_info.x + getSize().width / 2, _info.y,
            SwingConstants.NORTH);
    }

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

    static Class tableRendererClass;
}
