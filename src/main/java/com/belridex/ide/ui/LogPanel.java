package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Resetable;
import com.belridex.log.LogAdapter;

import java.awt.GridLayout;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyledDocument;

import serp.util.Localizer;

/**
 * Scrollable text component for display of log output, allowing color-coded
 * entries.
 */
public class LogPanel
    extends LogAdapter
    implements Resetable
{
    private static final Localizer _loc = Localizer.forPackage(LogPanel.class);

    private JPanel _panel;
    private JTextPane _pane;
    private StyledDocument _doc;
    // trace
    private short _verbosity = TRACE;
    private boolean _autoScroll = true;

    public LogPanel() {
        _panel = new JPanel(new GridLayout(1, 1));
        _pane = new JTextPane();
        _pane.setEditable(false);
        JScrollPane scroll = new JScrollPane(_pane,
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
            JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        _panel.add(scroll);

        // A JTextPane document is a StyledDocument, which is needed for the named styles.
        _doc = (StyledDocument) _pane.getDocument();

        initStyles();
    }

    /**
     * Flag for auto-scroll.
     */
    public boolean getAutoScroll() {
        return _autoScroll;
    }

    /**
     * Flag for auto-scroll.
     */
    public void setAutoScroll(boolean scroll) {
        _autoScroll = scroll;
    }

    /**
     * Current verbosity limit.
     */
    public short getVerbosity() {
        return _verbosity;
    }

    /**
     * Current verbosity limit.
     */
    public void setVerbosity(short level) {
        _verbosity = level;
    }

    /**
     * Initialize the styles used to add text to the document.
     */
    private void initStyles() {
        Style baseStyle = _doc.addStyle("base", null);
        IdeUtils.setStyle(baseStyle, _loc, "logpanel-base-");
        // levels trace through fatal
        for (short i = TRACE; i <= FATAL; i++) {
            String key = this.getStyle(i);
            // Each level style inherits from base, so its keys such as "logpanel-warn-" only
            // override differences.
            Style style = _doc.addStyle(key, baseStyle);
            IdeUtils.setStyle(style, _loc, "logpanel-" + key + "-");
        }
    }

    public JComponent getComponent() {
        return _panel;
    }

    /**
     * Return a writer that will dump output to this panel in the
     * style of the given level.
     */
    public Writer getWriter(short level) {
        return new DocWriter(level);
    }

    /**
     * Write text to log at the given level with the appropriate style.
     */
    public void appendString(String text, short level) {
        final String styleKey = getStyle(level);
        final Style style = _doc.getStyle(styleKey);
        // getStyle already throws for levels outside TRACE to FATAL. A null here means that
        // level's style was never added.
        if (style == null)
            throw new IllegalArgumentException
                ("no style:" + level);

        try {
            // Locking the document keeps the insert and caret move together. log holds the same
            // reentrant lock so a multi-part entry is not interleaved.
            synchronized (_doc) {
                _doc.insertString(_doc.getLength(), text, style);
                // Moving the caret to the end scrolls to the newest text. With this off, the view
                // stays where it was, which lets ExceptionPanel keep the top of a trace visible.
                if (_autoScroll)
                    _pane.setCaretPosition(_doc.getLength());
            }
        } catch (BadLocationException ble) {
            throw new RuntimeException(ble.toString());
        }
    }

    /**
     * Clear the log display.
     */
    public void reset() {
        try {
            // The range 0 to getLength() is the whole document.
            _doc.remove(0, _doc.getLength());
        } catch (BadLocationException ble) {
        }
    }

    /**
     * Return a style key for the given log level.
     */
    private String getStyle(short level) {
        // Levels TRACE to FATAL map to their lower-case names; any other level throws.
        switch (level) {
            case TRACE:
                return "trace";
            case DEBUG:
                return "debug";
            case INFO:
                return "info";
            case WARN:
                return "warn";
            case ERROR:
                return "error";
            case FATAL:
                return "fatal";
            default:
                throw new IllegalArgumentException("style:" + level);
        }
    }

    ///////////////////////////
    // LogAdapter implementation
    ///////////////////////////

    public boolean isLogEnabled(short level) {
        // Higher levels are more severe. A level passes when at or above the limit, so the default
        // of TRACE admits everything.
        return level >= _verbosity;
    }

    public void log(short level, String msg, Throwable t) {
        synchronized (_doc) {
            // Every entry starts with a "<level> <separator> " header.
            appendString(LogAdapter.getLogLevel(level) + " "
                + _loc.get("logpanel-sep") + " ", level);
            if (msg != null) {
                appendString(msg, level);
                // Only the message gets a line break. With a null message, the trace follows the
                // header directly.
                appendString(IdeConstants.LINE_SEP, level);
            }
            if (t != null) {
                // The trace is written in this level's style. Flushing adds a trailing line
                // separator, and close does nothing.
                PrintWriter writer = new PrintWriter(getWriter(level));
                t.printStackTrace(writer);
                writer.flush();
                writer.close();
            }
        }
    }

    private class DocWriter
        extends Writer {
        private short _level;

        DocWriter(short level) {
            _level = level;
        }

        public void close() {
        }

        public void flush() {
            // Every flush call appends a line separator, so each extra flush adds another line
            // break.
            appendString(IdeConstants.LINE_SEP, _level);
        }

        public void write(char[] chars, int offset, int len)
            throws IOException {
            // A null buffer is ignored rather than throwing.
            if (chars == null)
                return;
            appendString(new String(chars, offset, len), _level);
        }
    }
}
