/*
 * Offers a wizard pane where the user picks one of three kinds of metadata (package, class or
 * system), coded as the ints 1, 2 and 3. It shows the matching description in a read-only text
 * area. The panel is built lazily by getComponent or activate. activate first loads the type from
 * the wizard, so init can select the matching button, and passivate writes the chosen type back.
 * Button clicks reach setType through invokeLater, and each activate fires a validation event with
 * true.
 */
package kodo.jdbc.ide.meta.wizard;

import com.belridex.ide.ui.MultiPane;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import serp.util.Localizer;

/**
 *  Pane to allow the user to decide what type of metadata he wants to
 *  create.
 *
 */
public class TypeChooser
    implements MultiPane, ActionListener
{

    private static final Localizer _loc = Localizer.forPackage
        (TypeChooser.class);

    private final ValidationAdapter _validation = new ValidationAdapter();
    private final MetaDataWizard _wizard;
    private JPanel _panel;
    private JTextArea _desc;
    private ButtonGroup _group;
    /**
     * Current choice, 1 to 3, matching the buttons' action commands. It stays 0 until activate
     * copies the wizard's type, and init with 0 throws from setType, so activate must run before
     * getComponent unless the wizard already holds 1 to 3.
     */
    private int _type;

    public TypeChooser(MetaDataWizard wizard) {
        _wizard = wizard;
    }

    /**
     * Builds the panel on first use only, so later calls return the same component and its
     * selection.
     */
    public JComponent getComponent() {
        if (_panel == null)
            init();
        return _panel;
    }

    private void checkValidation() {
        _validation.fireValidationEvent(true, this);
    }

    private boolean initialized() {
        return _panel != null;
    }

    /**
     * Lays everything out in one column, stepping gridy down a row for the label, each of the
     * three buttons and then the description.
     */
    private void init() {
        _panel = new JPanel(new GridBagLayout());
        _panel.setName(_loc.get("type-name"));

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 10, 5, 10);
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 0.7;
        gbc.weighty = 0.0;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 1;
        gbc.gridheight = 1;

        JLabel label = new JLabel(_loc.get("type-desc"));
        _panel.add(label, gbc);

        _group = new ButtonGroup();

        gbc.gridy++;
        // The action command carries the type number as text; actionPerformed parses it back and
        // setType matches on it to select a button.
        JRadioButton button = new JRadioButton(_loc.get("type-package-label"));
        button.setActionCommand("1");
        button.addActionListener(this);
        button.setMnemonic('P');
        _group.add(button);
        _panel.add(button, gbc);

        gbc.gridy++;
        button = new JRadioButton(_loc.get("type-class-label"));
        button.setActionCommand("2");
        button.addActionListener(this);
        button.setMnemonic('C');
        _group.add(button);
        _panel.add(button, gbc);

        gbc.gridy++;
        button = new JRadioButton(_loc.get("type-system-label"));
        button.setActionCommand("3");
        button.addActionListener(this);
        button.setMnemonic('S');
        _group.add(button);
        _panel.add(button, gbc);

        // The description takes all remaining rows and all extra space, while the rows above keep
        // their height because their weighty is 0.
        gbc.gridy++;
        gbc.gridheight = GridBagConstraints.REMAINDER;
        gbc.weightx = 1.0;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;

        _desc = new JTextArea(4, 30);
        _desc.setLineWrap(true);
        _desc.setWrapStyleWord(true);
        _desc.setEditable(false);
        // Lines wrap at word boundaries, so a horizontal scrollbar is never needed; vertical
        // scrolling appears only for long text.
        JScrollPane scroll = new JScrollPane
            (_desc, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
             JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        // Wraps the scroll pane's own border inside a titled one instead of replacing it.
        scroll.setBorder(BorderFactory.createCompoundBorder
            (BorderFactory.createTitledBorder(_loc.get("type-desc-border")),
                scroll.getBorder()));

        _panel.add(scroll, gbc);

        // Selects the button for the type loaded by activate and fills in its description.
        setType(_type, true);
    }

    /**
     * select is true when the button group must be brought in line with type; clicks pass false
     * because the clicked button is already selected. For type 2 the text "2" matches the class
     * button, which is then selected.
     */
    private void setType(int type, boolean select) {
        if (select) {
            String action = type + "";
            Enumeration e = _group.getElements();
            while (e.hasMoreElements()) {
                AbstractButton button = (AbstractButton) e.nextElement();
                if (action.equals(button.getActionCommand()))
                    _group.setSelected(button.getModel(), true);
            }
        }

        String newText;
        switch (type) {
            case 1:
                newText = _loc.get("type-package-desc");
                break;
            case 2:
                newText = _loc.get("type-class-desc");
                break;
            case 3:
                newText = _loc.get("type-system-desc");
                break;
            default:
                // Any value other than 1, 2 or 3 throws before _type or the text changes.
                throw new IllegalArgumentException(type + "");
        }
        _type = type;
        _desc.setText(newText);
        // Moves the caret to the start so the scroll pane shows the top of the new description.
        _desc.setCaretPosition(0);
        _desc.repaint();
    }

    public void actionPerformed(ActionEvent ae) {
        final ActionEvent ae0 = ae;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                // Runs later on the event thread, after the click has finished updating the button
                // group.
                setType(Integer.parseInt(ae0.getActionCommand()), false);
            }
        });
    }

    public void activate(Map args) {
        _type = _wizard.getType();

        if (_panel == null)
            init();

        checkValidation();
    }

    /**
     * Stores the choice in the wizard; this pane hands no arguments onward.
     */
    public Map passivate() {
        _wizard.setType(_type);
        return Collections.EMPTY_MAP;
    }

    public void addValidationListener(ValidationListener listener) {
        _validation.addValidationListener(listener);
    }

    public void removeValidationListener(ValidationListener listener) {
        _validation.removeValidationListener(listener);
    }
}
