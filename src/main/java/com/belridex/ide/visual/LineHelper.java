/*
 * Draws a connector between two points that each carry one of the four compass directions, on an
 * AWT Graphics, using horizontal and vertical segments. Each end first gets a short stub pushed
 * outward along its direction, and the stub ends are then joined by two or three segments chosen
 * by the pair of directions and by where the stub ends lie. The stub length is the helper's own
 * length, or an AnchorPoint's length for that end. The static draw uses one shared instance built
 * with MIN, while the constructors allow other lengths. Points sharing an x or a y get a single
 * straight segment instead.
 */
package com.belridex.ide.visual;

import java.awt.Graphics;
import java.awt.Point;

import javax.swing.SwingConstants;

public class LineHelper
{
    /**
     * Default stub length, used by the no-argument constructor and so by the shared instance.
     */
    public static final int MIN = 10;

    /**
     * Every static draw call goes through this one object, so those calls all use the MIN stub
     * length.
     */
    private static LineHelper instance = new LineHelper();
    
    /**
     * Forwards to line on the shared instance; the routing rules live there.
     */
    public static void draw(Graphics g, DirectedPoint src, DirectedPoint dest)
    {
        instance.line(g, src, dest);
    }

    ///////////////////////////////////////////////////////////////////
    // Instance Implementation
    ///////////////////////////////////////////////////////////////////

    private int _minimum;

    /**
     * Sets the stub length for each end that is not an AnchorPoint; it is not checked, so zero
     * gives no visible stub and a negative value places the stub end behind the point.
     */
    public LineHelper(int minimum)
    {
        _minimum = minimum;
    }
    
    public LineHelper()
    {
        this(MIN);
    }

    /**
     * Returns a copy of the specified DirectedPoint, shifted outwards by
     * length.
     */
    private Point minimum(DirectedPoint p)
    {
        // The shift below is applied to p2, the result of clone(), and p itself is only read.
        DirectedPoint p2 = (DirectedPoint)p.clone();
        int min = _minimum;

        // An AnchorPoint supplies its own stub length, which replaces _minimum for that end only.
        if (p instanceof AnchorPoint)
            min = ((AnchorPoint)p).length;
        
        // directions: NORTH, EAST, SOUTH, WEST
        switch(p.direction)
        {
            // AWT y grows downward, so NORTH lowers y; with a length of 10, a NORTH point at
            // (100,50) ends at (100,40) and an EAST one at (110,50).
            case SwingConstants.NORTH:
                p2.y -= min;
                break;
            case SwingConstants.EAST:
                p2.x += min;
                break;
            case SwingConstants.SOUTH:
                p2.y += min;
                break;
            case SwingConstants.WEST:
                p2.x -= min;
                break;
            // Only the four compass values NORTH, EAST, SOUTH and WEST are accepted. Any other
            // direction fails here.
            default:
                throw new IllegalStateException();
        }

        return p2;
    }

    
    /**
     * Both stubs are computed before the straight-line check, so a point whose direction is not
     * NORTH, EAST, SOUTH or WEST throws even when a single straight segment would be drawn.
     */
    public void line(Graphics g, DirectedPoint p1, DirectedPoint p2)
    {
        // These calls check both directions, which is why the nested switches below need no
        // default: any pair reaching them is one of the 16 handled combinations.
        Point mp1 = minimum(p1);
        Point mp2 = minimum(p2);
        int dx = (p2.x - p1.x);
        int dy = (p2.y - p1.y);
        int mdx = (mp2.x - mp1.x);
        int mdy = (mp2.y - mp1.y);

        // Example: (40,10) and (40,90) share x, so dx is 0 and one vertical segment joins them
        // whatever their directions.
        if (dx == 0 || dy == 0)
        {
            g.drawLine(p1.x, p1.y, p2.x, p2.y);

            return;
        }

        // Each helper expects the directions in the order of its name, so a pair arriving the
        // other way round is passed swapped; NORTH with EAST calls drawEN with p2 first.
        switch (p1.direction)
        {
            case SwingConstants.NORTH:
                switch (p2.direction)
                {
                    case SwingConstants.EAST:
                        drawEN(g, p2, p1);
                        break;
                    case SwingConstants.SOUTH:
                        drawNS(g, p1, p2);
                        break;
                    case SwingConstants.WEST:
                        drawWN(g, p2, p1);
                        break;
                    case SwingConstants.NORTH:
                        drawNN(g, p1, p2);
                        break;
                }
            
                break;

            case SwingConstants.EAST:
                switch(p2.direction)
                {
                    case SwingConstants.NORTH:
                        drawEN(g, p1, p2);
                        break;
                    case SwingConstants.SOUTH:
                        drawES(g, p1, p2);
                        break;
                    case SwingConstants.WEST:
                        drawEW(g, p1, p2);
                        break;
                    case SwingConstants.EAST:
                        drawEE(g, p1, p2);
                        break;
                }
            
                break;
             
            case SwingConstants.SOUTH:
                switch(p2.direction)
                {
                    case SwingConstants.NORTH:
                        drawNS(g, p2, p1);
                        break;
                    case SwingConstants.EAST:
                        drawES(g, p2, p1);
                        break;
                    case SwingConstants.WEST:
                        drawWS(g, p2, p1);
                        break;
                    case SwingConstants.SOUTH:
                        drawSS(g, p1, p2);
                        break;
                }
            
                break;

            case SwingConstants.WEST:
                switch(p2.direction)
                {
                    case SwingConstants.NORTH:
                        drawWN(g, p1, p2);
                        break;
                    case SwingConstants.EAST:
                        drawEW(g, p2, p1);
                        break;
                    case SwingConstants.SOUTH:
                        drawWS(g, p1, p2);
                        break;
                    case SwingConstants.WEST:
                        drawWW(g, p1, p2);
                        break;
                }
            
                break;
        }
    }
    
