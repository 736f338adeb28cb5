/*
 * Chooses a Swing editor for one configuration Value and its bean PropertyDescriptor.
 * findEditorComponent checks special Value kinds first (aliased ints, plugins, plugin lists), then
 * tries the descriptor's editor class, then PropertyEditorManager. It finally falls back to a
 * combo box for primitive booleans, a text field or editable combo box for strings, or a plain
 * text field for anything else.
 */
package kodo.jdbc.ide.configuration;

import com.belridex.conf.IntValue;
import com.belridex.conf.PluginListValue;
import com.belridex.conf.PluginValue;
import com.belridex.conf.Value;
import com.belridex.ide.ui.BooleanComboBox;
import com.belridex.ide.ui.NumberValueBox;
import com.belridex.ide.ui.PluginComponent;

import java.awt.Component;
import java.beans.PropertyDescriptor;
import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JTextField;

import serp.util.Localizer;

class BeanHelper {

    /**
     * Class objects cached on first use by the conditional expressions below, so the Class.forName
     * lookup normally runs once per name.
     */
    static Class beanHelperClass;
    static Class stringClass;

    private static final Localizer _loc = Localizer.forPackage (
        (beanHelperClass == null)
        ? (beanHelperClass = classForName ("kodo.jdbc.ide.configuration.BeanHelper"))
        : beanHelperClass);

    /**
     * Obtain an editor component for this bean attribute.
     */
    public static Component findEditorComponent(Value value, 
        PropertyDescriptor pd, ClassLoader loader, boolean useDefault) {
        // if this is an int-type that can be aliased, use
        // a specialized number field editor:
        if (value instanceof IntValue && ((IntValue)value).getAliases().length > 0)
            return getIntValue ((IntValue)value);

        if (value instanceof PluginValue)
            return getPluginValue((PluginValue)value, loader);

        if (value instanceof PluginListValue)
            return getPluginListValue((PluginListValue)value, loader);

        Class type = pd.getPropertyType();
        PropertyEditor pe = null;
        Component editorComponent = null;
        boolean isCustom = (pe != null);
        try {
            // A descriptor with no editor class, or one whose class can't be instantiated, throws
            // here; the exception is swallowed and pe stays null.
            pe = (PropertyEditor) pd.getPropertyEditorClass().newInstance();
        } catch (Exception e) {}

        if (pe == null)
            pe = PropertyEditorManager.findEditor(pd.getPropertyType());
        // getCustomEditor may itself return null, which also leads to the fallback below.
        if (pe != null)
            editorComponent = pe.getCustomEditor();

        // When useDefault is false the fallback replaces any custom editor found above. Types are
        // matched by class name, so the boolean check matches only the primitive, not Boolean.
        if (!useDefault || editorComponent == null) {
            if (boolean.class.getName().equals(type.getName()))
                editorComponent = getBoolean (pd, value, loader);
            else if (((stringClass == null) 
                ? (stringClass = classForName ("java.lang.String"))
                : stringClass).getName().equals(type.getName()))
                editorComponent = getString(pd, value, loader);
            else 
                editorComponent = new JTextField(value.getString());
        }

        return editorComponent;
    }

    static JComponent getIntValue(IntValue v) {
        return new NumberValueBox(v, v.get());
    }

    static JComponent getPluginValue(PluginValue v, ClassLoader loader) {
        return new PluginComponent(v, loader);
    }

    static JComponent getPluginListValue(PluginListValue v, ClassLoader loader) {
        return new PluginComponent(v, loader);
    }

    static JComponent getBoolean(PropertyDescriptor pd, Value value, ClassLoader loader) {
        return new BooleanComboBox(value.getString());
    }

    static JComponent getString(PropertyDescriptor pd, Value value, ClassLoader loader) {
        // allowedValues is a descriptor attribute; the combo box stays editable so a value outside
        // the list can still be typed.
        Object vals = pd.getValue("allowedValues");
        JComponent editorComponent;
        if (vals instanceof String[]) {
            editorComponent = new JComboBox((String[])vals);
            ((JComboBox)editorComponent).setEditable(true);
            ((JComboBox)editorComponent).setSelectedItem(value.getString());
        } else {
            editorComponent = new JTextField(value.getString());
        }

        return editorComponent;
    }

    /**
     * Turns ClassNotFoundException into an unchecked NoClassDefFoundError so the lookup can run
     * inside the static field initializers above.
     */
    static Class classForName (String name) 
    {
        try {
            return Class.forName (name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
