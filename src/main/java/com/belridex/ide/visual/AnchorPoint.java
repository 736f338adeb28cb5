package com.belridex.ide.visual;

/**
 * A {@link DirectedPoint} where an edge meets an actor, with the length of
 * the straight stub drawn out from it before any bend.
 */
public class AnchorPoint
    extends DirectedPoint
{
    public int length;

    /**
     * The direction takes the values listed for DirectedPoint.
     */
    public AnchorPoint (int x, int y, int direction, int length)
    {
        super (x, y, direction);
        this.length = length;
    }
}
