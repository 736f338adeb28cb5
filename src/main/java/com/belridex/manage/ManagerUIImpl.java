package com.belridex.manage;

import com.belridex.conf.Configuration;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;

import serp.util.Localizer;

/**
 * The ManagerUIImpl instance shows the statistics of its contained
 * Manager instance in a Swing window.
 *
 */
public class ManagerUIImpl
    implements ManagerUI
{
    /**
     * ManagerServerImpl is in this same package, so this reads the same package messages as
     * ManagerUIImpl.class would.
     */
    private static final Localizer s_loc = Localizer.forPackage
        (ManagerServerImpl.class);

    private Log _log;
    private String _name = "Management Interface";     // default
    private Manager _managerInstance;
    private boolean _inited = false;
    private StatisticTabbedPane _contents;

    /**
     * Sets {@link Manager} instance to be monitored.
     */
    public void setManagerInstance (Manager managerInstance)
    {
        _managerInstance = managerInstance;
    }

    public void setName (String name)
    {
        _name = name;
    }

    public void setLog (Log log)
    {
        _log = log;
    }

    private Log getLog ()
    {
        if (_log == null) {
            // Log is null
            _log = new SimpleLog ("com.belridex.Manage");
        }
        return _log;
    }

    public void setConfiguration (Configuration conf)
    {
        setLog (conf.getLog ("com.belridex.Manage"));
    }

    public void startConfiguration()
    {
    }

    public void endConfiguration()
    {
    }

    /**
     * Initialize the visual elements of this tool
     */
    public void init()
    {
        // init() runs only once. The flag is set before the Manager check, so an init that failed
        // for lack of a Manager is not retried.
        if (_inited)
            return;
        _inited = true;

        if (_managerInstance == null) {
            // instance was never set
            getLog().error(s_loc.get("ui-no-manager"));
            return;
        }

        try {
            // Any failure to set the cross-platform look and feel leaves the default one in place.
            UIManager.setLookAndFeel
                (UIManager.getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            // Failed setting look and feel
            // No big deal
            // Just use the default
        }

        _contents = new StatisticTabbedPane (_managerInstance);
    }

    /**
     * Initializes the tool and shows it in a new window.
     *
     */
    public void run()
    {
        // Because init() runs only once, calling it before run() does no harm.
        init();

        JFrame frame = new JFrame (_name);
        frame.getContentPane().add(_contents, BorderLayout.CENTER);
        frame.addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Closing the window exits the whole JVM, including the client thread started
                // alongside it.
                System.exit(0);
            }

        });
        frame.pack();
        frame.setVisible(true);
    }
}
