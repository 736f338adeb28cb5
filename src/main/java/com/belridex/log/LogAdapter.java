package com.belridex.log;

import org.apache.commons.logging.Log;

/**
 * Base for logs that map the commons-logging calls onto the numbered
 * levels of {@link LogConstants}; subclasses say which levels are on and
 * write the entries.
 */
public abstract class LogAdapter
    implements Log, LogConstants
{
    /**
     * Indexed by level minus one, so the order must follow the level numbers.
     */
    private static final String[] _names = { "trace", "debug", "info",
        "warn", "error", "fatal" };

    /**
     * Return the lower-case name of the given level, 1 (trace) to 6 (fatal).
     */
    public static String getLogLevel (short level)
    {
        // Checked before indexing; level 4 gives _names[3], "warn".
        if (level < TRACE || level > FATAL)
            throw new IllegalArgumentException ("level:" + level);
        return _names[level - 1];
    }

    /**
     * Whether entries of the given level are written.
     */
    public abstract boolean isLogEnabled (short level);

    /**
     * Write an entry; the message or the throwable may be null.
     */
    public abstract void log (short level, String msg, Throwable t);

    /**
     * Write the entry if its level is enabled.
     */
    private void emit (short level, Object msg, Throwable t)
    {
        // The level is checked first, so the message's toString runs only for entries written; a
        // null message stays null rather than becoming "null".
        if (isLogEnabled (level))
            log (level, (msg == null) ? null : msg.toString (), t);
    }

    /**
     * Each of these maps to one level constant; subclasses decide only through isLogEnabled.
     */
    public boolean isTraceEnabled ()
    {
        return isLogEnabled (TRACE);
    }

    public boolean isDebugEnabled ()
    {
        return isLogEnabled (DEBUG);
    }

    public boolean isInfoEnabled ()
    {
        return isLogEnabled (INFO);
    }

    public boolean isWarnEnabled ()
    {
        return isLogEnabled (WARN);
    }

    public boolean isErrorEnabled ()
    {
        return isLogEnabled (ERROR);
    }

    public boolean isFatalEnabled ()
    {
        return isLogEnabled (FATAL);
    }

    public void trace (Object msg)
    {
        emit (TRACE, msg, null);
    }

    public void trace (Object msg, Throwable t)
    {
        emit (TRACE, msg, t);
    }

    public void debug (Object msg)
    {
        emit (DEBUG, msg, null);
    }

    public void debug (Object msg, Throwable t)
    {
        emit (DEBUG, msg, t);
    }

    public void info (Object msg)
    {
        emit (INFO, msg, null);
    }

    public void info (Object msg, Throwable t)
    {
        emit (INFO, msg, t);
    }

    public void warn (Object msg)
    {
        emit (WARN, msg, null);
    }

    public void warn (Object msg, Throwable t)
    {
        emit (WARN, msg, t);
    }

    public void error (Object msg)
    {
        emit (ERROR, msg, null);
    }

    public void error (Object msg, Throwable t)
    {
        emit (ERROR, msg, t);
    }

    public void fatal (Object msg)
    {
        emit (FATAL, msg, null);
    }

    public void fatal (Object msg, Throwable t)
    {
        emit (FATAL, msg, t);
    }
}
