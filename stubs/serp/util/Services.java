// Stand-in for serp.util.Services (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reads the service provider files <code>META-INF/services/&lt;type&gt;</code>.
 */
public class Services
{
    /**
     * The class names listed for the given type in every provider file
     * that the context class loader sees, in order, without repeats.
     */
    public static String[] getImplementors (Class type)
    {
        ClassLoader loader = Thread.currentThread ().getContextClassLoader ();
        if (loader == null)
            loader = Services.class.getClassLoader ();
        Set names = new LinkedHashSet ();
        try
        {
            Enumeration urls = loader.getResources ("META-INF/services/"
                + type.getName ());
            while (urls.hasMoreElements ())
                read ((URL) urls.nextElement (), names);
        }
        catch (IOException ioe)
        {
            // list what was read
        }
        return (String[]) names.toArray (new String[names.size ()]);
    }

    /**
     * Add the names in the file, one a line; <code>#</code> starts a
     * comment.
     */
    private static void read (URL url, Set names)
        throws IOException
    {
        BufferedReader in = new BufferedReader (new InputStreamReader
            (url.openStream (), "UTF-8"));
        try
        {
            for (String line; (line = in.readLine ()) != null;)
            {
                int hash = line.indexOf ('#');
                if (hash != -1)
                    line = line.substring (0, hash);
                line = line.trim ();
                if (line.length () > 0)
                    names.add (line);
            }
        }
        finally
        {
            in.close ();
        }
    }
}
