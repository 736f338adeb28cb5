package com.belridex.graph;

/**
 * Receives the steps of a walk over a {@link Graph}.
 */
public interface GraphVisitor
{
    /**
     * A node has been reached and queued for a visit.
     */
    void nodeSeen (Object node);

    /**
     * A node is being visited; it has been seen before.
     */
    void nodeVisited (Object node);

    /**
     * An edge leaving the visited node is being followed.
     */
    void edgeVisited (Edge edge);
}
