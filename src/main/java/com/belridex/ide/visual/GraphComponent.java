/*
 * Shows a Graph as draggable node boxes on a grid that can be zoomed and scrolled. init takes each
 * node's grid cell from GridGraphLayout, makes every cell as large as the largest node plus a
 * 30-pixel margin, and keeps one ActorInfo per node both in a paint-order list and in a node-keyed
 * map. Painting applies the translation and scale, then passes edges first and actors second to
 * the GraphUI, so boxes cover line ends. The Click and Motion listeners share the selection
 * fields: a press picks the topmost box under the pointer and a drag moves it by the pointer delta
 * divided by scale.
 */
package com.belridex.ide.visual;

import com.belridex.graph.Edge;
import com.belridex.graph.Graph;
import com.belridex.ide.util.ContextProvider;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;

/**
 * A component to visually display a {@link Graph}.
 * Most of the drawing logic is delegated to the {@link GraphUI} instance.
 */
public class GraphComponent
	extends JPanel
	implements Scrollable
{
	private Graph _graph;
	private GraphUI _ui;

	private ContextProvider _provider;

	/**
	 * Paint order: later entries draw on top and are hit first by a press.
	 */
	private List _objects = new ArrayList();
	/**
	 * Maps each node object to its ActorInfo so edges can find both endpoints.
	 */
	private Map _infoMap = new HashMap();
	/**
	 * Bounds of the boxes' top-left corners, plus the cell width and height in unscaled pixels;
	 * getPreferredSize reads all six.
	 */
	private int minx, miny, maxx, maxy, cellx, celly;
	/**
	 * View translation and zoom; the space key resets them to 0, 0 and 1.
	 */
	double dx = 0, dy = 0, scale = 1;

	/**
	 * selected is the box being dragged, or null; clickX and clickY hold the last pointer
	 * position, and origX and origY the box position as doubles so fractional moves at small
	 * scales add up.
	 */
	private ActorInfo selected = null;
	private double clickX, clickY;
	private double origX, origY;

	public GraphComponent(Graph graph)
	{
		this(graph, new DefaultGraphUI());
	}

	/**
	 * Create a new graph component with the given graph and user interface.
	 */
	public GraphComponent(Graph graph, GraphUI ui)
	{		
		_graph = graph;

		_ui = ui;
	
		addMouseListener(new Click(this));
		addMouseMotionListener(new Motion(this));

		// init needs _graph and _ui set first, because it lays out the graph and measures every
		// node.
		init();
	}

	/**
	 * Set the context provider to use for this component.
	 */
	public void setContextProvider(ContextProvider provider)
	{
		_provider = provider;
	}

	/**
	 * Return the context provider for this component.
	 */
	public ContextProvider getContextProvider()
	{
		return _provider;
	}

	/**
	 * Initialize the component from the graph.
	 */
	private void init()
	{
		// Grid cells may be negative; they are shifted by getMin below so the first column and row
		// start at zero.
		GridGraphLayout layout = GridGraphLayout.layout(_graph);
		Collection nodes = _graph.getNodes();
	
		// lay out the actors according to the grid

		cellx = 1;
		celly = 1;
		minx = Integer.MAX_VALUE;
		miny = Integer.MAX_VALUE;
		maxx = Integer.MIN_VALUE;
		maxy = Integer.MIN_VALUE;

		// This first pass only measures, so every cell ends up as large as the biggest node.
		int i = 0;
		ActorInfo[] infos = new ActorInfo[nodes.size()];
		for (Iterator itr = nodes.iterator(); itr.hasNext(); i++)
		{
			infos[i] = new ActorInfo(itr.next());
			Dimension size = _ui.getUnscaledSize(infos[i]);
			if (size.width > cellx)
				cellx = size.width;	
			if (size.height > celly)
				celly = size.height;
		}
		// Adds 30 pixels of spacing between neighbouring boxes.
		cellx += 30;
		celly += 30;

		for (i = 0; i < infos.length; i++)
		{
			Point rel = layout.getNodeLocation
                (infos[i].getActor());
			// Example: cellx 110, grid x 2 and min x -1 give (2 + 1) * 110 + 55 = 385; the
			// half-cell offset keeps the first column off the edge.
			infos[i].x = (rel.x - layout.getMin().x) * cellx + (cellx / 2);
			infos[i].y = (rel.y - layout.getMin().y) * celly + (celly / 2);
			// Bounds track top-left corners only, so getPreferredSize adds two cells to fit the
			// boxes themselves.
			checkSize(infos[i]);
			_objects.add(infos[i]);
			_infoMap.put(infos[i].getActor(), infos[i]);
		}

		installActions();
	}

	/**
	 * Only widens the bounds; a box dragged back inward never shrinks them.
	 */
	private void checkSize(ActorInfo info)
	{
		if (info.x < minx) minx = info.x;
		if (info.y < miny) miny = info.y;
		if (info.x > maxx) maxx = info.x;
		if (info.y > maxy) maxy = info.y;
	}

	public void paintComponent(Graphics graphics)
	{
		super.paintComponent(graphics);

		Graphics2D g = (Graphics2D) graphics;
		AnchorSet anchors = new AnchorSet(3);
		// Composes onto the existing transform, translating then scaling, so a point p appears at
		// p * scale + dx.
		AffineTransform tx = g.getTransform();
		tx.translate(dx, dy);
		tx.scale(scale, scale);
		g.setTransform(tx);

		Collection edges = _graph.getEdges();
		for (Iterator itr = edges.iterator(); itr.hasNext();)
		{
			Edge edge = (Edge) itr.next();
			// Edges are drawn before actors so boxes cover the line ends.
			_ui.drawEdge
				(edge, (ActorInfo) _infoMap.get(edge.getFrom()),
				(ActorInfo) _infoMap.get(edge.getTo()), g, anchors);
		}

		for (Iterator i = _objects.iterator(); i.hasNext();)
		{
			ActorInfo info = (ActorInfo) i.next();
			_ui.drawActor(info, this, g, anchors);
		}
	}

	private void installActions()
	{
		// The default input map is the WHEN_FOCUSED one, so these keys act only while this panel
		// has focus.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
			"reset");
		getActionMap().put("reset", new AbstractAction()
			{
				public void actionPerformed(ActionEvent ae)
				{
					dx = 0;
					dy = 0;
					scale = 1;
					repaint();
				}
			});

		// Minus zooms out and the unshifted equals key zooms in, each by one 0.1 step.
		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, 0),
			"zoomOut");
		getActionMap().put("zoomOut", new AbstractAction()
			{
				public void actionPerformed(ActionEvent ae)
				{
					scaleViewport(-1);
				}
			});

		getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, 0),
			"zoomIn");
		getActionMap().put("zoomIn", new AbstractAction()
			{
				public void actionPerformed(ActionEvent ae)
				{
					scaleViewport(1);
				}
			});
	}

	private void moveViewport(int x, int y)
	{
		double amt = 10;
		dx += x * amt;
		dy += y * amt;
		doRepaint();
	}

	final void scaleViewport(double n)
	{
		double factor = 0.1;
		// Steps are 0.1 times n; a step that would take scale below 0.1 or above 3 is dropped
		// whole rather than clamped.
		if (scale + (n * factor) < 0.1) return;
		if (scale + (n * factor) > 3) return;
		scale += factor * n;
		doRepaint();
	}


	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	public Dimension getPreferredSize()
	{
		// Example: box x from 55 to 385, cellx 110 and scale 1 give 385 - 55 + 220 = 550 pixels
		// wide.
		return new Dimension((int) (scale * (maxx - minx + (cellx * 2))), 
			(int) (scale * (maxy - miny + (celly * 2))));
	}

	public int getScrollableUnitIncrement(Rectangle visible, int orientation, 
        int direction)
	{
		// An arrow step scrolls a tenth of the visible extent.
		if (SwingConstants.VERTICAL == orientation)
			return visible.height / 10;
		else
			return visible.width / 10;
	}    

	public int getScrollableBlockIncrement(Rectangle visible,
        int orientation, int direction)
	{
		// A block step scrolls two thirds of the visible extent.
		if (SwingConstants.VERTICAL == orientation)
			return visible.height * 2 / 3;
		else
			return visible.width * 2 / 3;
    }


	public boolean getScrollableTracksViewportWidth()
	{
		// Returning false keeps the panel at its preferred size, so the scroll pane shows
		// scrollbars instead of squeezing it.
		return false;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}

	private int translateX(int x)
	{
		// Maps a mouse x into box coordinates by dividing by scale, then subtracting dx; press hit
		// tests use it.
		double tx = x;
		tx /= scale;
		tx -= dx;
		return (int) tx;
	}

	private int translateY(int y)
	{
		double ty = y;
		ty /= scale;
		ty -= dy;
		return (int) ty;
	}

	private void doRepaint()
	{
		// Revalidating the parent lets an enclosing JScrollPane pick up the new preferred size
		// after a zoom or drag; a parent is required.
		getParent().invalidate();
		getParent().validate();
		repaint(10);
	}

    public static void main(String[] args)
        throws Exception
    {
        // Manual test: shows the graph in a 200 by 200 scroll pane inside a dialog and prints on
        // context clicks.
        Graph graph = RandomGraph.random();
        GraphComponent component = new GraphComponent(graph);
        component.setContextProvider(new ContextProvider()
            {
                public void handleContextClick(MouseEvent e, int x, int y)
                {
                    System.out.println("Test");
                }
            });

        JScrollPane scroll = new JScrollPane(component, 
            JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
            JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        scroll.setPreferredSize(new Dimension(200, 200));

        JOptionPane.showConfirmDialog(null, scroll, "Graph Test", 
            JOptionPane.OK_CANCEL_OPTION);
        System.exit(0);
    }
	
	private static class Click
		extends MouseAdapter
	{
		private final GraphComponent component;
		
		private Click(GraphComponent component)
		{
			this.component = component;
		}

		public void mousePressed(MouseEvent me)
		{
			// The popup trigger is checked on both press and release because platforms differ on
			// which event carries it.
			if (me.isPopupTrigger())
			{
				if (component._provider != null)
					component._provider.handleContextClick(me, me.getX(), me.getY());
				return;
			}
	
			ActorInfo info = null;
			boolean found = false;
			// Searches from the end so the topmost painted box wins; the loop stops at the first
			// hit, leaving info on that box.
			for (int i = component._objects.size() - 1; i >= 0 && !found; i--)
			{
				info = (ActorInfo) component._objects.get(i);
				Dimension dim = component._ui.getUnscaledSize(info);
				if (new Rectangle(info, dim).contains
					(component.translateX(me.getX()), component.translateY(me.getY())))
					found = true;
			}
	
			if (found)
			{
				component.selected = info;
		
				// force it to the top
	
				component._objects.remove(component.selected);
				component._objects.add(component.selected);
	
				// Starting box position and pointer position, from which Motion computes drag
				// deltas.
				component.origX = info.x;
				component.origY = info.y;
				component.clickX = me.getX();
				component.clickY = me.getY();
			}
		}
	
		public void mouseClicked(MouseEvent me)
		{
			// A click ends any selection, as does the release below.
			component.selected = null;
		}
	
		public void mouseReleased(MouseEvent me)
		{
			component.selected = null;
			if (me.isPopupTrigger() && component._provider != null)
				component._provider.handleContextClick(me, me.getX(), me.getY());
		}
	}
	
	private static class Motion
		extends MouseMotionAdapter
	{
		private final GraphComponent component;

		private Motion(GraphComponent component)
		{
			this.component = component;
		}

		public void mouseDragged(MouseEvent me)
		{
			if (component.selected == null) return;
	
			// Example: the pointer moves 20 pixels at scale 2, so the box moves 10 unscaled
			// pixels; the click point is then updated so each delta is incremental.
			double mx = me.getX() - component.clickX;
			double my = me.getY() - component.clickY;
			component.origX += mx / component.scale;
			component.origY += my / component.scale;
			component.selected.x = (int) component.origX;
			component.selected.y = (int) component.origY;
			component.clickX = me.getX();
			component.clickY = me.getY();
	
			// Grows the bounds so the preferred size, and so the scrollbars, follow the dragged
			// box.
			component.checkSize(component.selected);
	
			component.doRepaint();
		}
	}
}
