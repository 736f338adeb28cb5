package com.belridex.ide.visual;

import com.belridex.graph.Edge;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * A simple GraphUI implementation, intended to be stateless
 * (all values set from parameters).
 */
public class DefaultGraphUI
	implements GraphUI
{
	private final JLabel label;

	public DefaultGraphUI()
	{
		// One label is reused for every actor. Each call overwrites its text before measuring or
		// painting, so calls must not interleave.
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
		// Painting through the caller's Graphics means its translation and scale apply. The
		// label's top-left sits at the actor's point.
		SwingUtilities.paintComponent(g, label, target,
            new Rectangle(actorInfo, label.getPreferredSize()));				
	}

	public void drawEdge(Edge edge, ActorInfo from, ActorInfo to, Graphics g,
        AnchorSet anchors)
	{
		Color color = Color.red;

		DirectedPoint fromAnchor = getAnchor(from);
		DirectedPoint toAnchor = getAnchor(to);

		// The colour encodes the pair of sides the edge leaves from and enters. Red remains for
		// any direction not listed.
		switch (fromAnchor.direction)
		{
		case 1 :
			switch (toAnchor.direction)
			{
				case 1 : color = Color.yellow; break;
				case 3 : color = Color.magenta; break;
				case 5 : color = Color.red; break;
				case 7 : color = Color.pink; break;
			}
			break;
		case 3 :
			switch (toAnchor.direction)
			{
				case 1 : color = Color.orange; break;
				case 3 : color = Color.green; break;
				case 5 : color = Color.cyan; break;
				case 7 : color = Color.blue; break;
			}
			break;
		case 5 :
			switch (toAnchor.direction)
			{
				case 1 : color = Color.orange.darker().darker(); break;
				case 3 : color = Color.black; break;
				case 5 : color = Color.cyan.darker().darker(); break;
				case 7 : color = Color.gray; break;
			}
			break;
		case 7 :
			switch (toAnchor.direction)
			{
				case 1 : color = Color.orange.brighter().brighter(); break;
				case 3 : color = Color.green.darker().darker(); break;
				case 5 : color = Color.cyan.brighter().brighter(); break;
				case 7 : color = Color.blue.darker().darker(); break;
			}
			break;
		}

		g.setColor(color);
		LineHelper.draw(g, fromAnchor, toAnchor);
	}

	/**
	 * The anchor points don't change here, so the node decides on its own
	 * spots based on its position id.
	 */
	private DirectedPoint getAnchor(ActorInfo actorInfo)
	{
		// Requires Integer actors. For non-negative ids, id mod 4 of 0, 1, 2, 3 gives side 7, 5,
		// 3, 1. For example, id 6: 6 % 4 = 2, 1 + 2 * 2 = 5, 8 - 5 = 3, the right side.
		int anc = 8 - ((1 + (((Integer) actorInfo.getActor()).intValue()
            % 4) * 2));
		Dimension size = getUnscaledSize(actorInfo);
		// Sides are 1 top centre, 3 right middle, 5 bottom centre and 7 left middle, measured from
		// the unscaled size.
		switch (anc)
		{
		case 1 :
			return new DirectedPoint(actorInfo.x + (size.width / 2),
                actorInfo.y, 1);
		case 3 :
			return new DirectedPoint((actorInfo.x + size.width),
                actorInfo.y + (size.height / 2), 3);
		case 5 :
			return new DirectedPoint(actorInfo.x + (size.width / 2),
                actorInfo.y + size.height, 5);
		case 7 :
			return new DirectedPoint(actorInfo.x,
                actorInfo.y + (size.height / 2), 7);
		}
		return null;
	}
}
