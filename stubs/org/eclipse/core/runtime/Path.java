// Stand-in for the Eclipse 2.x/3.0 API (org.eclipse.core.runtime), which no served artifact carries: only what the plug-in calls.
package org.eclipse.core.runtime;

import java.io.File;

/**
 * A path held as its string.
 */
public class Path
    implements IPath
{
    private final String _path;

    public Path (String path)
    {
        // Kept as given; Eclipse also collapses '//' and resolves '.' and '..'.
        _path = path.replace (File.separatorChar, '/');
    }

    public IPath makeAbsolute ()
    {
        return (_path.startsWith ("/")) ? this : new Path ("/" + _path);
    }

    public File toFile ()
    {
        return new File (_path);
    }

    public String toString ()
    {
        return _path;
    }
}
