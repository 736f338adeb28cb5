package com.belridex.ide.visual;

import java.awt.Point;

/**
 * A point facing a direction: 1 north, 3 east, 5 south, 7 west. Equality
 * is that of <code>Point</code>; the direction takes no part in it.
 */
public class DirectedPoint
    extends Point
{
    /**
     * Changing it after the point is in a hash set leaves the point where it was in that set.
     */
    public int direction;

    public DirectedPoint (int x, int y, int direction)
    {
        super (x, y);
        this.direction = direction;
    }
}
