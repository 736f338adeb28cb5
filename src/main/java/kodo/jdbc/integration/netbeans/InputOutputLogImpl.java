/*
 * Logs to a named NetBeans output tab through the LogAdapter interface. Each log call is queued
 * onto the Swing event thread, where doLog prints the level name, a separator and the message,
 * plus any exception's class name and stack trace. A static map from level names to numeric levels
 * backs name validation and the threshold check against the level name held in KodoSettings.
 */
package kodo.jdbc.integration.netbeans;

import com.belridex.log.LogAdapter;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.openide.TopManager;
import org.openide.windows.InputOutput;
import org.openide.windows.OutputWriter;

import serp.util.Localizer;

final class InputOutputLogImpl 
	extends LogAdapter {

	private static Localizer _loc = Localizer.forPackage
		(InputOutputLogImpl.class);

	private final InputOutput _io;
	private final boolean _out;

	private static LogFactory _factory = null;
	private static final String NAME = _loc.get("io-log-name");
	private static final String SEP = _loc.get("io-log-sep");
	/**
	 * Maps each level's name, as getLogLevel gives it, to that level as a Short; it is filled once
	 * in the static block below.
	 */
	private static final Map _levels = new HashMap();

	static {
		// Registers levels TRACE to FATAL keyed by the name getLogLevel gives each one, so lookups by
		// level name yield the numeric level.
		final short[] levels = new short[]{TRACE, DEBUG, INFO, WARN, ERROR, FATAL};
		for (int i = 0; i < levels.length; i++)
			_levels.put(getLogLevel(levels[i]), new Short(levels[i]));
	}

	///////// 
	// Methods
	///////// 

	static boolean isValid(String level) {
		// True only for names registered in the static block, so unknown or null names give false.
		return _levels.get(level) != null;
	}

	static String[] getLogLevels() {
		// The order of names follows the HashMap and is not guaranteed to match the order of
		// severity.
		return (String[]) _levels.keySet().toArray(new String[0]);
	}

	public static LogFactory getLogFactory() {
		// The factory is built on first use and then reused; each getInstance call returns a new
		// log bound to the current output tab with _out false, so these logs write to the tab's
		// error stream.
		if (_factory == null)
			_factory = new LogFactoryImpl() {
				public Log getInstance(String name) {
					return new InputOutputLogImpl(getIO(), false);
				}
			};
		return _factory;
	}

	public static void flushIO(InputOutput io) {
		((PrintWriter) io.getOut()).flush();
		((PrintWriter) io.getErr()).flush();
	}

	public static InputOutput getIO() {
		return getIO(false);
	}

	public static InputOutput getIO(boolean reset) {
		// Passing false reuses the existing tab of this name rather than opening a new one each
		// time.
		final InputOutput io = TopManager.getDefault ().getIO(NAME, false);
		if (reset)
			try {
				io.getOut().reset();
				io.getErr().reset();
			} catch (IOException ioe) {
			}
		// The input line is hidden and focus is left where it is, while select still brings the
		// tab to the front.
		io.setInputVisible(false);
		io.setFocusTaken(false);
		io.select();
		return io;
	}

	private InputOutputLogImpl(InputOutput io, boolean out) {
		_io = io;
		_out = out;
	}

	OutputWriter getOut() {
		return _io.getOut();
	}

	OutputWriter getErr() {
		return _io.getErr();
	}

	/**
	 * Unlike factory logs, this helper builds a log with _out true, so the message goes to the
	 * tab's output stream.
	 */
	public static void error(InputOutput io, String msg, Throwable t) {
		((LogAdapter) new InputOutputLogImpl(io, true)).
			error(msg, t);
	}

	public void log(final short level, final String message, final Throwable t) {
		// Queuing the write means the caller returns before any text appears; the event queue runs
		// tasks in order, so messages keep their order.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				doLog(level, message, t);
			}
		}
		);
	}	

	private void doLog(short level, String message, Throwable t) {
		// Autoflush is on, so each println is flushed to the tab at once.
		PrintWriter out = new PrintWriter((_out) ? getOut() : getErr(), true);
		out.println(getLogLevel(level) + SEP + message);
		if (t != null) {
			out.println(_loc.get("io-log-err", t.getClass().getName()));
			t.printStackTrace(out);
		}
	}

	public boolean isLogEnabled(short level) {
		// The configured level name is looked up in _levels, and a message passes when its numeric
		// level is at least the stored value.
		Short s = (Short) _levels.get(KodoSettings.getDefault().getLogLevel());
		return level >= s.shortValue();
	}
}
