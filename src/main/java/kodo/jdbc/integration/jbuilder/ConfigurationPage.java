/*
 * Keeps the IDE-wide Kodo configuration as a map from property key to JBuilder GlobalProperty,
 * seeded once from bundled defaults, and shows it in a property page for editing. getConfiguration
 * builds a new configuration object from the map on every call, and that is how the actions get
 * their settings. writeProperties pushes edited values back into the map and can also save them to
 * the active project. The page builds its UI on the first readProperties call and checks the
 * license and the configuration before it reports itself valid.
 */
package kodo.jdbc.integration.jbuilder;

import com.borland.primetime.help.HelpTopic;
import com.borland.primetime.ide.Browser;
import com.borland.primetime.properties.GlobalProperty;
import com.borland.primetime.properties.PropertyPage;
import com.belridex.ide.ui.ExceptionPanel;
import com.belridex.ide.util.IdeUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.configuration.ConfigurationComponent;

import serp.util.Localizer;

/**
 * Configures JDBCConfiguration for JBuilder's IDE.
 */
public class ConfigurationPage
    extends PropertyPage
{
    private static final Localizer _loc = Localizer.forPackage
        (ConfigurationPage.class);

    /**
     * Category given to every GlobalProperty created in setConfiguration.
     */
    private static final String PROPERTY_CATEGORY = "kodo3";

    // static map of known global properties initialized with ide defaults
    private static final Map _globalProps = new HashMap();
    /**
     * Read and set only inside the synchronized initProperties; once true, later calls return at
     * once.
     */
    private static boolean _initialized = false;

    /**
     * The class of the configurations handed out; a test sets one that carries its licence double.
     */
    static Class confClass = JDBCConfigurationImpl.class;

    // UI components
    private JCheckBox _write = null;
    /**
     * Null until the first readProperties call builds the UI; writeProperties and isPageValid
     * dereference it, so they rely on readProperties having run.
     */
    private ConfigurationComponent _config = null;

    public ConfigurationPage()
    {
        super(new GridBagLayout());

        initProperties();
    }

    private static synchronized void initProperties()
    {
        // Both the constructor and getConfiguration call this method, and the flag keeps the map
        // from being seeded more than once.
        if (_initialized) return;

        JDBCConfiguration config = new JDBCConfigurationImpl();
        config.setCaching(false);
        try
        {
            Properties props = new Properties();
            // A missing resource makes load throw; the error is logged and the map is still seeded
            // from the configuration's own values.
            props.load(ConfigurationPage.class.
                getResourceAsStream("jbuilder-default.properties"));
            config.fromProperties(props);
        }
        catch (Exception ioe)
        {
            JBLog.log("Error reading defaults", ioe);
        }

        // fill the global properties map
        setConfiguration(config, true);
        _initialized = true;
    }

    public void readProperties()
    {
        // On later openings the existing component is refreshed from a newly built global
        // configuration instead of being rebuilt.
        if (_config != null)
        {
            _config.fromConfiguration(getConfiguration());
            return;
        }

        // configuration component
        GridBagConstraints gbc = new GridBagConstraints();
        // The component sits at row 0 across both columns and takes all extra space; the checkbox
        // row below is at gridy 2.
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1;
        gbc.weighty = 1;
        gbc.gridwidth = 2;
        gbc.fill = GridBagConstraints.BOTH;

        _config = new ConfigurationComponent(getConfiguration(),
            new JBClassLoader(true), true);
        add(_config.getComponent(), gbc);

        // write checkbox
        gbc.anchor = GridBagConstraints.EAST;
        gbc.gridwidth = 1;
        gbc.gridy = 2;
        gbc.weighty = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        add(new JLabel(_loc.get("config-write-project"),
            SwingConstants.RIGHT), gbc);

        gbc.gridx = 1;
        gbc.weightx = 0;
        gbc.fill = GridBagConstraints.NONE;
        gbc.anchor = GridBagConstraints.WEST;
        _write = new JCheckBox();
        add(_write, gbc);

        // Components were added after construction, so layout and painting are redone.
        revalidate();
        repaint();
    }

    public void writeProperties()
    {
        // The global map is updated first, so a failed project save still leaves the IDE-wide
        // settings changed.
        setConfiguration((JDBCConfiguration) _config.getConfiguration());
        if (_write.isSelected())
        {
            try
            {
                KodoTools.saveProperties(Browser.getActiveBrowser().
                    getActiveProject(), 
                    (JDBCConfiguration) _config.getConfiguration());
            }
            catch (Exception e)
            {
                JBLog.debug(e.toString(), e);
                ExceptionPanel.showErrorDialog(null,
                    _loc.get("config-save-ioe"), IdeUtils.parseThrowable(e));
            }
        }
    }

    /**
     * Return the global configuration.
     */
    public static JDBCConfiguration getConfiguration()
    {
        initProperties();
        Properties props = new Properties();
        // Only GlobalProperty entries with non-null values are copied, so keys with no value fall
        // back to the configuration's own defaults.
        for (Iterator i = _globalProps.keySet().iterator(); i.hasNext();)
        {
            Object key = i.next();
            Object value = _globalProps.get(key);
            if (!(value instanceof GlobalProperty)) continue;
            String val = ((GlobalProperty) value).getValue();
            if (val != null && props.get(key.toString()) == null)
                props.setProperty(key.toString(), val);
        }

        JDBCConfiguration conf;
        try
        {
            // A new instance is returned on each call, so an action can set its own class resolver
            // without changing what other callers get; instantiation failures surface as
            // IllegalStateException carrying only the message text.
            conf = (JDBCConfiguration) confClass.newInstance();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.toString());
        }
        conf.setCaching(false);
        conf.fromProperties(props);
        return conf;
    }

    /**
     * Sets a new global configuration.
     */
    private void setConfiguration(JDBCConfiguration config)
    {
        setConfiguration(config, false);
    }

    private static void setConfiguration(JDBCConfiguration config, 
        boolean init)
    {
        Properties props = config.toProperties();
        for (Iterator i = props.keySet().iterator(); i.hasNext();)
        {
            String key = (String) i.next();
            Object value = props.get(key);
            // Existing GlobalProperty objects are reused, so a key keeps one entry for as long as
            // the map exists.
            GlobalProperty prop = (GlobalProperty) _globalProps.get(key);
            if (prop == null)
            {
                // A new key's initial value comes from the localized entry "configdef-" plus the
                // key, formatted with the user's home directory and a separator; for key "X" the
                // lookup is "configdef-X", and if it throws, the configuration's own value is
                // used.
                String val = getDefaultValue(key, value.toString());
                prop = new GlobalProperty(PROPERTY_CATEGORY, key, val);
                _globalProps.put(key, prop);
            }
            // Outside initialization the configuration's value overwrites the entry, including
            // entries that were just created with a default.
            if (!init && value != null)
                prop.setValue(value.toString());
        }
    }

    private static String getDefaultValue(String key, String value)
    {
        try
        {
            String home = System.getProperty("user.home") 
                + File.separator;
            return _loc.getFatal("configdef-" + key, home);
        }
        catch (Exception e)
        {
            return value;
        }
    }

    public HelpTopic getHelpTopic()
    {
        return KodoTools.getHelpTopic("jbuilder_configuration");
    }

    public boolean isPageValid()
    {
        if (!super.isPageValid())
            return false;
        // The license is checked before the configuration; either failure reports the problem and
        // returns false.
        if (!validateLicenseKey((JDBCConfiguration) _config.
            getConfiguration()))
            return false;
        try
        {
            _config.validateConfiguration();
            return true;
        }
        catch (Exception e)
        {
            ExceptionPanel.showErrorDialog(null,
                _loc.get("config-valid", e.getMessage()), e);
            return false;
        }
    }

    /**
     * Validate the license key of the given configuration.
     */
    private boolean validateLicenseKey(JDBCConfiguration config)
    {
        try
        {
            config.getLicense().assertCapabilities(512);
            return true;
        }
        catch (Exception e)
        {
            reportValidationError("config-license", e);
            return false;
        }
    }

    private void reportValidationError(String msgKey, Throwable t)
    {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer, true));
        String msg = _loc.get(msgKey, writer);
        // The message includes the full stack trace and is wrapped as HTML at 80 columns.
        super.reportValidationError(null, IdeUtils.wrapHtmlText(msg, 80));
    }
}
