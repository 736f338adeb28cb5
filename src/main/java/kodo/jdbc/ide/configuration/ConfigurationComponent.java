/*
 * Builds a Swing panel for editing a Configuration: a drop-down of property types above a
 * scrolling area that shows one grid of labelled editors per type. getComponent lazily builds the
 * frame in init, which calls initializePanels to group each visible property into a panel keyed by
 * its propertyType (with a suffix for expert properties) and to fill the drop-down; choosing an
 * entry swaps that panel into view. Listeners on each editor write edits straight back into its
 * Value, so the Configuration changes as the user types. validateConfiguration builds a JDO
 * factory from the current settings to check that they work.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.Configuration;
import com.belridex.conf.Value;
import com.belridex.ide.ui.GridPanel;
import com.belridex.ide.ui.PluginComponent;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IconManager;
import com.belridex.ide.util.IdeUtils;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.jdo.JDOException;
import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.runtime.KodoPersistenceManagerFactory;
import kodo.util.FatalUserException;

import serp.util.Localizer;

/**
 * Component for interactively editing a {@link Configuration}.
 *
 */
public class ConfigurationComponent {

    private static final Localizer _loc = Localizer.forPackage
        (ConfigurationComponent.class);
    private static final IconManager _icon = IconManager.forClass
        (ConfigurationComponent.class);

    /**
     * Suffix appended to the type name of expert properties; getAdvanced builds such keys and
     * KeyComparator looks for the suffix to order them.
     */
    public static final String ADVANCED =
        _loc.get("property-advanced");

    private Configuration _config;
    private ClassLoader _loader = null;
    private boolean _useDefault = true;
    /**
     * _select, _panel, _editPanel and _panelMap stay null until init runs on the first
     * getComponent call.
     */
    private JComboBox _select;
    private GridPanel _panel;
    private JPanel _editPanel;
    /**
     * Maps each type key, plain or with the ADVANCED suffix, to the GridPanel holding that type's
     * rows; rebuilt by initializePanels.
     */
    private Map _panelMap;

    /**
     * Construct a <code>ConfigurationComponent</code> that
     * configures a <code>Kodo</code> configuration.
     */
    public ConfigurationComponent(Configuration config) {
        // Plugins load through the calling thread's context class loader, and default-editor mode
        // is on.
        this(config, Thread.currentThread().getContextClassLoader(), true);
    }

    /**
     * Construct a <code>ConfigurationComponent</code> that
     * configures a <code>Kodo</code> configuration.
     *
     * @param config the configuration
     * @param loader used to load plugins
     */
    public ConfigurationComponent(Configuration config, 
        ClassLoader loader, boolean useDefaultEditor) {
        _config = config;
        _loader = loader;
        _useDefault = useDefaultEditor;
    }

    /**
     * Sets the configuration.
     */
    public void fromConfiguration(Configuration config) {
        // Rebuilding needs _panelMap and _select, so this must only be called after getComponent
        // has created them; the old panels are discarded.
        _config = config;
        initializePanels();
    }