    private void drawLine(Graphics g, Point p1, Point p2)
    {
        g.drawLine(p1.x, p1.y, p2.x, p2.y);
    }
    
    /**
     * Draw the minimum line in the specified direction
     * from the specified point.
     */
    private Point drawMin(Graphics g, DirectedPoint p)
    {
        // Draws the stub and returns its outer end, which each helper uses as the start of its
        // connecting segments.
        Point mp = minimum(p);

        drawLine(g, p, mp);
        return mp;
    }

    /**
     * Case : p1 = EAST, p2 = WEST
     */
    private void drawEW(Graphics g, DirectedPoint p1, DirectedPoint p2)
    {
        Point mp1 = drawMin(g, p1);
        Point mp2 = drawMin(g, p2);
        
        // With the east stub end left of the west one, the jog goes halfway between them; mp1
        // (110,50) and mp2 (190,90) give midx 40, a vertical run at x 150.
        if (mp1.x < mp2.x)
        {
            // The gap is divided as a double and truncated toward zero, so 81 gives 40 and -81
            // gives -40.
            int midx = (int)(((double)mp2.x - (double)mp1.x) / 2d);
            g.drawLine(mp1.x, mp1.y, mp1.x + midx, mp1.y);
            g.drawLine(mp1.x + midx, mp1.y, mp1.x + midx, mp2.y);
            g.drawLine(mp1.x + midx, mp2.y, mp2.x, mp2.y);
        }
        else
        {
            // Otherwise the path jogs at mid y; mp1 (110,50) and mp2 (60,90) give midy 20, a
            // horizontal run at y 70.
            int midy = (int)(((double)mp2.y - (double)mp1.y) / 2d);
            g.drawLine(mp1.x, mp1.y, mp1.x, mp1.y + midy);
            g.drawLine(mp1.x, mp1.y + midy, mp2.x, mp1.y + midy);
            g.drawLine(mp2.x, mp1.y + midy, mp2.x, mp2.y);
        }
    }

