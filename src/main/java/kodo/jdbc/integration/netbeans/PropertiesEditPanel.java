/*
 * Template wizard step that shows the JDBC configuration in a ConfigurationComponent, with a
 * button that tests it. The layout stacks an instruction label, the configuration editor, which
 * takes all extra space, and a test button aligned right. storeSettings places the edited
 * configuration on the TemplateWizard under the "kodo_prop_template_conf" property for later
 * steps, and the panel always reports itself valid.
 */
package kodo.jdbc.integration.netbeans;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import kodo.conf.JDOConfiguration;
import kodo.jdbc.ide.configuration.ConfigurationComponent;

import org.openide.ErrorManager;
import org.openide.NotifyDescriptor;
import org.openide.TopManager;
import org.openide.WizardDescriptor;
import org.openide.execution.NbClassLoader;
import org.openide.loaders.TemplateWizard;
import org.openide.util.HelpCtx;

import serp.util.Localizer;

/**
 * Template panel for editing the JDO properties associated with a
 * generated fileset.
 */
public class PropertiesEditPanel
    implements WizardDescriptor.Panel, ActionListener {
    private static Localizer _loc = Localizer.forPackage(KodoSettings.class);

    private ConfigurationComponent _comp = null;
    private JPanel _panel = null;
    private JButton _test = null;
    private Set _listeners = Collections.synchronizedSet(new HashSet());

    public PropertiesEditPanel() {
        initialize();
    }
    
    /**
     * Package-level access to the localized title of this step.
     */
    static String getStepName() {
        return _loc.get("properties-edit-panel-step");
    }

    private void initialize() {
        KodoSettings.getDefault(); // force the default settings to initialize
        JDOConfiguration conf = KodoSettings.getJDBCConfiguration();

        _panel = new JPanel();
        _panel.setName(_loc.get("properties-edit-panel-name"));
        _panel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 5, 2, 5);
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        // REMAINDER makes every component added with these constraints end its row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        gbc.gridy = 0;
        gbc.gridx = 0;
        gbc.weighty = 0.0;
        gbc.weightx = 0.0;

        final JLabel info = new JLabel(_loc.get("properties-edit-panel-instruction"));
        _panel.add(info, gbc);
        _comp = new ConfigurationComponent(conf, new NbClassLoader(), false);
        // The gaps in gridy only fix the order: GridBagLayout gives rows with no components zero
        // height.
        gbc.gridy += 3;
        // Only the configuration editor has non-zero weights, so it receives all the extra width
        // and height when the panel is resized.
        gbc.weighty = 6.0;
        gbc.weightx = 6.0;
        _panel.add(_comp.getComponent(), gbc);

        gbc.gridy += 5;
        // With fill NONE and anchor EAST, the button keeps its preferred size and sits at the
        // right edge of its cell.
        gbc.gridx = 3;
        gbc.weighty = 0.0;
        gbc.weightx = 0.0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.fill = GridBagConstraints.NONE;
        _test = new JButton(_loc.get("properties-edit-panel-test-label"));
        _test.addActionListener(this);
        _panel.add(_test, gbc);
    }

    /**
     * Events from any source other than the test button, or arriving before the component exists,
     * are ignored.
     */
    public void actionPerformed(ActionEvent ae) {
        if (_comp == null || _test != ae.getSource())
            return;

        try {
            // The success message is built first but shown only if validateConfiguration returns
            // without throwing.
            final NotifyDescriptor nd =
                new NotifyDescriptor.Message(_loc.get("properties-edit-panel-test-success"));
            _comp.validateConfiguration();
            TopManager.getDefault().notify(nd);
        } catch (RuntimeException re) {
            // A RuntimeException from validation is reported through the ErrorManager, annotated
            // with a localized failure text.
            ErrorManager err = KodoSettings.error();
            err.notify(ErrorManager.ERROR,
                err.annotate(re, _loc.get("properties-edit-panel-test-failure")));
        }
    }

    public Component getComponent() {
        return _panel;
    }

    public HelpCtx getHelp() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Always true, so this step never blocks the wizard's Next or Finish buttons.
     */
    public boolean isValid() {
        return true;
    }

    public final void addChangeListener(ChangeListener l) {
        _listeners.add(l);
    }

    public final void removeChangeListener(ChangeListener l) {
        _listeners.remove(l);
    }

    /**
     * Notifies each registered listener with an event whose source is this panel.
     */
    protected final void fireChangeEvent() {
        final ChangeEvent ev = new ChangeEvent(this);
        for (Iterator i = _listeners.iterator(); i.hasNext();)
            ((ChangeListener) i.next()).stateChanged(ev);
    }

    /**
     * Settings that are not a TemplateWizard are ignored.
     */
    public void storeSettings(Object settings) {
        if (!(settings instanceof TemplateWizard))
            return;

        final TemplateWizard tw = (TemplateWizard) settings;
        // Later steps read the edited configuration back by this property name.
        tw.putProperty("kodo_prop_template_conf", _comp.getConfiguration());
    }

    /**
     * Nothing is copied back into the panel; the configuration component keeps its edits between
     * visits to this step.
     */
    public void readSettings(Object settings) {
        if (!(settings instanceof TemplateWizard))
            return;

        final TemplateWizard tw = (TemplateWizard) settings;
    }
}
