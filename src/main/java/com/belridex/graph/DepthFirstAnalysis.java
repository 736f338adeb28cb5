/*
 * Runs one depth-first search over every node of a graph at construction, and all query methods
 * read its results. Each node gets a discovery and finish time from a shared counter. Each
 * outgoing edge is typed: 1 for tree, 2 for back and 3 for forward or cross. Nodes are listed in
 * reverse finish order.
 */
package com.belridex.graph;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Depth-first algorithm implementation for use on graphs.
 *
 */
public class DepthFirstAnalysis
{
    private final Graph _graph;
    /**
     * Filled from the last slot backwards as nodes finish, so the first entry finished last.
     */
    private final Object[] _visited; // visited in reverse order
    private int _idx;
    private final Map _nodeInfo = new HashMap(); 

	public DepthFirstAnalysis (final Graph graph)
	{
		_graph = graph;

		// create node info for all nodes
		final Collection nodes = graph.getNodes ();
		for (Iterator itr = nodes.iterator(); itr.hasNext();)
			_nodeInfo.put (itr.next(), new NodeInfo());

		// sort the nodes
		_visited = new Object[nodes.size()];
		// `_idx` is the next free slot; each `visit` decrements it once, and every node is visited
		// exactly once.
		_idx = _visited.length - 1;
		int time = 0;
		for (Iterator itr = nodes.iterator(); itr.hasNext();)
		{
			final Object node = itr.next();
			final NodeInfo info = (NodeInfo) _nodeInfo.get(node);
			// Only still-white nodes start a new search tree; those reached earlier are already
			// black.
			if (info.color == NodeInfo.COLOR_WHITE)
				time = visit (graph, node, info, time);
		}
	}

	private int visit (final Graph graph, final Object node, final NodeInfo info,
		int time)
	{
		// first handle our node
		info.color = NodeInfo.COLOR_GRAY;
		// Example for A→B: A is discovered at 0, B at 1, B finishes at 2 and A at 3, giving the
		// sorted list [A, B].
		info.discovered = time++;

		// classify each outgoing edge, visiting undiscovered nodes
		final Collection edges = graph.getEdgesFrom(node);
		for (Iterator itr = edges.iterator(); itr.hasNext();)
		{
			final Edge edge = (Edge) itr.next();
			// `getOther` gives the edge's end that is not `node`.
			final Object other = edge.getOther(node);
			final NodeInfo otherInfo = (NodeInfo) _nodeInfo.get(other);

			if (otherInfo.color == NodeInfo.COLOR_WHITE)
			{
				// tree edge
				time = visit (graph, other, otherInfo, time);
				// A tree edge is typed only after the recursive visit returns.
				edge.setType(1);
			}
			else if (otherInfo.color == NodeInfo.COLOR_GRAY)
			{
				// back edge
				edge.setType(2);
			}
			else
			{
				// forward (or cross) edge
				edge.setType(3);
			}
		}

		// A node stays gray while its descendants are visited, so meeting a gray node marks a back
		// edge.
		info.color = NodeInfo.COLOR_BLACK;
		info.finished = time++;
		_visited[_idx--] = node;
		return time;
	}

	public Collection getSortedNodes ()
	{
		// The list is a fixed-size view over `_visited`.
		return Arrays.asList (_visited);
	}

	public int getDiscoveryTime (final Object obj)
	{
		final NodeInfo info = (NodeInfo) _nodeInfo.get(obj);
		// Returns -1 for a node that was not in the graph when the analysis was built.
		if (info == null)
			return -1;
		return info.discovered;
	}

	public int getFinishedTime (final Object obj)
	{
		final NodeInfo info = (NodeInfo) _nodeInfo.get(obj);
		if (info == null)
			return -1;
		return info.finished;
	}

	public Collection getEdges (final int type)
	{
		Collection ret = null;
		// Rescans the graph's current edges, reading the types written during the search.
		for (Iterator nodeItr = _graph.getNodes().iterator(); nodeItr.hasNext();)
		{
			final Object node = nodeItr.next();
			for (Iterator itr = _graph.getEdgesFrom(node).iterator(); itr.hasNext();)
			{
				final Edge edge = (Edge) itr.next();
				if (edge.getType() == type)
				{
					if (ret == null)
						ret = new ArrayList();
					ret.add (edge);
				}
			}
		}
		// Returns the shared immutable empty list when no edge has the type.
		if (ret == null)
			return Collections.EMPTY_LIST;
		return ret;
	}
}
