/*
 * Offers a combo selection among the schema actions add, refresh, retain and drop, plus an
 * optional none entry, with labels and descriptions taken from the package's localized resources.
 * getValues builds the code and label pairs the combo shows, and getSchemaAction reads back the
 * selected code. selectActionByDialog wraps the combo in a modal OK/Cancel dialog and returns null
 * when it is cancelled or closed.
 */
package kodo.jdbc.ide.schema;

import com.belridex.ide.ui.ComboValueComponent;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedList;

import javax.swing.JOptionPane;

import serp.util.Localizer;

/**
 * <p>Utility {@link ComboValueComponent} class for selecting schema
 * actions.</p>
 *
 */
public class SchemaActionSelect
    extends ComboValueComponent {
 
    private static final Localizer _loc = Localizer.forPackage
        (SchemaActionSelect.class);

    public static final String ACTION_NONE = "none";

    /**
     * When true, getValues appends the ACTION_NONE entry after the four fixed actions.
     */
    private boolean _allowNone;

    public SchemaActionSelect() {
        this(null, false);
    }

    public SchemaActionSelect(String defaultAction, boolean allowNone) {
        super(defaultAction);
        _allowNone = allowNone;
    }

    protected String getLabel() {
        return _loc.get("actionselect-label");
    }

    protected String getDescription(String code) {
        // Keys follow the pattern actionselect-<code>-desc, so the drop code looks up
        // actionselect-drop-desc.
        return _loc.get("actionselect-" + code + "-desc");
    }

    /**
     * Return the selected schema action.
     */
    public String getSchemaAction() {
        return getCodeValue();
    }

    protected Object[][] getValues() {
        Collection vals = new LinkedList();
        vals.add(new Object[]{"add", _loc.get("actionselect-add")});
        vals.add(new Object[]{"refresh", _loc.get("actionselect-refresh")});
        vals.add(new Object[]{"retain", _loc.get("actionselect-retain")});
        vals.add(new Object[]{"drop", _loc.get("actionselect-drop")});
        if (_allowNone)
            vals.add(new Object[]{ ACTION_NONE,
                _loc.get("actionselect-none")});

        // Each row is a two-element {code, label} array; the typed empty array makes toArray
        // return an Object[][].
        return (Object[][]) vals.toArray(new Object[0][]);
    }

    /**
     * Prompt the user for an action via a modal dialog.
     */
    public static String selectActionByDialog(Component owner, 
        String defaultAction, boolean allowNone) {
        SchemaActionSelect sel = new SchemaActionSelect(defaultAction, 
            allowNone);

        JOptionPane pane = new JOptionPane(sel.getComponent(),
            JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);

        pane.createDialog(owner, _loc.get("actionselect-title")).show();
        Object val = pane.getValue();
        // A null value means the dialog was closed without pressing a button, and an Integer
        // CANCEL_OPTION means Cancel was pressed; both return null.
        if (val == null || new Integer(JOptionPane.CANCEL_OPTION).equals(val))
            return null;

        return sel.getSchemaAction();
    }

    public static void main(String[] args) {
        System.out.println("Action :---> " + selectActionByDialog
            (null, "drop", true));
        System.exit(0);
    }
}
