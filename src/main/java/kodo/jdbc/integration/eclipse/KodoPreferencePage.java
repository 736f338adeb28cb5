/*
 * Builds an Eclipse preference page with an editor for each configuration property listed under
 * the localized "preferences.configurables" key, and turns the stored preferences back into a JDBC
 * configuration. The constructor binds the page to the plugin's preference store and seeds store
 * defaults from a fresh JDBCConfigurationImpl. createFieldEditors then adds one integer, boolean
 * or string editor per listed property, plus a file chooser keyed by FILE. The static
 * getConfiguration instantiates confClass, loads the chosen properties file if one is set,
 * overlays each property the store holds with its typed value, and applies the result.
 * getValueType picks the editor type, default type and read-back type, so all three agree for a
 * given property.
 */
package kodo.jdbc.integration.eclipse;

import com.belridex.conf.BooleanValue;
import com.belridex.conf.IntValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.StringValue;
import com.belridex.conf.Value;
import com.belridex.ide.IdeException;
import com.belridex.ide.util.IdeUtils;

import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.FileFieldEditor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Preference page for configuring Kodo from within Eclipse.
 *
 */
public class KodoPreferencePage
    extends FieldEditorPreferencePage
    implements IWorkbenchPreferencePage {

    private static Localizer _loc = Localizer.forPackage
        (KodoPreferencePage.class);
    /**
     * Preference key under which the file chooser stores the path of an optional properties file;
     * getConfiguration loads that file before overlaying the other preferences.
     */
    private static final String FILE = Strings.getPackageName
        (KodoPreferencePage.class) + "File";

    // store preferences for each value to match its type
    private static final int TYPE_STRING = 0;
    private static final int TYPE_INT = 1;
    private static final int TYPE_BOOLEAN = 2;

    // the set of config values we expose
    private static Set fields = null;
    /**
     * The class of the configurations made here; a test may set a licensed one.
     */
    static Class confClass = JDBCConfigurationImpl.class;
    /**
     * Read once when the class loads; getFields turns this array into the set that decides which
     * properties get editors and defaults.
     */
    private static final String[] configurables = KodoPlugin.parse
        (_loc, "preferences.configurables");

    /**
     * Constructor; uses the kodo plugin preference store.
     */
    public KodoPreferencePage() {
        // GRID has the page lay its field editors out as label and control columns.
        super(GRID);
        setPreferenceStore(getStore());
        setDescription(_loc.get("preferences.description"));
        // Defaults go into the store before the page builds its editors in createFieldEditors, so
        // editors and "Restore Defaults" find values for unset keys.
        initializeDefaults();
    }

    /**
     * Return the kodo preference store.
     */
    private static IPreferenceStore getStore() {
        return KodoPlugin.getDefault().getPreferenceStore();
    }

    /**
     * Return the set of configuration properties supported by the preference
     * page.
     */
    private static Set getFields() {
        // Built on first use and cached in the static field for later calls; a property listed
        // twice collapses to one entry.
        if (fields == null) {
            Set fs = new HashSet();
            for (int i = 0; i < configurables.length; i++)
                fs.add(configurables[i]);
            fields = fs;
        }
        return fields;
    }

    /**
     * Return a configuration based on Kodo plugin preferences.
     */
    public static JDBCConfiguration getConfiguration() {
        IPreferenceStore store = getStore();
        JDBCConfiguration conf;
        try {
            // confClass needs an accessible no-argument constructor. Any failure, including a
            // class that is not a JDBCConfiguration, is rethrown as IdeException.
            conf = (JDBCConfiguration) confClass.newInstance();
        } catch (Exception e) {
            throw new IdeException(e);
        }
        conf.setCaching(false);
        Value[] values = conf.getValues();
        Properties props = new Properties();

        String file = store.getString(FILE);
        // When a path is set, it must name an existing file; a missing file raises IdeException
        // rather than falling back to the store alone.
        if (!IdeUtils.isEmpty(file)) {
            File f = new File(file);
            if (!f.exists())
                throw new IdeException(new IOException(
                    _loc.get("preferences-nofile", f)));
            try {
                InputStream is = new FileInputStream(f);
                props.load(is);
                is.close();
            } catch (IOException ioe) {
                throw new IdeException(_loc.get("preferences-ioe", f), ioe);
            }
        }

        for (int i = 0; i < values.length; i++) {
            // Store values are set after the file is loaded, so they win on shared keys. For
            // example, if the file has X=a and the store holds X=b, props ends with X=b.
            if (store.contains(values[i].getProperty())) {
                String value = null;
                switch (getValueType(values[i])) {
                    case TYPE_INT:
                        // Properties holds only strings, so typed values are turned into text
                        // first; for example, 10 becomes "10" and true becomes "true".
                        value = "" + store.getInt(values[i].getProperty());
                        break;
                    case TYPE_BOOLEAN:
                        value = "" + store.getBoolean(values[i].getProperty());
                        break;
                    default:
                        value = store.getString(values[i].getProperty());
                }
                props.setProperty(values[i].getProperty(), value);
            }
        }

        conf.fromProperties(props);
        // getView may open the view, and it clears both of its panes whenever it returns one. With
        // no active page it returns null, and the configuration keeps its own log factory.
        KodoView view = KodoView.getView();
        if (view != null)
            conf.setLogFactory(KodoView.getView().getLogFactory());
        return conf;
    }

    /**
     * Initialize the default values for the page from a default configuration.
     */
    private void initializeDefaults() {
        IPreferenceStore store = getPreferenceStore();
        // Defaults always come from JDBCConfigurationImpl, not from confClass.
        JDBCConfiguration conf = new JDBCConfigurationImpl();
        Value[] values = conf.getValues();
        for (int i = 0; i < values.length; i++) {
            if (getFields().contains(values[i].getProperty())) {
                switch (getValueType(values[i])) {
                    case TYPE_INT:
                        store.setDefault(values[i].getProperty(),
                            ((IntValue) values[i]).get());
                        break;
                    case TYPE_BOOLEAN:
                        store.setDefault(values[i].getProperty(),
                            ((BooleanValue) values[i]).get());
                        break;
                    default:
                        // A value whose string form is null gets no default, so its key stays
                        // unset until the user enters something.
                        String strValue = values[i].getString();
                        if (strValue != null)
                            store.setDefault(values[i].getProperty(), strValue);
                }
            }
        }
    }

    /**
     * Create field editors for all configurable properties.
     */
    public void createFieldEditors() {
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl();
        conf.setCaching(false);
        Value[] values = conf.getValues();
        // Display names are taken by index, so this relies on getPropertyDescriptors listing
        // descriptors in the same order as getValues.
        PropertyDescriptor[] pds = conf.getPropertyDescriptors();
        for (int i = 0; i < values.length; i++) {
            if (getFields().contains(values[i].getProperty())) {
                switch (getValueType(values[i])) {
                    case TYPE_INT:
                        addField(new IntegerFieldEditor(values[i].getProperty(),
                            pds[i].getDisplayName(), getFieldEditorParent()));
                        break;
                    case TYPE_BOOLEAN:
                        addField(
                            new BooleanFieldEditor(values[i].getProperty(),
                            pds[i].getDisplayName(), getFieldEditorParent()));
                        break;
                    default:
                        addField(new StringFieldEditor(values[i].getProperty(),
                            pds[i].getDisplayName(), getFieldEditorParent()));
                }
            }
        }
        // The file chooser is added after all property editors, so it appears last on the page.
        addField(new FileFieldEditor(FILE, _loc.get("preferences-file"),
            getFieldEditorParent()));
    }

    /**
     * Initialize the preference page.
     */
    public void init(IWorkbench workbench) {
    }

    /**
     * Return the TYPE_XXX constant for the given value.
     */
    private static int getValueType(Value v) {
        // PluginValue is edited and stored as its string form. Any Value type not matched here
        // throws IllegalArgumentException, which aborts the caller's loop over values.
        if (v instanceof StringValue || v instanceof PluginValue)
            return TYPE_STRING;
        if (v instanceof BooleanValue)
            return TYPE_BOOLEAN;
        if (v instanceof IntValue)
            return TYPE_INT;
        throw new IllegalArgumentException(v + "");
    }
}
