/*
 * A combo box for choosing or typing a plugin name, prefilled with one Item per alias pair of the
 * plugin value. While the user types, each document change re-runs checkText, which turns the
 * editor text green or red depending on whether the name maps to a loadable class. getValue,
 * getSelectedItem and configureEditor all hand back the alias instead of the Item object. As a
 * result, callers and the editor always see a plain string, whether the user picked an entry or
 * typed free text.
 */
package com.belridex.ide.ui;

import com.belridex.conf.AbstractValue;
import com.belridex.conf.Configurations;
import com.belridex.conf.PluginValue;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Validator;

import java.awt.Color;
import java.awt.Component;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import serp.util.Localizer;

public class PluginComboBox
    extends JComboBox
    implements Validator, DocumentListener {

    private static Localizer _loc = Localizer.forPackage(PluginComboBox.class);

    // used for validation
    private ClassLoader _loader;
    private AbstractValue _plugin;
    private JTextComponent _text;

    private static Color VALID = IdeConstants.VALID_COLOR;
    private static Color INVALID = IdeConstants.INVALID_COLOR;

    public PluginComboBox(String value, AbstractValue plugin, ClassLoader loader) {
        setEditable(true);
        _loader = loader;
        _plugin = plugin;
        // A listener is attached only when the editor is a JTextComponent; otherwise _text stays
        // null and checkText treats everything as valid.
        Component c = getEditor().getEditorComponent();
        if (c instanceof JTextComponent) {
            _text = (JTextComponent) c;
            _text.getDocument().addDocumentListener(this);
        }
        // Entries are added before the initial selection, so the value is set against a filled
        // model.
        addDefaults();
        
        this.setSelectedItem(value);
    }

    public String getValue() {
        Object o = super.getSelectedItem();
        if (o instanceof Item)
            return ((Item) o).alias;
        else
            return (o == null) ? null : o.toString();
    }
    
    /**
     * Callers such as DefaultCellEditor get the alias string rather than the Item, so an edited
     * table cell stores text.
     */
    public Object getSelectedItem() {
        return getValue();
    }

    /**
     * Puts only the alias in the editor field, instead of Item.toString's "alias (value)" form.
     */
    public void configureEditor(ComboBoxEditor editor, Object o) {
        if (o instanceof Item)
            editor.setItem(((Item) o).alias);
        else
            editor.setItem(o);
    }

    public void doValidation() {
    }

    /**
     * Empty or blank text counts as valid; otherwise the text is unaliased and loaded, and a
     * ClassNotFoundException or LinkageError marks it invalid.
     */
    private boolean checkText() {
        // Returns true with no recoloring when there is no text editor or no plugin to unalias
        // against.
        if (_text == null || _plugin == null)
            return true;

        boolean valid = false;
        if (_text.getText() == null || "".equals(_text.getText().trim())) {
            // null is okay
            valid = true;
        } else {
            // Only a name that survives unaliasing and is not empty is loaded; an empty result is
            // still valid.
            String clsName = Configurations.unalias(_text.getText(), _plugin);
            try {
                if (!IdeUtils.isEmpty(clsName))
                    _loader.loadClass(clsName);
                valid = true;
            } catch (ClassNotFoundException cnfe) {
            } catch (LinkageError le) {
            }
        }

        // The color is updated on every call, so the foreground tracks each keystroke.
        if (valid)
            _text.setForeground(VALID);
        else
            _text.setForeground(INVALID);
        return valid;
    }

    private void addDefaults() {
        if (_plugin == null)
            return;
        // The aliases array is read as alternating alias and class-name pairs, so it must have
        // even length; for example, {"integer", "java.lang.Integer"} yields one Item.
        String[] aliases = _plugin.getAliases();
        for (int i = 0; i < aliases.length; i += 2)
            addItem(new Item(aliases[i], aliases[i + 1]));
    }

    /**
     * All three document callbacks re-run checkText, so insertions, removals and attribute changes
     * all refresh the color.
     */
    public void insertUpdate(DocumentEvent de) {
        checkText();
    }

    public void changedUpdate(DocumentEvent de) {
        checkText();
    }

    public void removeUpdate(DocumentEvent de) {
        checkText();
    }

    /**
     * One alias/class-name pair shown in the drop-down list as "alias (value)".
     */
    private static class Item {
        String alias;
        String value;

        Item(String alias, String value) {
            this.alias = alias;
            this.value = value;
        }

        public String toString() {
            return alias + " (" + value + ")";
        }

        /**
         * Another Item matches on alias alone, while a string matches the display form, the alias
         * or the class name.
         */
        public boolean equals(Object o) {
            if (o == null)
                return false;
            if (o instanceof Item)
                return alias.equals(((Item) o).alias);

            if (toString().equals(o))
                return true;
            if (alias != null && value != null)
                return alias.equals(o) || value.equals(o);
            return o == null;
        }
    }

    public static void main(String[] args) {
        AbstractValue value = new PluginValue("foo");
        value.setDefault("goo");
        value.setAliases(new String[]{
            "integer", Integer.class.getName(), 
            "double", Double.class.getName(),
            "number", Number.class.getName() });
        PluginComboBox box = 
            new PluginComboBox("double", value, PluginComboBox.class.getClassLoader());
        JOptionPane.showConfirmDialog(null, box);
        System.out.println("Value:" + box.getValue());
        System.exit(0);
    }
    
    private static class Foo {
        public void setFoo(String str) {
        }
        public String getFoo() {
            return "Foo";
        }
    }
}
