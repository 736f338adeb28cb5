// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.util;

import java.awt.Image;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Image loading from the class path.
 */
public class Utilities
{
    /**
     * The image at the given class path resource, or null if none.
     */
    public static Image loadImage (String resource)
    {
        if (resource.startsWith ("/"))
            resource = resource.substring (1);
        URL url = Utilities.class.getClassLoader ().getResource (resource);
        if (url == null && Thread.currentThread ().getContextClassLoader ()
            != null)
            url = Thread.currentThread ().getContextClassLoader ().
                getResource (resource);
        try
        {
            return (url == null) ? null : ImageIO.read (url);
        }
        catch (IOException ioe)
        {
            return null;
        }
    }
}