    private void init() {
        _select = new JComboBox();
        _select.setEditable(false);

        _panelMap = new HashMap();

        _panel = new GridPanel();
        _panel.gbc.insets = new Insets(5, 8, 5, 8);

        _panel.gbc.anchor = GridBagConstraints.EAST;
        _panel.add(new JLabel(_loc.get("property-select")));

        _panel.gbc.gridx = _panel.gbc.gridx + 1;
        _panel.gbc.anchor = GridBagConstraints.WEST;
        _panel.gbc.weightx = 1;
        _panel.gbc.fill = GridBagConstraints.HORIZONTAL;
        _panel.add(_select);

        // actual panel we'll flip using the dropdown
        _editPanel = new JPanel(new GridLayout(1,1));
        _editPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JScrollPane scroll = new JScrollPane(_editPanel, 
            JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, 
            JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        // Horizontal scrolling is off, so wide editors are narrowed in initializePanels instead.
        scroll.setPreferredSize(new Dimension(400, 430));
        _panel.gbc.gridx = 0;
        _panel.gbc.gridy = _panel.gbc.gridy + 1;
        _panel.gbc.gridwidth = 2;
        _panel.gbc.weighty = 1;
        _panel.gbc.fill = GridBagConstraints.BOTH;
        _panel.gbc.anchor = GridBagConstraints.CENTER;
        _panel.add(scroll);

        _select.addItemListener (new ItemListener () {
            public void itemStateChanged (ItemEvent ae) {
                selectEditPanel();
            }
        });

        initializePanels();
    }

    /**
     * An unknown or null selection, as with an empty drop-down, leaves the edit area blank.
     */
    private synchronized void selectEditPanel() {
        Object item = _select.getSelectedItem();
        GridPanel panel = (GridPanel) _panelMap.get(item);
        _editPanel.removeAll();
        if (panel != null) 
            _editPanel.add(panel);
        _editPanel.revalidate();
        _editPanel.repaint();
    }

    private void initializePanels() {
        _panelMap.clear();
        _select.removeAllItems();
        // vals and props are parallel arrays: the value at index i is edited with the descriptor
        // at index i, so props must be at least as long as vals.
        Value[] vals = _config.getValues();
        PropertyDescriptor[] props = _config.getPropertyDescriptors();
        GridPanel pan;
        String labeltext, tooltip, type;
        boolean expert;
        // Sorted by KeyComparator, so plain types come before advanced ones in the drop-down.
        SortedSet types = new TreeSet(new KeyComparator());
        for (int i = 0; i < vals.length; i++) {
            if (props[i].isHidden())
                continue;

            labeltext = props[i].getDisplayName();
            tooltip = props[i].getShortDescription();
            expert = props[i].isExpert();
            type = (String) props[i].getValue("propertyType");
            // Expert properties go to a separate panel whose key is the type plus the ADVANCED
            // suffix.
            if (expert)
                type = getAdvanced(type);

            pan = (GridPanel) _panelMap.get(type);
            // The first property of a type creates its panel and registers the key, so each key
            // enters types once.
            if (pan == null) {
                pan = new GridPanel();
                _panelMap.put(type, pan);
                types.add(type);
                pan.gbc.fill = GridBagConstraints.HORIZONTAL;
                pan.gbc.insets = new Insets(5, 8, 5, 8);
            }

            // Moves down one row by the previous cell's height; the label goes in column 0 and the
            // editor in column 1.
            pan.gbc.gridy = pan.gbc.gridy + pan.gbc.gridheight;
            pan.gbc.gridx = 0;
            pan.gbc.anchor = GridBagConstraints.EAST;
            pan.gbc.weightx = 0;
            pan.gbc.fill = GridBagConstraints.NONE;

            JLabel label= new JLabel 
                (labeltext + ": ", 
                 SwingConstants.RIGHT);
            label.setFont(FontFactory.plain());
            pan.add (label);

            label.setToolTipText(IdeUtils.wrapToolTip(tooltip));

            Component editorComponent = BeanHelper.findEditorComponent(
                vals[i], props[i], _loader, _useDefault);
            editorComponent.setFont(FontFactory.plain());
            if (editorComponent instanceof JComponent) {
                JComponent c = (JComponent) editorComponent;
                Dimension dim = c.getPreferredSize();
                if (dim != null) {
                    // Editors wider than 200 pixels are capped to that width, keeping their
                    // height, since the scroll pane never scrolls sideways.
                    if (dim.getWidth() > 200)
                        c.setPreferredSize(new Dimension(200, (int)dim.getHeight()));
                }
            }

            // Edits are written back to vals[i] as they happen; there is no separate apply step.
            installListener(editorComponent, vals[i]);

            pan.gbc.gridx = pan.gbc.gridx + 1;
            pan.gbc.anchor = GridBagConstraints.WEST;
            pan.gbc.weightx = 1;
            pan.gbc.weighty = 0;
            pan.gbc.fill  = GridBagConstraints.HORIZONTAL;
            pan.add(editorComponent);
        }

        for (Iterator i = types.iterator(); i.hasNext();)
            _select.addItem(i.next());

        // Each panel ends with a filler row of weighty 1 that takes the spare height, pushing the
        // property rows to the top.
        for (Iterator i = _panelMap.values().iterator(); i.hasNext();) {
            pan = (GridPanel)i.next();
            pan.gbc.gridy = pan.gbc.gridy + 1;
            pan.gbc.weighty = 1;
            pan.gbc.fill = GridBagConstraints.VERTICAL;
            pan.add(new Box(BoxLayout.Y_AXIS));
        }

        // Shows the panel for whatever is now selected, or clears the edit area if nothing is.
        selectEditPanel();
    }

    /**
     * Returns a component that can be used to edit this
     * Configuration.
     */
    public JComponent getComponent() {
        // Built once; later calls return the same panel.
        if (_panel == null)
            init();
        return _panel;
    }

    /**
     *  Installs a listener on the specified component that gets notified upon
     *  changes, which edit the Value.
     */
    private void installListener(final Component c, final Value value) {
        // Only these four component kinds are wired; an editor of any other kind still appears,
        // but its edits never reach the Value.
        if (c instanceof PluginComponent) {
            ((PluginComponent)c).addActionListener(
                createActionListener(value));
        } else if (c instanceof JComboBox) {
            ((JComboBox)c).addActionListener(
                createActionListener(value));
        } else if (c instanceof JCheckBox) {
            ((JCheckBox)c).addActionListener(
                createActionListener(value));
        } else if (c instanceof JTextComponent) {
            ((JTextComponent)c).getDocument().addDocumentListener(
                new DocumentListener() {
                    // Each text component gets its own listener; every insert, removal or
                    // attribute change becomes an ActionEvent with the component as source, so the
                    // text is copied on each keystroke.
                    ActionListener al = createActionListener(value);
                    public void insertUpdate(DocumentEvent e) {
                        al.actionPerformed(
                            new ActionEvent(c, 0, null));
                    }
                    public void removeUpdate(DocumentEvent e) {
                        al.actionPerformed(
                            new ActionEvent(c, 0, null));
                    }
                    public void changedUpdate(DocumentEvent e) {
                        al.actionPerformed(
                            new ActionEvent(c, 0, null));
                    }
                });
        }
    }

    private ActionListener createActionListener(final Value value) {
        return new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object source = e.getSource();
                String val = null;

                // The value is read from the event's source; a text component other than
                // JTextField leaves val null.
                if (source instanceof PluginComponent)
                    val = ((PluginComponent)source).getString();
                else if (source instanceof JCheckBox)
                    val = ((JCheckBox)source).isSelected() + "";
                else if (source instanceof JComboBox)
                    val = ((JComboBox)source).getSelectedItem().toString();
                else if (source instanceof JTextField) {
                    val = ((JTextField)source).getText();
                }

                // A null val means an unrecognised source, and the Value is left unchanged.
                if (val != null)
                    value.setString(val);
            }
        };
    }

    /**
     * Tries to get a connection to the database specified by the
     * current configuration.
     */
    public void validateConfiguration()
        throws JDOException {
        // get loader: the one given, else the thread's context loader
        ClassLoader loader = _loader;
        // Falls back to the context loader only when the component was built with a null loader.
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();
        
        PersistenceManagerFactory pmf = JDOHelper.
            getPersistenceManagerFactory(getConfiguration().
                toProperties(), loader);
        PersistenceManager pm = pmf.getPersistenceManager();
        // The factory made its dictionary through a connection when it was set up, so bad settings
        // fail above as a JDOException; a transaction is begun and rolled back on a manager too.
        pm.currentTransaction().begin();
        pm.currentTransaction().rollback();

        // The factory exists only for this check, so it is closed; any failure while closing is
        // rethrown wrapped in a FatalUserException.
        try {
            ((KodoPersistenceManagerFactory)pmf).close();
        } catch (Exception e) {
            throw new FatalUserException(e.toString(), e);
        }
    }

    /**
     * Retrieves the configuration.
     */
    public Configuration getConfiguration() {
        return _config;
    }

    public static String getAdvanced(String str) {
        // this should _always_ be used to ensure that the string is
        // generated by the same ResourceBundle
        return str + ADVANCED;
    }


    /**
     *  Sample test harness - shows the component in an OK/Cancel dialog.
     *  Clicking OK attempts to validate the configuration.
     */
    public static void main(String[] args)
        throws IOException {
        ConfigurationComponent sampleEditor = new ConfigurationComponent
            (new JDBCConfigurationImpl());

        // getComponent builds the UI before the dialog shows; only OK runs validation, and
        // failures are only printed.
        int result = JOptionPane.showConfirmDialog(null,
            sampleEditor.getComponent(), "Configuration Test",
            JOptionPane.OK_CANCEL_OPTION);

        try {
            if (result == JOptionPane.OK_OPTION)
                sampleEditor.validateConfiguration();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Exits explicitly because the Swing event thread would otherwise keep the JVM running.
        System.exit(0);
    }


    /**
     * Orders type keys for the drop-down. Keys carrying the ADVANCED suffix sort after those
     * without it; otherwise the suffix is cut and names compare in reverse, so "Runtime" comes
     * before "Connection".
     */
    public static class KeyComparator implements Comparator  {

        public KeyComparator()  {
        }
        public int compare (Object o1, Object o2)   {
            if (o1.equals(o2)) return 0;
            String s1 = o1.toString();
            String s2 = o2.toString();
            int i1 = s1.indexOf(ADVANCED);
            int i2 = s2.indexOf(ADVANCED);
            // The product is negative only when exactly one index is -1 and the other positive;
            // returning i1 then gives -1 when o1 is plain, putting it first, and a positive number
            // when o1 is advanced.
            if (i1 * i2 < 0) return i1;
            if (i1 >= 0) s1 = s1.substring(0, i1);
            else if (i2 >= 0) s2 = s2.substring(0, i2);
            return s2.compareTo(s1);
        }
    }
}
