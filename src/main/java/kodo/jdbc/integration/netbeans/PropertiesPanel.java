/*
 * Builds the first wizard panel, where the user types the name of the new properties file. Every
 * edit to the text field fires a change event to the wizard's listeners, so the wizard checks
 * isValid again. The name is written to the wizard under PropertiesIterator.PROP_NAME when the
 * panel stores its settings, and read back from there when the panel is shown again.
 */
package kodo.jdbc.integration.netbeans;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.WizardDescriptor;
import org.openide.loaders.TemplateWizard;
import org.openide.util.HelpCtx;

import serp.util.Localizer;

/**
 * First (visual) panel of Kodo properties iterator that allows specification
 * of the file name of the new properties file.
 */
public class PropertiesPanel
    implements WizardDescriptor.Panel, DocumentListener {

    private static Localizer _loc = Localizer.forPackage
        (KodoSettings.class);

    private final JPanel _panel = new JPanel();

    private JTextField _nameField;

    private Set _listeners = Collections.synchronizedSet(new HashSet());

    static String getStepName() {
        return _loc.get("properties-panel-step");
    }

    public PropertiesPanel() {
        initialize();
    }

    private void initialize() {
        _panel.setName(_loc.get("properties-panel-name"));
        // The 20-pixel gaps separate the instruction label from the input area below it.
        _panel.setLayout(new BorderLayout(20, 20));

        JLabel info = new JLabel(_loc.get("properties-panel-instruction"));
        _panel.add(info, BorderLayout.NORTH);

        // center panel
        JPanel centerPanel = new JPanel();
        JPanel northPanel = new JPanel();
        JPanel mainPanel = new JPanel();
        centerPanel.setLayout(new BorderLayout());
        northPanel.setLayout(new BorderLayout());
        mainPanel.setLayout(new BorderLayout());
        centerPanel.add(northPanel, BorderLayout.CENTER);
        // Placing mainPanel at NORTH inside northPanel keeps the label and text field at the top
        // at their preferred height, instead of stretching them over the whole center.
        northPanel.add(mainPanel, BorderLayout.NORTH);

        JLabel nameLabel = new JLabel(_loc.get("properties-panel-label"));
        _nameField = new JTextField(_loc.get("properties-panel-default"));
        nameLabel.setLabelFor(_nameField);
        _nameField.setPreferredSize(new Dimension(250, 35));
        // The panel listens to its own field, so every insert, removal or attribute change
        // notifies the wizard's listeners.
        _nameField.getDocument().addDocumentListener(this);
        mainPanel.add(nameLabel, BorderLayout.WEST);
        mainPanel.add(_nameField, BorderLayout.CENTER);

        _panel.add(centerPanel, BorderLayout.CENTER);
    }

    public void insertUpdate(DocumentEvent e) {
        fireChangeEvent();
    }

    public void changedUpdate(DocumentEvent e) {
        fireChangeEvent();
    }

    public void removeUpdate(DocumentEvent e) {
        fireChangeEvent();
    }

    public Component getComponent() {
        return _panel;
    }

    public HelpCtx getHelp() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Only an empty field is rejected; any other text, including spaces, counts as a valid name.
     */
    public boolean isValid() {
        if (_nameField == null) {
            return false;
        }
        String value = _nameField.getText();
        return value != null && value.length() > 0;
    }

    public final void addChangeListener(ChangeListener l) {
        _listeners.add(l);
    }

    public final void removeChangeListener(ChangeListener l) {
        _listeners.remove(l);
    }

    protected final void fireChangeEvent() {
        ChangeEvent ev = new ChangeEvent(this);
        for (Iterator i = _listeners.iterator(); i.hasNext();) {
            ((ChangeListener) i.next()).stateChanged(ev);
        }
    }

    /**
     * Ignores settings objects that are not a TemplateWizard. Otherwise it stores the current
     * text, which instantiate later uses as the target name.
     */
    public void storeSettings(Object settings) {
        if (!(settings instanceof TemplateWizard)) {
            return;
        }
        TemplateWizard tw = (TemplateWizard) settings;
        tw.putProperty(PropertiesIterator.PROP_NAME, _nameField.getText());
    }

    /**
     * Copies a previously stored name back into the field, so going back and forth keeps what the
     * user typed. A missing property leaves the localized default in place.
     */
    public void readSettings(Object settings) {
        if (!(settings instanceof TemplateWizard)) {
            return;
        }
        TemplateWizard tw = (TemplateWizard) settings;
        if (_nameField != null) {
            String val = (String) tw.getProperty(PropertiesIterator.PROP_NAME);
            if (val != null) {
                _nameField.setText(val);
            }
        }
    }
}
