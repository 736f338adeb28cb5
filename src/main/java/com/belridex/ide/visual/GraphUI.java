package com.belridex.ide.visual;

import com.belridex.graph.Edge;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;

/**
 * GraphComponent hit-tests with getUnscaledSize at the actor's point and sizes its grid from it,
 * so drawActor should paint within that rectangle.
 */
public interface GraphUI
{
	/**
	 * @return Drawn size of the actor with default scale.
	 */
	Dimension getUnscaledSize(ActorInfo actorInfo);

	/**
	 * Draw the given actor info onto the target with the given
	 * graphics context. The drawn size should take the current scale
	 * into account, but not take the offsets into account.
	 */
	void drawActor(ActorInfo actorInfo, JComponent target, Graphics g,
		AnchorSet anchors);

	/**
	 * Draw the given edge between the from and to actors onto
	 * the target with the given graphics context. The painting should
	 * take the current scaling and offsets into account.
	 */
	void drawEdge(Edge edge, ActorInfo from, ActorInfo to, Graphics g,
		AnchorSet anchors);
}
