/*
 * Tests three things: the grid layout and painting of a random graph, the spiral placement of four
 * neighbours around a hub, and depth-first analysis that sorts nodes and sorts edges into numbered
 * types.
 */
package com.belridex.graph;

import com.belridex.ide.visual.GraphComponent;
import com.belridex.ide.visual.GridGraphLayout;
import com.belridex.ide.visual.RandomGraph;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Graph layout, drawing and depth-first analysis.
 */
public class GraphTest
{
    @Test
    public void componentLaysOutAndDrawsRandomGraph ()
    {
        // The layout must give every node its own grid cell, so the set of copied points has one
        // entry per node.
        Graph graph = RandomGraph.random ();
        GridGraphLayout layout = GridGraphLayout.layout (graph);
        Set cells = new HashSet ();
        for (Iterator i = graph.getNodes ().iterator (); i.hasNext ();)
            cells.add (new Point (layout.getNodeLocation (i.next ())));
        assertEquals (graph.getNodes ().size (), cells.size ());

        GraphComponent component = new GraphComponent (graph);
        Dimension size = component.getPreferredSize ();
        component.setSize (size);
        // The component paints into an off-screen image of its preferred size. More than two
        // distinct pixel colours is taken as evidence that content was drawn.
        BufferedImage image = new BufferedImage (size.width, size.height,
            BufferedImage.TYPE_INT_RGB);
        component.paint (image.getGraphics ());
        Set colours = new HashSet ();
        for (int x = 0; x < size.width; x++)
            for (int y = 0; y < size.height; y++)
                colours.add (new Integer (image.getRGB (x, y)));
        assertTrue (colours.size () > 2);
    }

    @Test
    public void layoutSpiralsFourWays ()
    {
        // each neighbour of the hub goes the next way round: S, W, N, E
        Graph graph = new Graph ();
        Integer hub = new Integer (0);
        for (int i = 1; i <= 4; i++)
            graph.addEdge (new Edge (hub, new Integer (i), false));
        GridGraphLayout layout = GridGraphLayout.layout (graph);
        assertEquals (new Point (0, 1), layout.getNodeLocation (new Integer (1)));
        assertEquals (new Point (-1, 0), layout.getNodeLocation (new Integer (2)));
        assertEquals (new Point (0, -1), layout.getNodeLocation (new Integer (3)));
        assertEquals (new Point (1, 0), layout.getNodeLocation (new Integer (4)));
    }

    @Test
    public void depthFirstSortsAndClassifies ()
    {
        Graph graph = new Graph ();
        // Node d is added explicitly, and together the four edges form no cycle, so a topological
        // order exists.
        graph.addNode ("a");
        graph.addNode ("d");
        graph.addEdge (new Edge ("a", "b", true));
        graph.addEdge (new Edge ("b", "c", true));
        graph.addEdge (new Edge ("a", "c", true));
        graph.addEdge (new Edge ("d", "b", true));
        DepthFirstAnalysis dfa = new DepthFirstAnalysis (graph);
        List sorted = (List) dfa.getSortedNodes ();
        for (Iterator i = graph.getEdges ().iterator (); i.hasNext ();)
        {
            Edge e = (Edge) i.next ();
            // Every edge must point forward in the sorted order, which makes that order
            // topological.
            assertTrue (sorted.indexOf (e.getFrom ()) < sorted.indexOf (e.getTo ()));
        }
        // The exact order d, a, b, c is also fixed, so any change in traversal order fails here.
        assertEquals (Arrays.asList (new Object[]{ "d", "a", "b", "c" }), sorted);
        // As the test expects: type 1 holds two edges, type 2 none and type 3 two. Adding c to a
        // closes the cycle a, b, c, and that edge becomes the only type-2 edge.
        assertEquals (2, dfa.getEdges (1).size ());
        assertEquals (0, dfa.getEdges (2).size ());
        assertEquals (2, dfa.getEdges (3).size ());

        Edge back = new Edge ("c", "a", true);
        graph.addEdge (back);
        dfa = new DepthFirstAnalysis (graph);
        assertEquals (Arrays.asList (new Object[]{ back }), dfa.getEdges (2));
    }
}
