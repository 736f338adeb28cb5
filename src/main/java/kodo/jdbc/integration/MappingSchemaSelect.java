/*
 * Builds a Swing form for mapping-tool schema options: a schema action chooser, check boxes for
 * dropping unused components, ignoring errors and reading the schema, and a schema file field with
 * a save-file chooser. getComponent builds the form lazily, and the getters throw
 * IllegalStateException until it has run. configureTool copies the choices onto a MappingTool and,
 * when a file path was entered, opens a buffered writer on that file. The static configureByDialog
 * methods show the form in a modal OK/Cancel dialog and then configure the tool. main runs that
 * dialog with a default configuration and the refresh action.
 */
package kodo.jdbc.integration;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.GridPanel;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.ide.schema.SchemaActionSelect;
import kodo.jdbc.meta.MappingTool;

import serp.util.Localizer;

/**
 * A component for selecting mapping and schema options.
 */
public class MappingSchemaSelect {
    /**
     * mappingSchemaSelectClass is declared further down without an initializer, so the value
     * assigned here during static initialization is kept and reused.
     */
    static final Localizer _loc = Localizer.forPackage
        (MappingSchemaSelect.mappingSchemaSelectClass == null 
        ? MappingSchemaSelect.mappingSchemaSelectClass = classForName("kodo.jdbc.integration.MappingSchemaSelect") 
        : MappingSchemaSelect.mappingSchemaSelectClass);

    private SchemaActionSelect _schema;
    private JCheckBox _read;
    private JCheckBox _dropUnused;
    private JCheckBox _ignore;
    private JTextField _file;
    private JPanel _panel;

    public MappingSchemaSelect(String defaultAction) {
        // Only the schema action selector is created here; the rest of the form is built on the
        // first getComponent call.
        _schema = new SchemaActionSelect(defaultAction, true);
    }

    /**
     * Returns the main component of this configurator, if you want
     * to add it to your own panel. In this case, it is up to you
     * to use {@link #getSchemaAction}, {@link #getReadSchema}, etc
     * in the same way that you could call {@link #configureTool}.
     */
    public Component getComponent() {
        if (_panel == null)
            init();
        return _panel;
    }

    /**
     * Guards every getter, because the check boxes and the text field are null until init runs.
     */
    private void assertInit() {
        if (_panel == null)
            throw new IllegalStateException("<init>");
    }

    public String getSchemaAction() {
        assertInit();
        return _schema.getSchemaAction();
    }

    /**
     * Returns the raw text, which may be empty; configureTool treats empty as no schema file.
     */
    public String getSchemaFile() {
        assertInit();
        return _file.getText();
    }

    public boolean getReadSchema() {
        assertInit();
        return _read.isSelected();
    }

    public boolean getDropUnusedComponents() {
        assertInit();
        return _dropUnused.isSelected();
    }

    public boolean getIgnoreErrors() {
        assertInit();
        return _ignore.isSelected();
    }

    /**
     * Configures the given tool based on the user's selection.
     * Returns the writer given to the tool for the schema file,
     * which is not flushed or closed yet, or null if no schema
     * file was chosen.
     */
    public Writer configureTool(MappingTool tool)
        throws IOException {
        Writer writer = null;
        // Each getter calls assertInit, so configureTool throws IllegalStateException if
        // getComponent has never been called.
        tool.setSchemaAction(getSchemaAction());
        tool.setReadSchema(getReadSchema());
        tool.setIgnoreErrors(getIgnoreErrors());
        tool.setDropUnusedComponents(getDropUnusedComponents());

        String file = getSchemaFile();
        // Constructing the FileWriter creates or truncates the file right away, before the tool
        // runs. The returned writer is left open for the caller.
        if (!IdeUtils.isEmpty(file)) {
            File f = new File(file);
            writer = new BufferedWriter(new FileWriter(f));
            tool.setSchemaWriter(writer);
        }
        return writer;
    }

