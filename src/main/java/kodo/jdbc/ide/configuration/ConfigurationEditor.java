/*
 * Builds a Swing panel around a ConfigurationComponent that is seeded from the running IDE's
 * configuration and class loader. Its buttons load properties from a file into the component,
 * store the component's current configuration to a file, and validate it. The panel is built on
 * the first getComponent call and reused after that. Load reads a properties file into a fresh
 * JDBCConfigurationImpl and copies that into the component, while save takes the component's
 * configuration back out as properties. Validation runs on an IdeWorker while a status task is
 * shown, and failures in these actions are passed to the IDE manager's raiseError.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.Configuration;
import com.belridex.conf.ConfigurationImpl;
import com.belridex.ide.Ide;
import com.belridex.ide.ui.GridPanel;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeWorker;
import com.belridex.ide.util.SFileFilter;
import com.belridex.ide.util.StatusTask;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import kodo.jdbc.conf.JDBCConfigurationImpl;

import serp.util.Files;
import serp.util.Localizer;

/**
 * Editor for loading, saving and validating a configuration.
 *
 */
public class ConfigurationEditor {

    static final Localizer _loc = Localizer.forPackage
        (ConfigurationEditor.class);

    /**
     * Holds the edited configuration. Load, save and validate all go through this one component,
     * so it is the only state the three buttons share.
     */
    ConfigurationComponent _configuration;
    /**
     * Stays null until getComponent first runs init.
     */
    private GridPanel _panel = null;

    /**
     * Casts the IDE's configuration to ConfigurationImpl, so a Configuration of another type fails
     * here with ClassCastException. ConfigurationIde creates its class loader before calling this
     * constructor, so the loader is passed in already set.
     */
    public ConfigurationEditor(ConfigurationIde ide) {
        _configuration = new ConfigurationComponent((ConfigurationImpl)
            ide.getConfiguration(), ide.getClassLoader(), true);
    }
    
    /**
     * Calls init only on first use, so later calls return the same panel with the same buttons.
     */
    public JComponent getComponent() {
        if (_panel == null)
            init();
        return _panel;
    }

    private synchronized void validate() {
        // The status task is added before the worker starts and marked done in the worker's
        // finally block, so it ends whether validation succeeds or throws.
        final StatusTask task = Ide.getManager().getStatus().addTask
            (_loc.get("editor-validating"));
        
        IdeWorker worker = new IdeWorker() {
            public Object construct() {
                try {
                    // Only RuntimeException is caught, and the success dialog is reached only when
                    // validateConfiguration returns normally.
                    _configuration.validateConfiguration();
                    JOptionPane.showMessageDialog(Ide.getManager().getFrame (), 
                        _loc.get("editor-validated"), 
                        _loc.get("editor-validated"), 
                        JOptionPane.PLAIN_MESSAGE);
                } catch (RuntimeException re) {
                    Ide.getManager ().raiseError(_loc.get("editor-validation"), 
                        re);
                    return null;
                } finally {
                    task.done ();
                }
                return null;
            }
        };
        worker.start();
    }

    /**
     * Load a configuration from a file.
     */
    private void load() {
        // Starts in the IDE's directory. getIde throws if the running IDE is not a
        // ConfigurationIde.
        JFileChooser chooser = new JFileChooser(
            ConfigurationIde.getIde().getConfig().getIdeDir());
        chooser.setFileFilter(
            SFileFilter.getFileFilter(_loc, "editor-filter"));
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        // Any result other than APPROVE_OPTION (0), such as cancel, returns without touching the
        // configuration.
        if (0 != chooser.showOpenDialog(Ide.getManager().getFrame()))
            return;

        File f = chooser.getSelectedFile();
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            Properties props = new Properties();
            props.load(is);
            // The file's properties go into a fresh configuration built with false, and only then
            // are its values copied into the component. A failure while reading or parsing the
            // file therefore happens before fromConfiguration, and the component is left
            // unchanged.
            JDBCConfigurationImpl conf = new JDBCConfigurationImpl(false);
            conf.fromProperties(props);
            _configuration.fromConfiguration(conf);
        } catch (Exception e) {
            Ide.getManager().raiseError(_loc.get("editor-ioe-load",
                f), e);
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Save a configuration to a file.
     */
    private void save() {
        JFileChooser chooser = new JFileChooser(ConfigurationIde.getIde().
            getConfig().getIdeDir());
        chooser.setFileFilter(SFileFilter.getFileFilter(_loc, 
            "editor-filter"));
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        if (0 != chooser.showSaveDialog(Ide.getManager().getFrame()))
            return;

        File f = chooser.getSelectedFile();
        OutputStream os = null;
        try {
            // Calls Files.backup on the target before FileOutputStream opens it, because opening
            // the stream truncates an existing file.
            Files.backup(f);
            os = new FileOutputStream(f);
            Configuration conf = _configuration.getConfiguration();
            Properties props = conf.toProperties();
            props.store(os, _loc.get("editor-comment"));
            os.flush();
            // Closing here and setting os to null makes the finally block skip a second close. If
            // store or flush throws, os is still set and finally closes it.
            os.close();
            os = null;
        } catch (Exception e) {
            Ide.getManager().raiseError(_loc.get("editor-ioe-save", f), e);
        } finally {
            try {
                if (os != null) os.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * The panel's shared gbc object is changed in place before each add, so each setting lasts
     * until it is reassigned. Reordering these steps changes the layout.
     */
    private void init() {
        _panel = new GridPanel();

        GridBagConstraints gbc = _panel.gbc;
        gbc.gridwidth = 2;
        gbc.insets = new Insets(10, 20, 10, 20);
        gbc.weightx = 1.0;
        gbc.fill = GridBagConstraints.BOTH;
        // The read-only help text spans both columns, wraps at word boundaries and takes the
        // panel's background colour.
        JTextArea area = new JTextArea(_loc.get("editor-help"), 2, 20);
        area.setBackground(_panel.getBackground());
        area.setEditable(false);
        area.setFont(FontFactory.plain());
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        _panel.add(area);

        gbc.gridwidth = 1;
        gbc.weighty = 1.0;
        gbc.gridy++;
        // The configuration component sits in the first column and spans four rows, leaving room
        // for the three buttons stacked beside it.
        gbc.gridheight = 4;
        JComponent configComponent = _configuration.getComponent();
        configComponent.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createEtchedBorder(),
            BorderFactory.createEmptyBorder(5, 10, 5, 10)));
        _panel.add(configComponent);
        // The buttons go into column 1, stretch only horizontally and take no extra space. Each
        // one gets its own row as gridy advances.
        gbc.gridx = 1;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridheight = 1;

        JButton button = new JButton(_loc.get("editor-load"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                load();
            }
        });
        _panel.add(button);

        gbc.gridy++;
        button = new JButton(_loc.get("editor-save"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                save();
            }
        });
        _panel.add(button);

        gbc.gridy++;
        button = new JButton(_loc.get("editor-validate"));
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                validate();
            }
        });
        _panel.add(button);
    }
}
