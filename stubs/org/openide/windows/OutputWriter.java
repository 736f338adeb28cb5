// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.windows;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A stream of an output tab; toString gives what it holds.
 */
public class OutputWriter
    extends PrintWriter
{
    private final StringWriter _text;

    public OutputWriter ()
    {
        this (new StringWriter ());
    }

    private OutputWriter (StringWriter text)
    {
        super (text, true);
        _text = text;
    }

    /**
     * Clear the tab.
     */
    public void reset ()
        throws IOException
    {
        flush ();
        _text.getBuffer ().setLength (0);
    }

    public String toString ()
    {
        flush ();
        return _text.toString ();
    }
}
