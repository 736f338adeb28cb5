package com.belridex.graph;

/**
  * Represents attributes an algorithm associates with a node.
  */
class NodeInfo
{
	/**
	 * Colors track search state: white is unvisited, gray is on the recursion stack, black is
	 * finished.
	 */
	public static final int COLOR_WHITE = 0;
	public static final int COLOR_GRAY = 1;
	public static final int COLOR_BLACK = 2;

	/**
	 * The time (i.e., number of steps taken by the entire search algorithm) that
	 * this node was first encountered.
	 */
	public int discovered = 0;
	
	/**
	 * The time (i.e., number of steps taken by the entire search algorithm) that
	 * this node has finished.
	 */
	public int finished = 0;

	/**
	 * The color of the node where COLOR_WHITE represents unvisited,
	 * COLOR_GRAY represents discovered and COLOR_BLACK represents finished.
	 */
	public int color = COLOR_WHITE;
}
