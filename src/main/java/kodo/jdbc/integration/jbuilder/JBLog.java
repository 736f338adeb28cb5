/*
 * Static helpers that send text to the commons-logging log named "kodo.Runtime". The log methods
 * write at info level through logSafe, which catches every throwable. Each log method also has its
 * own catch that prints straight to standard error, so these calls never throw to the caller. The
 * debug methods write at debug level and catch nothing.
 */
package kodo.jdbc.integration.jbuilder;

import java.io.PrintStream;

import javax.swing.Icon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>Simple logger that forwards messages to the kodo.Runtime log.</p>
 *
 */
public class JBLog {

    private static void stack(Throwable t, PrintStream writer) {
        t.printStackTrace(writer);
    }

    public static void log(String str) {
        try {
            logSafe(str, null, null);
        }
        // do not use JBLog.log in logSafe()
        catch (Throwable error) {
            stack(error, System.err);
        }
    }

    public static void log(String str, Throwable t) {
        try {
            logSafe(str, t, null);
        }
        // do not use JBLog.log in logSafe()
        catch (Throwable error) {
            stack(error, System.err);
        }
    }

    /**
     * The icon argument is ignored. A null throwable is passed to info unchanged, and the log
     * factory is fetched before the named log is looked up.
     */
    private static void logSafe(String str, Throwable t, Icon icon) {
        try {
            LogFactory.getFactory();
            Log log = LogFactory.getLog("kodo.Runtime");
            log.info(str, t);
        }
        // do not use JBLog.log in logSafe()
        catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * The instance method forwards to the static log, so any JBLog object behaves the same.
     */
    public void println(String str) {
        log(str);
    }

    protected static void debug(String str) {
        LogFactory.getFactory();
        Log log = LogFactory.getLog("kodo.Runtime");
        log.debug(str);
    }

    /**
     * The level argument is ignored, and every message goes out at plain debug level.
     */
    protected static void debug(int level, String str) {
        LogFactory.getFactory();
        Log log = LogFactory.getLog("kodo.Runtime");
        log.debug(str);
    }

    protected static void debug(String str, Throwable t) {
        LogFactory.getFactory();
        Log log = LogFactory.getLog("kodo.Runtime");
        log.debug(str, t);
    }
}
