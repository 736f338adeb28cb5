/*
 * Shows Kodo output in an Eclipse view with two read-only text panes, each backed by a Document,
 * and hands out Log objects and DocumentOutput streams that append to them. getView finds or opens
 * the view on the active page, brings it forward and clears both panes. It returns null when no
 * page is active or the view cannot be created. ViewLog appends one level-tagged line per message
 * and colors it with a per-level Color cached in _colorMap. The factory from getLogFactory gives
 * every logger name a log on the second pane. createPartControl must run before reset, the logs or
 * the streams are used; dispose releases the cached colors.
 */
package kodo.jdbc.integration.eclipse;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.logging.impl.LogFactoryImpl;
import org.eclipse.jface.text.AbstractDocument;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.TextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.ViewPart;

import serp.util.Localizer;

/**
 * A Eclipse view for displaying Kodo messages.
 *
 */
public class KodoView extends ViewPart {

    private static Localizer _loc = Localizer.forPackage(KodoView.class);

    /**
     * These levels index both READABLE and _colorMap; for example, WARN=2 selects READABLE[2] and
     * the color cached under key 2.
     */
    public static final int DEBUG = 0;
    public static final int INFO = 1;
    public static final int WARN = 2;
    public static final int ERROR = 3;
    public static final int FATAL = 4;

    /**
     * PREFIX and POSTFIX surround the level label at the start of every logged line.
     */
    public static final String PREFIX = _loc.get("view.prefix");
    public static final String POSTFIX = _loc.get("view.postfix");

    /**
     * The 5 matches the five level constants DEBUG through FATAL, which index this array.
     */
    private static final String[] READABLE = KodoPlugin.parse(_loc,
        "view.readable", 5);

    /**
     * Maps an Integer level to its lazily created Color; dispose frees these because SWT colors
     * hold native resources.
     */
    private Map _colorMap = new HashMap();
    private TextViewer _viewer;
    private TextViewer _logViewer;
    private Document _doc;
    private Document _logDoc;

    private DocumentOutput _writer;
    private DocumentOutput _logWriter;

    /**
     * The ID of the Kodo view.
     */
    public static final String VIEW_NAME = KodoView.class.getName();

    /**
     * Return the Kodo view, creating and showing it if required.
     */
    static KodoView getView() {
        try {
             IWorkbenchPage page = KodoPlugin.getActivePage();
             // Callers must handle null here, as getConfiguration does.
             if (page == null)
                 return null;
             // show the view if necessary
             KodoView view =
                 (KodoView) page.findView(VIEW_NAME);
             if (view == null) {
                 view = (KodoView) page.showView(VIEW_NAME);
                 page.activate(page.getActivePart());
             }
             page.bringToTop(view);
             // Called on every lookup, so each caller starts with both panes empty.
             view.reset();
             return view;
        }
        catch(PartInitException pie) {
             // A view that fails to open is treated like a missing page: the caller gets null.
             return null;
        }
    }

    /**
     * Return a log factory for use in configuring Kodo.
     */
    LogFactory getLogFactory() {
        // A new factory bound to this view is created on each call.
        return new ViewLogFactory(this);
    }

    /**
     * Creates the view.
     */
    public void createPartControl(Composite parent) {
        // create panel for log
        _doc = new Document();
        _logDoc = new Document();

        // FillLayout gives each of the two groups an equal share of the parent.
        parent.setLayout(new FillLayout());
        Group group = new Group(parent, SWT.NONE);
        group.setText(_loc.get("view.log.label"));
        group.setLayout(new FillLayout());
        _viewer = new TextViewer(group, SWT.READ_ONLY
            | SWT.V_SCROLL | SWT.H_SCROLL);
        _viewer.setDocument(_doc);
        // Text written through getOutputStream uses the INFO color; the other stream, set up
        // below, uses the WARN color.
        _writer = new DocumentOutput(_viewer, _doc, getColor(INFO));

        // create panel for console output
        group = new Group(parent, SWT.NONE);
        group.setText(_loc.get("view.out.label"));
        group.setLayout(new FillLayout());
        _logViewer = new TextViewer(group, SWT.READ_ONLY
            | SWT.V_SCROLL | SWT.H_SCROLL);

        _logViewer.setDocument(_logDoc);
        _logWriter = new DocumentOutput(_logViewer, _logDoc, getColor(WARN));
    }

    /**
     * Clears the docs. Useful before each command.
     */
    public void reset() {
        ((AbstractDocument) _doc).set("");
        ((AbstractDocument) _logDoc).set("");
        // Refresh makes the viewers show the now empty documents.
        _viewer.refresh();
        _logViewer.refresh();
    }

    /**
     * A log for writing messages to the view.
     */
    public Log getOutputLog() {
        // This log writes to the first pane, while getLog writes to the second.
        return new ViewLog(_doc, _viewer);
    }

    /**
     * A log for writing messages to the view.
     */
    public Log getLog() {
        return new ViewLog(_logDoc, _logViewer);
    }

    public DocumentOutput getOutputStream() {
        return _writer;
    }

    public DocumentOutput getErrorStream() {
        return _logWriter;
    }

