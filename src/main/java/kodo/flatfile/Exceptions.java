/*
 * Turns any exception into a JDO exception whose fatal or non-fatal datastore type is chosen by
 * the caller's flag. The methods return the exception rather than throwing it, so callers in this
 * package write "throw Exceptions.handle(...)".
 */
package kodo.flatfile;

import java.io.IOException;

import javax.jdo.JDODataStoreException;
import javax.jdo.JDOException;
import javax.jdo.JDOFatalDataStoreException;

import kodo.util.DataStoreException;
import kodo.util.FatalDataStoreException;
import kodo.util.FatalException;

/**
 *  Utlity methods for dealing with exceptions.
 *
 */
public class Exceptions
{
    /**
     * JDO exceptions come back unchanged. An IOException gets a datastore exception type with
     * itself as the nested cause. Anything else is wrapped as FatalException or
     * DataStoreException, with its toString as the message.
     */
    public static JDOException handle(Exception ex, boolean fatal)
    {
        if (ex instanceof JDOException)
            return (JDOException) ex;

        if (ex instanceof IOException)
            return (fatal) ? throwFatal((IOException) ex)
                : throwDataStore((IOException) ex);

        return (fatal) ? new FatalException(ex.toString(), ex)
            : new DataStoreException(ex.toString(), ex);
    }

    public static JDOFatalDataStoreException throwFatal(IOException e)
    {
        return new FatalDataStoreException(msg(e), exceptions(e));
    }

    public static JDODataStoreException throwDataStore(IOException e)
    {
        return new DataStoreException(msg(e), exceptions(e));
    }

    private static String msg(IOException e)
    {
        return e.toString();
    }

    public static Throwable[] exceptions(Throwable t)
    {
        return new Throwable[]{t};
    }
}
