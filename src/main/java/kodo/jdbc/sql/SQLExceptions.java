package kodo.jdbc.sql;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import kodo.util.DataStoreException;
import kodo.util.FatalDataStoreException;

/**
 * Helper class for dealing with SQL exceptions.
 */
public class SQLExceptions
{
    /**
     * Returns a fatal datastore exception wrapping the given exception.
     */
    public static FatalDataStoreException getFatalDataStore(Exception se)
    {
        return getFatalDataStore((se == null) ? null : se.getMessage(), se);
    }

    /**
     * Returns a fatal datastore exception wrapping the given exception.
     */
    public static FatalDataStoreException getFatalDataStore(String msg,
        Exception se)
    {
        // An exception that is already fatal is returned as it is rather than wrapped again.
        if (se instanceof FatalDataStoreException)
            return (FatalDataStoreException) se;

        // Without a message, the exception's class name is used. With no exception at all, the
        // message is empty and the nested array is null.
        if (msg == null && se != null)
            msg = se.getClass().getName();
        if (msg == null)
            msg = "";

        return new FatalDataStoreException(msg, getThrowables(se));
    }

    /**
     * Returns a datastore exception wrapping the given exception.
     */
    public static DataStoreException getDataStore(Exception se)
    {
        // se must not be null here, since its message is read first.
        return getDataStore(se.getMessage(), se);
    }

    /**
     * Returns a datastore exception wrapping the given exception.
     */
    public static DataStoreException getDataStore(String msg, Exception se)
    {
        if (se instanceof DataStoreException)
            return (DataStoreException) se;
        return new DataStoreException(msg, getThrowables(se));
    }

    /**
     * Returns array of exceptions, one for each nested SQL exception(s).
     */
    private static Throwable[] getThrowables(Exception se)
    {
        // A non-SQL exception becomes a one-element array.
        if (se == null)
            return null;
        else if (!(se instanceof SQLException))
            return new Throwable[]{ se };

        // walk the chain of next exceptions, stopping if it loops back
        SQLException sqle = (SQLException) se;
        List exceptions = new LinkedList();
        // The walk stops if the chain loops back to an exception already seen. contains compares
        // with equals, which Throwable leaves as identity.
        while (sqle != null && !exceptions.contains(sqle))
        {
            exceptions.add(sqle);
            sqle = sqle.getNextException();
        }
        return (Throwable[]) exceptions.toArray(new Throwable[0]);
    }
}