    public void setFocus() {
    }

    /**
     * Releases all widget references and disposes the cached colors.
     */
    public void dispose() {
        // With these references cleared, the view must not be reset or logged to after disposal.
        _viewer = null;
        _logViewer = null;
        _doc = null;
        _logDoc = null;
        _writer = null;
        _logWriter = null;
        Object key;
        Color c;
        for (Iterator i = _colorMap.keySet().iterator(); i.hasNext();) {
            key = i.next();
            c = (Color) _colorMap.get(key);
            // Null entries exist when getColor was asked for a level outside 0 to 4.
            if (c != null)
                c.dispose();
        }
        _colorMap.clear();
        super.dispose();
    }

    /**
     * Gets the color for the given debug level.
     */
    Color getColor(int type) {
        // The first getColor(WARN) builds a Color from "view.warn.color" and caches it under 2;
        // later calls return that same instance. Any other level matches no case and caches and
        // returns null.
        Color c = (Color) _colorMap.get(new Integer(type));
        if (c == null) {
            Display display = Display.getDefault();
            switch (type) {
                case DEBUG: c = new Color(display, KodoPlugin.parseRGB(_loc,
                    "view.debug.color"));
                    break;
                case INFO: c = new Color(display, KodoPlugin.parseRGB(_loc,
                    "view.info.color"));
                    break;
                case WARN: c = new Color(display, KodoPlugin.parseRGB(_loc,
                    "view.warn.color"));
                    break;
                case ERROR: c = new Color(display, KodoPlugin.parseRGB(_loc,
                    "view.error.color"));
                    break;
                case FATAL: c = new Color(display, KodoPlugin.parseRGB(_loc,
                    "view.fatal.color"));
                    break;
            }
            _colorMap.put(new Integer(type), c);
        }
        return c;
    }

    /**
     * Eclipse log that writes to a view.
     */
    private class ViewLog implements Log {
        private Document _doc;
        private TextViewer _viewer;

        ViewLog(Document doc, TextViewer viewer) {
            _doc = doc;
            _viewer = viewer;
        }

        private void doMsg(Object msg, Throwable t, int type) {
            // For example, msg "x" at WARN with no throwable gives PREFIX + READABLE[2] + POSTFIX
            // + "x" + "\n".
            StringBuffer buff = new StringBuffer(PREFIX);
            buff.append(READABLE[type]);
            buff.append(POSTFIX);
            buff.append(msg);
            if (t != null) {
                buff.append("\n\t");
                buff.append(t.toString());
            }
            buff.append('\n');

            Color c = getColor(type);
            // The old length is the insertion offset, so coloring covers exactly the appended
            // text. For example, if the length is 40 and 12 chars are appended, characters 40 to
            // 51 get colored.
            int length = _doc.getLength();
            try {
                _doc.replace(length, 0, buff.toString());
                // controlRedraw is false here, so the control is redrawn explicitly on the next
                // line.
                _viewer.setTextColor(c, length, buff.length(), false);
                _viewer.getControl().redraw();
            } catch (BadLocationException ble) {
                // On a bad offset the message is dropped and only the stack trace is printed.
                ble.printStackTrace();
            }
        }

        public void fatal(Object msg) {
            // Each single-argument level method passes a null throwable, so no exception line is
            // added.
            fatal(msg, null);
        }

        public void fatal(Object msg, Throwable t) {
            doMsg(msg, t, FATAL);
        }

        public void error(Object msg) {
            error(msg, null);
        }

        public void error(Object msg, Throwable t) {
            doMsg(msg, t, ERROR);
        }

        public void warn(Object msg) {
            warn(msg, null);
        }

        public void warn(Object msg, Throwable t) {
            doMsg(msg, t, WARN);
        }

        public void info(Object msg) {
            info(msg, null);
        }

        public void info(Object msg, Throwable t) {
            doMsg(msg, t, INFO);
        }

        public void debug(Object msg) {
            debug(msg, null);
        }

        public void debug(Object msg, Throwable t) {
            doMsg(msg, t, DEBUG);
        }

        /**
         * Every level except trace reports enabled; trace calls reach a no-op.
         */
        public boolean isFatalEnabled() {
            return true;
        }

        public boolean isErrorEnabled() {
            return true;
        }

        public boolean isInfoEnabled() {
            return true;
        }

        public boolean isWarnEnabled() {
            return true;
        }

        public boolean isDebugEnabled() {
            return true;
        }

        public boolean isTraceEnabled() {
            return false;
        }

        public void trace(Object o) {
            trace(o, null);
        }

        public void trace(Object o, Throwable t) {
            // trace messages are ignored
        }
    }

    /**
     * Log factory handing out logs that write to the view.
     */
    private static class ViewLogFactory extends LogFactoryImpl {

        /**
         * Kept so that each getInstance call can ask this view for a fresh log.
         */
        private final KodoView view;

        private ViewLogFactory(KodoView view) {
            this.view = view;
        }

        public Log getInstance(String name) {
            // The name is ignored: every logger gets a new ViewLog on the view's second pane.
            return view.getLog();
        }
    }
}
