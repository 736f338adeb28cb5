package kodo.jdbc.integration.eclipse.editor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Makes the colours of the XML editor once each and disposes them with
 * the editor.
 */
public class ColorManager
{
    private final Map _colors = new HashMap ();

    /**
     * The colour of the given value, made on the first call.
     */
    public Color getColor (RGB rgb)
    {
        // RGB compares by its components, so equal colour values share one Color.
        Color color = (Color) _colors.get (rgb);
        if (color == null)
        {
            // Display.getCurrent() is only set on a UI thread, so colours must be requested from
            // one.
            color = new Color (Display.getCurrent (), rgb);
            _colors.put (rgb, color);
        }
        return color;
    }

    public void dispose ()
    {
        for (Iterator i = _colors.values ().iterator (); i.hasNext ();)
            ((Color) i.next ()).dispose ();
        // Clearing the map prevents disposing the same colour twice; later calls make new colours.
        _colors.clear ();
    }
}
