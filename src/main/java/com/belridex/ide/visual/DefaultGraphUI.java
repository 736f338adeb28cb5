/*
 * Draws each node as an etched-border label showing the actor's toString text, and each edge as a
 * line between two side anchors whose colour encodes the pair of anchor directions. One JLabel is
 * reused for every call, and its text is reset before each measure or paint, so the size from
 * getUnscaledSize matches the painted box. Anchors depend on the actor's Integer value rather than
 * on layout, so drawEdge needs Integer actors.
 */
package com.belridex.ide.visual;

import com.belridex.graph.Edge;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A simple GraphUI implementation, intended to be stateless
 * (all values set from parameters).
 */
public class DefaultGraphUI
	implements GraphUI
{
	/**
	 * Shared renderer whose text each call overwrites, so its preferred size is only valid right
	 * after setText.
	 */
	private final JLabel label;

	public DefaultGraphUI()
	{
		label = new JLabel();
		label.setBorder(BorderFactory.createEtchedBorder());
	}

	public Dimension getUnscaledSize(ActorInfo actorInfo)
	{
		label.setText(actorInfo.getActor().toString());
		return label.getPreferredSize();
	}

	public void drawActor(ActorInfo actorInfo, JComponent target, 
                              Graphics g, AnchorSet anchors)
	{
		label.setText(actorInfo.getActor().toString());
		// Paints the label into a rectangle at the actor's top-left corner with its preferred
		// size; the Graphics transform set by the caller supplies the scale and offset.
		SwingUtilities.paintComponent(g, label, target,
            new Rectangle(actorInfo, label.getPreferredSize()));				
	}

	public void drawEdge(Edge edge, ActorInfo from, ActorInfo to, Graphics g,
        AnchorSet anchors)
	{
		// Stays red if either direction is not one of the four sides.
		Color color = Color.red;

		DirectedPoint fromAnchor = getAnchor(from);
		DirectedPoint toAnchor = getAnchor(to);

		// Each of the 16 from/to direction pairs gets its own colour; for example EAST to WEST is
		// blue and SOUTH to EAST is black.
		switch (fromAnchor.direction)
		{
		case SwingConstants.NORTH :
			switch (toAnchor.direction)
			{
				case SwingConstants.NORTH : color = Color.yellow; break;
				case SwingConstants.EAST : color = Color.magenta; break;
				case SwingConstants.SOUTH : color = Color.red; break;
				case SwingConstants.WEST : color = Color.pink; break;
			}
			break;
		case SwingConstants.EAST :
			switch (toAnchor.direction)
			{
				case SwingConstants.NORTH : color = Color.orange; break;
				case SwingConstants.EAST : color = Color.green; break;
				case SwingConstants.SOUTH : color = Color.cyan; break;
				case SwingConstants.WEST : color = Color.blue; break;
			}
			break;
		case SwingConstants.SOUTH :
			switch (toAnchor.direction)
			{
				case SwingConstants.NORTH : color = Color.orange.darker().darker(); break;
				case SwingConstants.EAST : color = Color.black; break;
				case SwingConstants.SOUTH : color = Color.cyan.darker().darker(); break;
				case SwingConstants.WEST : color = Color.gray; break;
			}
			break;
		case SwingConstants.WEST :
			switch (toAnchor.direction)
			{
				case SwingConstants.NORTH : color = Color.orange.brighter().brighter(); break;
				case SwingConstants.EAST : color = Color.green.darker().darker(); break;
				case SwingConstants.SOUTH : color = Color.cyan.brighter().brighter(); break;
				case SwingConstants.WEST : color = Color.blue.darker().darker(); break;
			}
			break;
		}

		g.setColor(color);
		// Both anchors are DirectedPoints, so the line helper receives each end's side as well as
		// its position.
		LineHelper.draw(g, fromAnchor, toAnchor);
	}

	/**
	 * The anchor points don't change here, so the node decides on its own
	 * spots based on its position id.
	 */
	private DirectedPoint getAnchor(ActorInfo actorInfo)
	{
		// Requires Integer actors. For non-negative ids, id mod 4 of 0, 1, 2, 3 gives WEST (7),
		// SOUTH (5), EAST (3), NORTH (1). For example, id 6: 6 % 4 = 2, 1 + 2 * 2 = 5, 8 - 5 = 3, EAST.
		int anc = 8 - ((1 + (((Integer) actorInfo.getActor()).intValue()
            % 4) * 2));
		// Measured by re-rendering the label text, so each anchor sits exactly on the label's
		// border.
		Dimension size = getUnscaledSize(actorInfo);
		// Sides are NORTH top centre, EAST right middle, SOUTH bottom centre and WEST left middle,
		// measured from the unscaled size.
		switch (anc)
		{
		case SwingConstants.NORTH :
			return new DirectedPoint(actorInfo.x + (size.width / 2),
                actorInfo.y, SwingConstants.NORTH);
		case SwingConstants.EAST :
			return new DirectedPoint((actorInfo.x + size.width),
                actorInfo.y + (size.height / 2), SwingConstants.EAST);
		case SwingConstants.SOUTH :
			return new DirectedPoint(actorInfo.x + (size.width / 2),
                actorInfo.y + size.height, SwingConstants.SOUTH);
		case SwingConstants.WEST :
			return new DirectedPoint(actorInfo.x,
                actorInfo.y + (size.height / 2), SwingConstants.WEST);
		}
		// Reached only when anc is none of the four sides.
		return null;
	}
}
