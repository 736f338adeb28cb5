package com.belridex.ide.visual;

import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingConstants;

/**
 * The anchors handed out during one paint. An anchor that falls on one
 * already taken is moved along its side by the spacing until it is free,
 * so that edges meeting an actor at one spot do not overlap.
 */
public class AnchorSet
{
    private final int _spacing;
    /**
     * Points are held by position only, since DirectedPoint equality ignores direction, so anchors
     * of any direction on one spot collide.
     */
    private final Set _taken = new HashSet ();

    /**
     * The spacing must not be 0, or a point that is already taken loops forever.
     */
    public AnchorSet (int spacing)
    {
        _spacing = spacing;
    }

    /**
     * Return a free copy of <code>point</code> and mark it taken.
     */
    public DirectedPoint adjust (DirectedPoint point)
    {
        // Cloned so the caller's point is never moved.
        DirectedPoint free = (DirectedPoint) point.clone ();
        while (_taken.contains (free))
        {
            // north and south anchors lie on a horizontal side
            if (free.direction == SwingConstants.NORTH || free.direction == SwingConstants.SOUTH)
                free.x += _spacing;
            else
                free.y += _spacing;
        }
        // The returned point is the one held in the set; moving it later would leave a stale
        // entry.
        _taken.add (free);
        return free;
    }
}