    /**
     * Case : p1 = EAST, p2 = EAST
     */
    private void drawEE(Graphics g, DirectedPoint p1, DirectedPoint p2)
    {
        Point mp1 = drawMin(g, p1);
        Point mp2 = drawMin(g, p2);
        // The vertical run sits at the larger x so both ends keep heading right; stub ends
        // (110,20) and (150,80) give a run at x 150, and the second horizontal piece has zero
        // length.
        int maxx = Math.max(mp1.x, mp2.x);

        g.drawLine(mp1.x, mp1.y, maxx, mp1.y);        
        g.drawLine(maxx, mp1.y, maxx, mp2.y);        
        g.drawLine(mp2.x, mp2.y, maxx, mp2.y);        
    }

    
    /**
     * Case : p1 = EAST, p2 = SOUTH
     */
    private void drawES(Graphics g, DirectedPoint p1, DirectedPoint p2)
    {
        Point mp1 = drawMin(g, p1);
        Point mp2 = drawMin(g, p2);
        
        // When the east stub end is above the south one, or left of it, the path goes vertically
        // at mp1.x then horizontally at mp2.y; mp1 (110,20) and mp2 (60,130) give
        // (110,20)-(110,130)-(60,130).
        if (mp1.y < mp2.y)
        {
            g.drawLine(mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine(mp1.x, mp2.y, mp2.x, mp2.y);
        }
        else if (mp1.x < mp2.x)
        {
            g.drawLine(mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine(mp1.x, mp2.y, mp2.x, mp2.y);
        }
        else
        {
            // Otherwise it runs horizontally at mp1.y, then vertically at mp2.x to the south stub
            // end.
            g.drawLine(mp1.x, mp1.y, mp2.x, mp1.y);
            g.drawLine(mp2.x, mp1.y, mp2.x, mp2.y);
        }
    }

    /**
     * Case : p1 = EAST, p2 = NORTH
     */
    private void drawEN(Graphics g, DirectedPoint p1, DirectedPoint p2)
    {
        Point mp1 = drawMin(g, p1);
        Point mp2 = drawMin(g, p2);
        
        // Vertical first is chosen when the east stub end lies below the north one, or left of it.
        if (mp1.y > mp2.y)
        {
            g.drawLine(mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine(mp1.x, mp2.y, mp2.x, mp2.y);
        }
        else if (mp1.x < mp2.x)
        {
            g.drawLine(mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine(mp1.x, mp2.y, mp2.x, mp2.y);
        }
        else
        {
            // mp1 (110,20) and mp2 (60,40) fail both tests and come here, giving
            // (110,20)-(60,20)-(60,40).
            g.drawLine(mp1.x, mp1.y, mp2.x, mp1.y);
            g.drawLine(mp2.x, mp1.y, mp2.x, mp2.y);
        }
    }
    
    /**
     * Case : p1 = WEST, p2 = WEST
     */
    private void drawWW(Graphics g, DirectedPoint p1, DirectedPoint p2)
    {
        Point mp1 = drawMin(g, p1);
        Point mp2 = drawMin(g, p2);
        // The vertical run uses the smaller x, held in maxx, so both ends keep heading left; stub
        // ends (30,20) and (70,80) give a run at x 30.
        int maxx = Math.min(mp1.x, mp2.x);

        g.drawLine(mp1.x, mp1.y, maxx, mp1.y);        
        g.drawLine(maxx, mp1.y, maxx, mp2.y);        
        g.drawLine(mp2.x, mp2.y, maxx, mp2.y);        
    }

    
    /**
     * Case : p1 = WEST, p2 = SOUTH
     */
    private void drawWS(Graphics g, DirectedPoint p1, DirectedPoint p2)
    {
        Point mp1 = drawMin(g, p1);
        Point mp2 = drawMin(g, p2);
        
        // Vertical first at mp1.x when the west stub end is above the south one or left of it,
        // else horizontal first at mp1.y.
        if (mp1.y < mp2.y)
        {
            g.drawLine(mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine(mp1.x, mp2.y, mp2.x, mp2.y);
        }
        else if (mp1.x < mp2.x)
        {
            g.drawLine(mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine(mp1.x, mp2.y, mp2.x, mp2.y);
        }
        else
        {
            g.drawLine(mp1.x, mp1.y, mp2.x, mp1.y);
            g.drawLine(mp2.x, mp1.y, mp2.x, mp2.y);
        }
    }

    /**
     * Case : p1 = WEST, p2 = NORTH
     */
    private void drawWN(Graphics g, DirectedPoint p1, DirectedPoint p2)
    {
        Point mp1 = drawMin(g, p1);
        Point mp2 = drawMin(g, p2);
        
        // Vertical first when the west stub end is below the north one or left of it; otherwise
        // horizontal at mp1.y, then vertical at mp2.x.
        if (mp1.y > mp2.y)
        {
            g.drawLine(mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine(mp1.x, mp2.y, mp2.x, mp2.y);
        }
        else if (mp1.x < mp2.x)
        {
            g.drawLine(mp1.x, mp1.y, mp1.x, mp2.y);
            g.drawLine(mp1.x, mp2.y, mp2.x, mp2.y);
        }
        else
        {
            g.drawLine(mp1.x, mp1.y, mp2.x, mp1.y);
            g.drawLine(mp2.x, mp1.y, mp2.x, mp2.y);
        }
    }

    /**
     * Case : p1 = NORTH, p2 = SOUTH
     */
    private void drawNS(Graphics g, DirectedPoint p1, DirectedPoint p2)
    {
        Point mp1 = drawMin(g, p1);
        Point mp2 = drawMin(g, p2);
        
        // With the north stub end still below the south one, the horizontal run goes at mid y; mp1
        // (40,100) and mp2 (90,20) give midy -40, a run at y 60.
        if (mp1.y > mp2.y)
        {
            int midy = (int)(((double)mp2.y - (double)mp1.y) / 2d);
            g.drawLine(mp1.x, mp1.y, mp1.x, mp1.y + midy);
            g.drawLine(mp1.x, mp1.y + midy, mp2.x, mp1.y + midy);
            g.drawLine(mp2.x, mp1.y + midy, mp2.x, mp2.y);
        }
        else
        {
            // Otherwise the path jogs at mid x; mp1 (40,20) and mp2 (90,100) give midx 25, a
            // vertical run at x 65.
            int midx = (int)(((double)mp2.x - (double)mp1.x) / 2d);
            g.drawLine(mp1.x, mp1.y, mp1.x + midx, mp1.y);
            g.drawLine(mp1.x + midx, mp1.y, mp1.x + midx, mp2.y);
            g.drawLine(mp1.x + midx, mp2.y, mp2.x, mp2.y);
        }
    }

    /**
     * Case : p1 = NORTH, p2 = NORTH
     */
    private void drawNN(Graphics g, DirectedPoint p1, DirectedPoint p2)
    {
        Point mp1 = drawMin(g, p1);
        Point mp2 = drawMin(g, p2);
        // The horizontal run uses the smaller y, higher on screen, so both ends keep heading up;
        // stub ends at y 40 and 70 share a run at y 40.
        int miny = Math.min(mp1.y, mp2.y);

        g.drawLine(mp1.x, mp1.y, mp1.x, miny);        
        g.drawLine(mp1.x, miny, mp2.x, miny);        
        g.drawLine(mp2.x, miny, mp2.x, mp2.y);
    }

    /**
     * Case : p1 = SOUTH, p2 = SOUTH
     */
    private void drawSS(Graphics g, DirectedPoint p1, DirectedPoint p2)
    {
        Point mp1 = drawMin(g, p1);
        Point mp2 = drawMin(g, p2);
        // The run uses the larger y, lower on screen, so both ends keep heading down; stub ends at
        // y 40 and 70 share a run at y 70.
        int maxy = Math.max(mp1.y, mp2.y);

        g.drawLine(mp1.x, mp1.y, mp1.x, maxy);        
        g.drawLine(mp1.x, maxy, mp2.x, maxy);        
        g.drawLine(mp2.x, maxy, mp2.x, mp2.y);
    }
}
