// Stand-in for the NetBeans 3.x Open APIs (org.openide), which no served artifact carries: only what the plug-in calls.
package org.openide.filesystems;

import java.io.File;

/**
 * File object helpers.
 */
public class FileUtil
{
    public static File toFile (FileObject fo)
    {
        return fo._file;
    }
}