    private void init() {
        GridPanel panel = new GridPanel();
        // The shared constraints in panel.gbc are changed before each add to place the next
        // component.
        GridBagConstraints gbc = panel.gbc;
        gbc.insets = new Insets(4, 2, 4, 2);
        gbc.weightx = 1;
        gbc.weighty = 1;
        // The schema action selector spans a three-by-three block of cells and stretches in both
        // directions.
        gbc.gridheight = 3;
        gbc.gridwidth = 3;
        gbc.fill = gbc.BOTH;
        panel.add(_schema.getComponent());

        gbc.anchor = gbc.EAST;
        gbc.gridx = 0;
        // Moves down past the selector's three rows, then resets span, fill and weight so each
        // label and check box takes a single fixed cell.
        gbc.gridy += gbc.gridheight;
        gbc.fill = gbc.NONE;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        panel.add(SLabel.getJLabel(_loc, "mappingschema-drop"));

        _dropUnused = new JCheckBox();
        gbc.anchor = gbc.WEST;
        gbc.gridx++;
        panel.add(_dropUnused);

        gbc.anchor = gbc.EAST;
        gbc.gridx = 0;
        gbc.gridy++;
        panel.add(SLabel.getJLabel(_loc, "mappingschema-ignore"));

        _ignore = new JCheckBox();
        gbc.anchor = gbc.WEST;
        gbc.gridx++;
        panel.add(_ignore);

        gbc.anchor = gbc.EAST;
        gbc.gridx = 0;
        // gridheight is already 1 at this point, so this moves down a single row, the same as
        // gridy++ above.
        gbc.gridy += gbc.gridheight;
        gbc.fill = gbc.NONE;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        panel.add(SLabel.getJLabel(_loc, "mappingschema-read"));

        _read = new JCheckBox();
        gbc.anchor = gbc.WEST;
        gbc.gridx++;
        panel.add(_read);

        gbc.gridx = 0;
        gbc.gridy += gbc.gridheight;
        gbc.weighty = 0;
        gbc.weightx = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        // The file row holds a label, then a text field that alone takes extra width (weightx 1),
        // then a centered select button.
        gbc.fill = gbc.HORIZONTAL;
        panel.add(SLabel.getJLabel(_loc, "mappingschema-file"));
        gbc.gridx++;
        gbc.weightx = 1;
        _file = new JTextField(10);
        panel.add(_file);
        gbc.gridx++;
        gbc.weightx = 0;
        gbc.anchor = gbc.CENTER;
        gbc.fill = gbc.NONE;
        JButton button = new JButton(IdeConstants.SELECT);
        button.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
                handleFile();
            }
        });
        panel.add(button);

        _panel = panel;
    }

    /**
     * Shows a save dialog filtered to directories and to names whose lower-cased form ends with
     * the localized extension. On approval it copies the chosen path into the file field;
     * otherwise the field is left unchanged.
     */
    private void handleFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileFilter() {

            public boolean accept(File f) {
                return f.isDirectory()
                    || f.getName().toLowerCase().endsWith(_loc.get("mappingschema-ext"));
            }

            public String getDescription() {
                return _loc.get("mappingschema-desc");
            }
        });
        // The panel's parent is used as the dialog owner; it is null if the form has not been
        // added to a container.
        if (JFileChooser.APPROVE_OPTION != chooser.showSaveDialog(_panel.
                getParent()))
            return;
        _file.setText(chooser.getSelectedFile().getPath());
    }

    /**
     * Shows the selection dialog and returns the confirmed selection,
     * or null if the dialog was cancelled or closed.
     */
    public static MappingSchemaSelect configureByDialog(Component owner, 
        String defaultAction) {
        // getComponent builds the form before it is handed to the option pane, so the getters work
        // after the dialog closes.
        MappingSchemaSelect sel = new MappingSchemaSelect(defaultAction);
        JOptionPane pane = new JOptionPane(sel.getComponent(), 
            JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
        // show blocks until the modal dialog is closed.
        pane.createDialog(owner, _loc.get("mappingschema-title")).show();
        Object val = pane.getValue();
        // getValue is null when the window is closed without a button, and Integer CANCEL_OPTION
        // after Cancel. Any other value, such as OK, returns the form.
        if ((val != null) && !new Integer(JOptionPane.CANCEL_OPTION).
                equals(val))
            return sel;
        return null;
    }

    /**
     * Presents a user dialog for configuring the given mapping
     * tool.
     */
    public static boolean configureByDialog(Component owner, MappingTool tool,
        String defaultAction)
        throws IOException {
        // Returns false without changing the tool when the dialog was cancelled or closed.
        MappingSchemaSelect sel = configureByDialog(owner, defaultAction);
        if (sel == null)
            return false;
        sel.configureTool(tool);
        return true;
    }

    public static void main(String[] args)
        throws Exception {
        // Configures a tool built on a fresh default JDBC configuration, with refresh as the
        // preselected action, then exits the JVM explicitly.
        MappingTool tool = new MappingTool(new JDBCConfigurationImpl());
        configureByDialog(null, tool, "refresh");
        System.exit(0);
    }

    static Class mappingSchemaSelectClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
