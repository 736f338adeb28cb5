/*
 * Gives each node of a Graph an integer grid cell by listening to a breadth-first walk. nodeSeen
 * places a node at the cell nodeVisited last recorded, turning the rotation one step clockwise per
 * placement; if that cell is taken, candidate cells spread outward in the rotation's direction
 * until a free one turns up. Because the current cell follows the visited node, nodes seen from it
 * cluster around its cell. Once the walk ends the layout is closed and any further visitor call
 * throws IllegalStateException; release empties both collections.
 */
package com.belridex.ide.visual;

import com.belridex.graph.BreadthFirstWalk;
import com.belridex.graph.Edge;
import com.belridex.graph.Graph;
import com.belridex.graph.GraphVisitor;

import java.awt.Point;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingConstants;

import serp.util.OrderedSet;

/**
 * Lays out a graph using a basic grid algorithm.
 */
public class GridGraphLayout
	implements GraphVisitor
{
	/**
	 * rotate() cycles EAST, SOUTH, WEST, NORTH from here, so the first node placed gets EAST.
	 */
	private int _rotation = SwingConstants.NORTH;

	/**
	 * Node to its NodePoint; that point is the cell getNodeLocation returns.
	 */
	private Map _nodeMap;
	/**
	 * Every placed NodePoint, used to test occupancy and to fill aggregate.
	 */
	private Set _placed;

	/**
	 * Cell of the node last visited, where the next seen node is tried first.
	 */
	private int _x;
	private int _y;
	/**
	 * Bounds of placed cells; they start at 0 because the origin cell is always the first tried.
	 */
	private int _maxx;
	private int _maxy;
	private int _minx;
	private int _miny;
	private boolean _closed = false;

	public static GridGraphLayout layout(Graph g)
	{
		GridGraphLayout layout = new GridGraphLayout();
		layout.doLayout(g);
		return layout;
	}

	/**
	 * All state is reset here; layout() is the only caller and always uses a fresh instance.
	 */
	private void doLayout(Graph g)
	{
		_x = 0;
		_y = 0;
		_minx = 0;
		_miny = 0;
		_maxx = 0;
		_maxy = 0;
		_nodeMap = new HashMap();
		_placed = new HashSet();

		BreadthFirstWalk walk = new BreadthFirstWalk(g);
		walk.addGraphVisitor(this);
		walk.walk();

		// After this, any late visitor callback fails instead of altering the finished layout.
		_closed = true;
	}

	public void release()
	{
		_nodeMap.clear();
		_placed.clear();
	}

	public Point getNodeLocation(Object o)
	{
		return (Point) _nodeMap.get(o);
	}

	public Map getNodeMap()
	{
		return _nodeMap;
	}

	/**
	 * @return The full grid layout, of null values and nodes.
	 */
	public Object[][] aggregate()
	{
		// Indexes are shifted by the minima; for example min x -2 and max x 1 give width 4, with
		// cell -2 at index 0.
		Object[][] map = new Object[_maxx - _minx + 1][_maxy - _miny + 1];
		for (Iterator i = _placed.iterator(); i.hasNext();)
		{
			NodePoint point = (NodePoint) i.next();
			map[point.x - _minx][point.y - _miny] = point.node;
		}
		return map;
	}

	/**
	 * @return The maximum positioned grid points, ie. the maximum width and
	 *         height of the grid.
	 */
	public Point getMax()
	{
		return new Point(_maxx, _maxy);
	}

	/**
	 * @return The minimum positioned grid points, ie. the minimum width and
	 *         height of the grid.
	 */
	public Point getMin()
	{
		return new Point(_minx, _miny);
	}

	private void check(int x, int y)
	{
		if (x > _maxx)
			_maxx = x;
		if (x < _minx)
			_minx = x;
		if (y > _maxy)
			_maxy = y;
		if (y < _miny)
			_miny = y;
	}

	private int rotate()
	{
		// Any other value leaves _rotation unchanged, but only the four sides are ever stored.
		switch (_rotation)
		{
		case SwingConstants.NORTH:
			_rotation = SwingConstants.EAST;
			break;
		case SwingConstants.EAST:
			_rotation = SwingConstants.SOUTH;
			break;
		case SwingConstants.SOUTH:
			_rotation = SwingConstants.WEST;
			break;
		case SwingConstants.WEST:
			_rotation = SwingConstants.NORTH;
			break;
		}
		return _rotation;
	}

	private void place(Object node)
	{
		// we increase in a spiral towards the current rotation
		int rotate = rotate();

		// The rotation becomes the point's direction, which steers the search if the cell is
		// occupied.
		NodePoint point = new NodePoint(_x, _y, rotate, node);

		if (_placed.contains(point))
		{
			// spot taken: search neighboring cells for a free one
			Set candidates = new OrderedSet();
			boolean found = false;
			candidates.add(point);
			Point newPoint = null;
			// Each round replaces the candidates with their next ring of neighbours and tests them
			// in iteration order until one is free.
			while (!found)
			{
				candidates = findCandidates(candidates);
				for (Iterator i = candidates.iterator();
					 !found && i.hasNext();)
				{
					newPoint = (Point) i.next();
					found = !_placed.contains(newPoint);
				}
			}

			// Only coordinates are copied; the point keeps the rotation as its direction.
			point.x = newPoint.x;
			point.y = newPoint.y;

			// Only a moved point needs check: an unmoved one sits on the origin or on an already
			// placed node's cell, both inside the bounds.
			check(point.x, point.y);
		}

		_placed.add(point);
		_nodeMap.put(node, point);
	}

	private Set findCandidates(Set set)
	{
		// expand each point of the passed set by its direction

		Set ret = new OrderedSet();
		for (Iterator i = set.iterator(); i.hasNext();)
		{
			DirectedPoint point = (DirectedPoint) i.next();
			// Each point adds its straight-on neighbour first, then two side cells; for example an
			// EAST point at (2, 0) yields (3, 0) EAST, (2, 1) SOUTH and (2, -1) NORTH.
			switch (point.direction)
			{
			case SwingConstants.NORTH:
				ret.add(new DirectedPoint(point.x, point.y - 1, SwingConstants.NORTH));
				ret.add(new DirectedPoint(point.x + 1, point.y, SwingConstants.EAST));
				ret.add(new DirectedPoint(point.x - 1, point.y, SwingConstants.WEST));
				break;
			case SwingConstants.EAST:
				ret.add(new DirectedPoint(point.x + 1, point.y, SwingConstants.EAST));
				ret.add(new DirectedPoint(point.x, point.y + 1, SwingConstants.SOUTH));
				ret.add(new DirectedPoint(point.x, point.y - 1, SwingConstants.NORTH));
				break;
			case SwingConstants.SOUTH:
				ret.add(new DirectedPoint(point.x, point.y + 1, SwingConstants.SOUTH));
				ret.add(new DirectedPoint(point.x + 1, point.y, SwingConstants.EAST));
				ret.add(new DirectedPoint(point.x - 1, point.y, SwingConstants.WEST));
				break;
			case SwingConstants.WEST:
				ret.add(new DirectedPoint(point.x - 1, point.y, SwingConstants.WEST));
				ret.add(new DirectedPoint(point.x, point.y + 1, SwingConstants.SOUTH));
				ret.add(new DirectedPoint(point.x, point.y - 1, SwingConstants.NORTH));
				break;
			}
		}
		return ret;
	}

	public void nodeSeen(Object node)
	{
		checkClosed();
		place(node);
	}

	public void nodeVisited(Object node)
	{
		checkClosed();
		// The node must already have been placed by nodeSeen, otherwise p is null here.
		NodePoint p = (NodePoint) _nodeMap.get(node);
		_x = p.x;
		_y = p.y;
	}

	public void edgeVisited(Edge edge)
	{
		// Edges do not affect placement; the call only enforces the closed state.
		checkClosed();
	}

	private void checkClosed()
	{
		if (_closed) throw new IllegalStateException();
	}

	/**
	 * A grid cell carrying its node, so aggregate can put nodes back into the array.
	 */
	private static class NodePoint
		extends DirectedPoint
	{
		Object node;

		NodePoint(int x, int y, int direction, Object node)
		{
			super(x, y, direction);
			this.node = node;
		}
	}
}
