package com.belridex.ide.ui;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Resetable;
import com.belridex.log.LogAdapter;

import java.awt.Color;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.plaf.TabbedPaneUI;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * A factory for logs that are shown in {@link LogPanel}s.
 */
public class LogPanelFactory
	extends LogFactory
	implements MouseListener {

    /**
     * Sentinel a VerbosityProvider returns to leave a new panel at its default level; it is
     * compared in LogImpl.getPanel and never passed to setVerbosity.
     */
    public static final short NO_VERBOSITY = 8888;

    private static final Localizer _loc = Localizer.forPackage
        (LogPanelFactory.class);

    private JPanel _panel;
    private JTabbedPane _tabs;
    private Map _logs = new HashMap();
    private Map _components = new HashMap();
    private boolean _truncate;
    private Set _listeners = new HashSet();
    private VerbosityProvider _provider;

    // menu for setting verbosity
    private SMenu _menu;
    private SMenu _clear;
    private SMenu[] _levels;
    /**
     * Guards _menuX and _menuY, so that the menu actions resolve the tab recorded at the last
     * popup trigger.
     */
    private Object _menuLock = new Integer(0);
    private int _menuX, _menuY;
    private Color _menuSelected, _menuDeselected;

    public LogPanelFactory(boolean truncateNames) {
        this(truncateNames, null);
    }

    public LogPanelFactory(boolean truncateNames, VerbosityProvider provider) {
        // a single cell holds the tabbed pane
        _panel = new JPanel(new GridLayout(1, 1));

        _tabs = new JTabbedPane(JTabbedPane.BOTTOM);
        _tabs.addMouseListener(this);
        _panel.add(_tabs);
        _truncate = truncateNames;
        _provider = provider;
    }

    /**
     * The main component this factory is managing.
     */
    public JComponent getComponent() {
        return _panel;
    }

    /**
     * Calls {@link Resetable#reset} if the {@link VerbosityProvider} is
     * an instance of {@link Resetable}.
     */
    private void clearAll() {
        if (_provider instanceof Resetable)
            ((Resetable) _provider).reset();
    }

    /**
     * Return the menu for a log tab.
     */
    private synchronized SMenu getMenu() {
        if (_menu == null) {
            // create on demand
            _menu = new SMenu.Pop();
            _menu.addItem(IdeConstants.RESET, new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    resetFromMenu();
                }
            });
            _menu.addItem(IdeConstants.CLOSE, new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    closeFromMenu();
                }
            });
            SMenu sub = _menu.get(_loc.get("logpanel-verbosity-menu"));
            // Six level items. Item i sets level i + 1, so the third item sets level 3, and the
            // highlight loop below depends on the same offset.
            _levels = new SMenu[6];
            for (short i = 0; i < _levels.length; i++) {
                final short level = (short) (i + 1);
                _levels[i] = sub.addItem(StringUtils.capitalize
                    (LogAdapter.getLogLevel(level)), new ActionListener() {
                    public void actionPerformed(ActionEvent ae) {
                        verbosityFromMenu(level);
                    }
                });
            }

            _menuSelected = IdeUtils.getColor(_loc, "logpanel-selected");
            // Taken from an item's foreground at creation, before any recoloring, so that
            // highlighted items can be restored to it.
            _menuDeselected = _levels[0].getComponent().getForeground();
        }

        LogImpl log;
        synchronized (_menuLock) {
            log = getLogForCoordinate(_menuX, _menuY);
        }
        // The one popup is shared by all tabs, so it is recolored every time it is shown. Only the
        // item matching the clicked tab's current level is highlighted; if no log is found, none
        // is.
        for (int i = 0; i < _levels.length; i++) {
            if (log == null || log.getVerbosity() != (i + 1))
                _levels[i].getComponent().setForeground(_menuDeselected);
            else {
                // paint using special color to indicate the current level of
                // the panel
                _levels[i].getComponent().setForeground(_menuSelected);
            }
        }
        return _menu;
    }

    /**
     * Returns the menu for the entire log pane.
     */
    private synchronized SMenu getClearMenu() {
        if (_clear == null) {
            // create on demand
            _clear = new SMenu.Pop();
            _clear.addItem(_loc.get("logfactory-clearall"),
                new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    clearAll();
                }
            });
        }
        return _clear;
    }

    /**
     * The {@link VerbosityProvider} for logs created from this factory.
     */
    public VerbosityProvider getVerbosityProvider() {
        return _provider;
    }

    /**
     * The {@link VerbosityProvider} for logs created from this factory.
     */
    public void setVerbosityProvider(VerbosityProvider provider) {
        _provider = provider;
    }

    /**
     * Set the verbosity for a specific log.
     */
    public void setLogVerbosity(String name, short level) {
        // Unknown names are ignored. A log without a panel gets one first, because setVerbosity
        // uses it directly.
        LogImpl log = (LogImpl) _logs.get(name);
        if (log != null) {
            log.getPanel();
            log.setVerbosity(level);
        }
    }

    /**
     * Adds a listener that will be notified when we change a log's verbosity.
     */
    public void addVerbosityListener(VerbosityListener listener) {
        _listeners.add(listener);
    }

    /**
     * Removes a listener that will be notified when we change a log's verbosity.
     */
    public void removeVerbosityListener(VerbosityListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Notifies listeners that the verbosity has changed.
     */
    private void fireVerbosityChanged(String name, short level) {
        // Listeners are called synchronously, in no defined order.
        for (Iterator i = _listeners.iterator(); i.hasNext();)
            ((VerbosityListener) i.next()).verbosityChanged(name, level);
    }

    /**
     * Change the log at the last menu coordinate to use the verbosity level
     * given by the menu listener.
     */
    private void verbosityFromMenu(short level) {
        // Acts on the tab under the recorded popup coordinate, which need not be the selected tab.
        synchronized (_menuLock) {
            LogImpl log = getLogForCoordinate(_menuX, _menuY);
            if (log != null)
                log.setVerbosity(level);
        }
    }

    /**
     * Reset the log at the last menu coordinate.
     */
    private void resetFromMenu() {
        synchronized (_menuLock) {
            LogImpl log = getLogForCoordinate(_menuX, _menuY);
            if (log != null)
                log.reset();
        }
    }

    /**
     * Close the log at the last menu coordinate.
     */
    private void closeFromMenu() {
        synchronized (_menuLock) {
            LogImpl log = getLogForCoordinate(_menuX, _menuY);
            if (log != null)
                log.close();
        }
    }

    /**
     * Return the log whose tab is at the given coordinate, or null.
     */
    private LogImpl getLogForCoordinate(int x, int y) {
        // tabForCoordinate is negative when the point is not over a tab. A log found here has a
        // panel, since _components holds an entry only from getPanel until close.
        synchronized (_tabs) {
            TabbedPaneUI ui = _tabs.getUI();
            int index = ui.tabForCoordinate(_tabs, x, y);
            if (index >= 0) {
                LogImpl log = (LogImpl) _components.get
                    (_tabs.getComponentAt(index));
                return log;
            }
        }
        return null;
    }

    /**
     * Returns the panel for the log named by the given class.
     */
    public Log getInstance(Class clazz) {
        // Always reduced with Strings.getClassName, whether or not _truncate is set.
        return getInstance(Strings.getClassName(clazz.getName()));
    }

    /**
     * Returns the panel for the log with the given name.
     */
    public Log getInstance(String name) {
        // Truncation happens before the lookup, so names that reduce to the same string share one
        // log and one tab.
        if (_truncate)
            name = Strings.getClassName(name);

        LogImpl log;
        // Locked so that concurrent callers asking for one name get the same LogImpl.
        synchronized (_logs) {
            log = (LogImpl) _logs.get(name);
            if (log == null) {
                // Created without a panel; no tab appears until the first isLogEnabled or log
                // call.
                log = new LogImpl(name);
                _logs.put(name, log);
            }
        }

        return log;
    }

    /**
     * Releases the tabs and panels for the created logs.
     */
    public void release() {
        synchronized (_logs) {
            for (Iterator i = _logs.values().iterator(); i.hasNext();)
                ((LogImpl) i.next()).close();
            _logs.clear();
            _components.clear();
            _tabs.removeAll();
        }
    }

    /**
     * Attributes are not supported: get returns null, the name list is empty, and set and remove
     * do nothing.
     */
    public Object getAttribute(String attr) {
        return null;
    }

    public String[] getAttributeNames() {
        return new String[0];
    }

    public void setAttribute(String attr, Object value) {
    }

    public void removeAttribute(String attr) {
    }

    public void mouseEntered(MouseEvent me) {
    }

    public void mouseExited(MouseEvent me) {
    }

    public void mouseReleased(MouseEvent me) {
        // Some platforms report the popup trigger on release; mousePressed ignores other events.
        mousePressed(me);
    }

    public void mouseClicked(MouseEvent me) {
    }

    public void mousePressed(final MouseEvent me) {
        if (!me.isPopupTrigger())
            return;

        // make sure we're over one of the pane tabs
        if (getLogForCoordinate(me.getX(), me.getY()) == null)
            return;

        // The coordinate is stored under the lock that the menu actions read it with.
        synchronized (_menuLock) {
            _menuX = me.getX();
            _menuY = me.getY();
            // show the menu in a later event
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    getMenu().getPopup().show(me.getComponent(), _menuX,
                        _menuY);
                }
            });
        }
    }

    /**
     * Notified whenever a log's verbosity is changed.
     */
    public interface VerbosityListener {
        public void verbosityChanged(String name, short level);
    }

    /**
     * Used to determine the initial verbosity of a log; returning
     * {@link #NO_VERBOSITY} keeps the panel's default.
     */
    public interface VerbosityProvider {
        public short provideVerbosity(String name);
    }

    /**
     * Implementation class.
     */
    private class LogImpl
        extends LogAdapter {

        private String _name;
        private LogPanel _panel = null;

        LogImpl(String name) {
            _name = name;
        }

        /**
         * The first call creates the panel and tab; every later call selects the existing tab, so
         * each log call brings its tab to the front. The provider is consulted only at creation.
         */
        LogPanel getPanel() {
            if (_panel == null) {
                _panel = new LogPanel();
                // Registered before the tab is added, so a coordinate lookup on the new tab can
                // resolve its log.
                _components.put(_panel.getComponent(), LogImpl.this);
                if (_provider != null) {
                    short def = _provider.provideVerbosity(_name);
                    if (def != NO_VERBOSITY)
                        _panel.setVerbosity(def);
                }
                _tabs.add(_name, _panel.getComponent());
            } else
                _tabs.setSelectedComponent(_panel.getComponent());
            return _panel;
        }

        /**
         * After close, the next log call builds a new panel, which again takes the provider's
         * default rather than a level set from the menu.
         */
        synchronized void close() {
            if (_panel != null) {
                _tabs.remove(_panel.getComponent());
                _components.remove(_panel.getComponent());
            }
            _panel = null;
        }

        void reset() {
            if (_panel != null)
                _panel.reset();
        }

        void setVerbosity(short level) {
            _panel.setVerbosity(level);
            // Listeners are told only after the panel has taken the new level.
            fireVerbosityChanged(_name, level);
        }

        short getVerbosity() {
            return _panel.getVerbosity();
        }

        /**
         * Even a level check creates or selects the tab, because it goes through getPanel.
         */
        public boolean isLogEnabled(short level) {
            return getPanel().isLogEnabled(level);
        }

        public void log(short level, String msg, Throwable t) {
            getPanel().log(level, msg, t);
        }
    }
}
