// Stand-in for serp.util.Files (serp's utilities that the served serp 1.15.1 jar lacks).
package serp.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.StandardCopyOption;

/**
 * File helpers. The backup of a file is the file of the same path with
 * <code>~</code> appended.
 */
public class Files
{
    /**
     * The directory of the given package under the base directory, made
     * with its parents if <code>mkdirs</code> is set.
     */
    public static File getPackageFile (File base, String pkg, boolean mkdirs)
    {
        File dir = base;
        if (pkg != null && pkg.length () > 0)
            dir = new File (base, pkg.replace ('.', File.separatorChar));
        if (mkdirs && dir != null)
            dir.mkdirs ();
        return dir;
    }

    /**
     * Copy the file to its backup, returning the backup, or null if the
     * file does not exist or cannot be copied.
     */
    public static File backup (File file)
    {
        if (file == null || !file.isFile ())
            return null;
        File bk = new File (file.getPath () + "~");
        try
        {
            java.nio.file.Files.copy (file.toPath (), bk.toPath (),
                StandardCopyOption.REPLACE_EXISTING);
            return bk;
        }
        catch (IOException ioe)
        {
            return null;
        }
    }

    /**
     * Put the backup of the file back in its place, returning the file, or
     * null if there is no backup or it cannot be moved.
     */
    public static File revert (File file)
    {
        if (file == null)
            return null;
        File bk = new File (file.getPath () + "~");
        if (!bk.isFile ())
            return null;
        try
        {
            java.nio.file.Files.move (bk.toPath (), file.toPath (),
                StandardCopyOption.REPLACE_EXISTING);
            return file;
        }
        catch (IOException ioe)
        {
            return null;
        }
    }
}
