/*
 * Runs one schema tool operation, chosen by the user, against the repository's schema group.
 * doAction builds and shows a modal ConfigComponent whose item listener copies each choice into a
 * Config as it changes. Only the Run button marks the dialog valid, so closing the window any
 * other way leaves the choices unused. After an OK/Cancel confirmation that repeats the chosen
 * settings, a SchemaTool is built from the IDE's JDBC configuration and given the ignore-errors
 * and drop-tables flags. The integer action code then picks which tool method runs, and SQL
 * failures are rethrown as IdeException.
 */
package kodo.jdbc.ide.meta.actions;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.IdeException;
import com.belridex.ide.ui.NumberValue;
import com.belridex.ide.ui.NumberValueBox;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.sql.SQLException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import kodo.jdbc.ide.meta.MetaDataIde;
import kodo.jdbc.ide.meta.explorer.SchemaExplorer;
import kodo.jdbc.ide.meta.explorer.SchemaRootAction;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SchemaTool;

import serp.util.Localizer;

/**
 * Action that allows control over the {@link SchemaTool} from within the IDE.
 */
public class SchemaToolAction
    implements SchemaRootAction
{
    /**
     * Action codes held in Config.action and carried by the dialog's choice box. doAction,
     * getActionString and ConfigComponent.update each switch on these five values, so a new code
     * needs a case in all three and an entry in the choice box list.
     */
    public static final int ADD = 0;
    public static final int REFRESH = 1;
    public static final int CREATE = 2;
    public static final int RETAIN = 3;
    public static final int DROP = 4;

    private static final Localizer _loc = Localizer.forPackage(SchemaToolAction.class);
    private IdeMappingRepository _repos;
    private SchemaExplorer _exp;


    /**
     * The repository supplies the schema group the tool works on, and the explorer's component is
     * the parent for both dialogs.
     */
    public SchemaToolAction(IdeMappingRepository repos, SchemaExplorer exp) {
        _repos = repos;
        _exp = exp;
    }


    public String getLabel() {
        return _loc.get("schematool-label");
    }


    public boolean isEnabled() {
        return true;
    }


    public void doAction(SchemaGroup group) {
        // get our custom parameters
        ConfigComponent component = new ConfigComponent();
        // show must come before isValid, getConfig and dispose, because initComponents is what
        // creates the Config and the dialog.
        component.show();

        Config config = null;

        // _valid becomes true only through finish, which only the Run button calls. A window close
        // just hides the dialog, so config stays null and the method returns below.
        if (component.isValid())
            config = component.getConfig();
        // The dialog is released whether or not the user pressed Run.
        component.dispose();

        if (config == null)
            return;

        // showConfirmDialog returns 0 (OK_OPTION) only for OK. Cancel returns 2 and closing the
        // dialog returns -1, and both stop the action here.
        if (0 != JOptionPane.showConfirmDialog(_exp.getComponent(),
            config.getConfirmString(), _loc.get("schematool-confirm-title"),
            JOptionPane.OK_CANCEL_OPTION))
            return;

        SchemaTool tool = new SchemaTool
            (MetaDataIde.getIde().getJDBCConfiguration());
        // The schema group is taken from the repository; the group argument is not consulted.
        tool.setSchemaGroup(_repos.getSchemaGroup());
        tool.setIgnoreErrors(config.ignore);
        tool.setDropTables(config.drop);

        try {
            // A code outside 0 to 4 matches no case, so no tool method runs and no error is
            // raised.
            switch (config.action) {
                case ADD:
                    tool.add();
                    break;
                case REFRESH:
                    tool.refresh();
                    break;
                case CREATE:
                    tool.createDB();
                    break;
                case RETAIN:
                    tool.retain();
                    break;
                case DROP:
                    tool.drop();
                    break;
            }
        } catch (SQLException sqle) {
            // SQLException is checked, so it is wrapped in the IDE's exception type with a
            // localized message and the original cause.
            throw new IdeException(_loc.get("schematool-error"), sqle);
        }
    }


    /**
     * Maps an action code to the same label the choice box shows, for use in the confirmation
     * text; an unknown code throws IllegalStateException.
     */
    private String getActionString(int action) {
        switch (action) {
            case ADD:
                return _loc.get("schematool-add");
            case REFRESH:
                return _loc.get("schematool-refresh");
            case CREATE:
                return _loc.get("schematool-create");
            case RETAIN:
                return _loc.get("schematool-retain");
            case DROP:
                return _loc.get("schematool-drop");
            default:
                throw new IllegalStateException();
        }
    }

    /**
     * A class that encapsulates the options that will be used to configure
     * the SchemaToolAction when it is run.
     */
    private class Config {
        /**
         * initComponents uses these defaults as the starting widget states, so a fresh dialog
         * always opens on Add with both boxes clear.
         */
        int action = ADD;
        boolean ignore = false;
        boolean drop = false;

        /**
         * The booleans become "true" or "false" by string concatenation; for example action DROP
         * with ignore on and drop off passes the drop label, "true" and "false" as the three
         * message arguments.
         */
        public String getConfirmString() {
            return _loc.get("schematool-confirm",
                getActionString(action), ignore + "", drop + "");
        }
    }

    /**
     * A dialog that is used to configure a {@link Config} object. The user
     * input is stored in the config object as the user makes it.
     */
    class ConfigComponent
        implements ItemListener
    {
        /**
         * Each of these is replaced every time initComponents runs, so each show starts from a new
         * Config.
         */
        private Config _config;
        private JDialog _dialog;
        private NumberValueBox _action;
        private JTextArea _desc;
        private JCheckBox _drop, _ignore;

        private ConfigComponent() {
        }

        /**
         * Stays false unless finish runs, which is how doAction tells a Run from a plain window
         * close.
         */
        private boolean _valid = false;

        public synchronized void show() {
            initComponents();
            IdeUtils.showDialog(_dialog);
        }

        public void dispose() {
            _dialog.dispose();
        }

        public Config getConfig() {
            return _config;
        }

        /**
         * Fills the help area with the description of the action currently selected in the box; an
         * unknown code throws IllegalStateException.
         */
        private void update() {
            String text;

            switch (_action.getIntValue()) {
                case ADD:
                    text = _loc.get("schematool-add-desc");
                    break;
                case REFRESH:
                    text = _loc.get("schematool-refresh-desc");
                    break;
                case CREATE:
                    text = _loc.get("schematool-create-desc");
                    break;
                case RETAIN:
                    text = _loc.get("schematool-retain-desc");
                    break;
                case DROP:
                    text = _loc.get("schematool-drop-desc");
                    break;
                default:
                    throw new IllegalStateException();
            }
            _desc.setText(text);
        }

        private void initComponents() {
            _config = new Config();

            // The dialog is modal and owned by the frame that contains the explorer's component.
            _dialog = new JDialog
                (JOptionPane.getFrameForComponent(_exp.getComponent()),
                    _loc.get("schematool-title"), true);

            JPanel contentPanel = new JPanel();
            _dialog.setContentPane(contentPanel);

            JPanel panel = new JPanel(new GridBagLayout());
            contentPanel.add(panel);
            panel.setBorder(BorderFactory.createCompoundBorder
                (BorderFactory.createTitledBorder
                    (_loc.get("schematool-configure")),
                    BorderFactory.createEmptyBorder(12, 15, 12, 15)));

            // Closing the window only hides the dialog and does not call finish, so the
            // configuration is treated as cancelled.
            _dialog.setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

            // Grid rows are: label and choice box on row 0, the help text across both columns on
            // row 1, the two check boxes on rows 2 and 3, and the centred Run button on row 4.
            GridBagConstraints gbc = new GridBagConstraints();
            gbc.insets = new Insets(4, 10, 4, 10);
            gbc.anchor = GridBagConstraints.WEST;
            gbc.gridx = 0;
            gbc.gridy = 0;
            gbc.gridwidth = 1;
            gbc.gridheight = 1;
            gbc.weightx = 0;
            gbc.weighty = 0;
            gbc.fill = GridBagConstraints.NONE;

            JLabel label = SLabel.getJLabel(_loc, "schematool-action");
            panel.add(label, gbc);
            gbc.gridx += gbc.gridwidth;

            // The entries follow the code order 0 to 4, and the box starts on _config.action,
            // which is ADD for a new Config.
            _action = new NumberValueBox(new NumberValue[]{
                new NumberValue(_loc.get("schematool-add"),
                    ADD),
                new NumberValue(_loc.get("schematool-refresh"),
                    SchemaToolAction.REFRESH),
                new NumberValue(_loc.get("schematool-create"),
                    SchemaToolAction.CREATE),
                new NumberValue(_loc.get("schematool-retain"),
                    SchemaToolAction.RETAIN),
                new NumberValue(_loc.get("schematool-drop"),
                    DROP), }, _config.action);
            _action.addItemListener(this);
            panel.add(_action, gbc);
            gbc.gridx = 0;
            gbc.gridy += gbc.gridheight;
            gbc.gridwidth = 2;
            gbc.weightx = 1;
            // The help area takes all spare space in both directions, so it grows when the dialog
            // is resized.
            gbc.weighty = 1;

            gbc.fill = GridBagConstraints.BOTH;

            _desc = new JTextArea(5, 40);
            _desc.setBorder(BorderFactory.createTitledBorder
                    (_loc.get("schematool-action-help")));
            _desc.setEditable(false);
            _desc.setFont(FontFactory.boldBig());
            _desc.setLineWrap(true);
            _desc.setWrapStyleWord(true);
            // Giving the area the panel's background makes the read-only text look like part of
            // the panel rather than an input field.
            _desc.setBackground(panel.getBackground());
            panel.add(_desc, gbc);
            gbc.gridy += gbc.gridheight;
            gbc.weighty = 0;
            gbc.fill = GridBagConstraints.HORIZONTAL;

            _ignore = new JCheckBox(
                _loc.get("schematool-ignore"), _config.ignore);
            _ignore.setToolTipText(_loc.get("schematool-ignore-desc"));
            _ignore.addItemListener(this);
            panel.add(_ignore, gbc);

            gbc.gridy += gbc.gridheight;
            _drop = new JCheckBox(
                _loc.get("schematool-dropunused"), _config.drop);
            _drop.setToolTipText(_loc.get("schematool-dropunused-desc"));
            _drop.addItemListener(this);
            panel.add(_drop, gbc);

            gbc.gridx = 0;
            gbc.gridy += gbc.gridheight;
            gbc.anchor = GridBagConstraints.CENTER;
            gbc.gridwidth = 2;
            gbc.weightx = 1;
            gbc.fill = GridBagConstraints.NONE;
            JButton close = new JButton(IdeConstants.RUN);
            close.setMnemonic(KeyEvent.VK_R);
            // The Run handler does not call finish itself; it queues finish on the Swing event
            // thread with invokeLater, so it runs after the current event has been handled.
            close.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent ae) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            finish();
                        }
                    });
                }
            });
            panel.add(close, gbc);

            // Called once here so the help text matches the starting action before the dialog is
            // shown; after that, itemStateChanged calls it.
            update();
        }

        boolean isValid() {
            return _valid;
        }

        /**
         * Marks the configuration as accepted and hides the dialog if it is still showing, so
         * doAction can go on past show.
         */
        final void finish() {
            _valid = true;

            if (_dialog.isShowing())
                _dialog.hide();
        }

        /**
         * Copies each change into _config while holding its lock. A new box value updates both the
         * code and the help text, and each check box stores true only on a SELECTED event.
         */
        public void itemStateChanged(ItemEvent ie) {
            synchronized (_config) {
                if (_action == ie.getSource()) {
                    _config.action = _action.getIntValue();
                    update();
                } else if (_drop == ie.getSource())
                    _config.drop = ie.getStateChange() == ItemEvent.SELECTED;
                else if (_ignore == ie.getSource())
                    _config.ignore = ie.getStateChange() == ItemEvent.SELECTED;
            }
        }
    }
}
