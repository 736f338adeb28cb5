/*
 * Runs a standalone IDE whose desktop pane holds two internal frames: a log panel attached to the
 * configuration's log factory, and a ConfigurationEditor. The IDE supplies a JDBCConfigurationImpl
 * and a class loader that combines this class's loader with the thread's context loader, and the
 * editor reads both when it is constructed. Frame placement is restored through WindowManager at
 * start and recorded again at shutdown. main passes a new instance to Ide.main to start it.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.Configuration;
import com.belridex.ide.Ide;
import com.belridex.ide.ui.LogPanelFactory;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SplashScreen;
import com.belridex.ide.util.WindowManager;

import java.awt.Dimension;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JInternalFrame;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.Icons;

import serp.util.Localizer;
import serp.util.MultiClassLoader;

/**
 * Ide for editing configurations.
 *
 */
public class ConfigurationIde extends Ide {

    private static Localizer _loc = Localizer.forPackage
        (ConfigurationIde.class);
    private static IconManager _icon = IconManager.forClass
        (ConfigurationIde.class);

    private ConfigurationEditor _config;
    private JInternalFrame _configFrame;

    private LogPanelFactory _logFactory;
    private JInternalFrame _logFrame;

    private MultiClassLoader _loader;
    
    public String getName() {
        return _loc.get("configuration-name");
    }

    public ImageIcon getSplashScreen() {
        return Icons.getIde().getIcon("kodologobig.gif");
    }

    /**
     * Supplies the configuration type that ConfigurationEditor casts to ConfigurationImpl and
     * edits.
     */
    protected Configuration newConfiguration() {
        return new JDBCConfigurationImpl();
    }

    public Dimension getDefaultFrameSize() {
        return IdeUtils.getDim(_loc, "configuration-dim");
    }

    public JComponent newContentContainer() {
        return new JDesktopPane();
    }

    public void initialize(JComponent container, SplashScreen splash) {
        JDesktopPane pane = (JDesktopPane) container;
        _logFactory = new LogPanelFactory(true);
        // Attaches the log factory to the configuration before the editor is built.
        getConfiguration().setLogFactory(_logFactory);
        _logFrame = new JInternalFrame(_loc.get("configuration-log"), true,
            false, true, true);
        _logFrame.setContentPane(_logFactory.getComponent());
        // Restores the log frame under the key config-log, passing the localized point and size
        // alongside.
        WindowManager.restore("config-log", _logFrame, IdeUtils.getPoint
            (_loc, "configuration-log-point"), IdeUtils.getDim(_loc,
            "configuration-log-dim"));
        pane.add(_logFrame);
        _logFrame.setVisible(true);

        splash.update(_loc.get("configuration-splash-ui"), 30);
        
        // The loader must exist before the editor is created, because the ConfigurationEditor
        // constructor reads getClassLoader; if it were built later, the editor would receive null.
        _loader = new MultiClassLoader();
        _loader.addClassLoader(getClass().getClassLoader());
        _loader.addClassLoader(Thread.currentThread().
            getContextClassLoader());
        _config = new ConfigurationEditor(this);
        _configFrame = new JInternalFrame(_loc.get("configuration-config"),
            true, false, true, true);
        _configFrame.setContentPane(_config.getComponent());
        WindowManager.restore("config-config", _configFrame, IdeUtils.getPoint
            (_loc, "configuration-config-point"), IdeUtils.getDim(_loc,
            "configuration-config-dim"));
        pane.add(_configFrame);
        _configFrame.setVisible(true);
    }

    protected void shutdown() {
        // Records both frames with WindowManager.
        WindowManager.remember(_logFrame);
        WindowManager.remember(_configFrame);
    }

    public ClassLoader getClassLoader() {
        return _loader;
    }

    public static ConfigurationIde getIde() {
        Ide ide = Ide.getManager().getIde();
        // Throws IllegalArgumentException naming the actual IDE class when another IDE is running.
        // ConfigurationEditor's load and save reach the IDE directory through this method.
        if (!(ide instanceof ConfigurationIde))
            throw new IllegalArgumentException(ide.getClass().getName());
        return (ConfigurationIde) ide;
    }
 
    public static void main(String[] args) {
        ConfigurationIde ide = new ConfigurationIde();
        Ide.main(ide, args);
    }
}
