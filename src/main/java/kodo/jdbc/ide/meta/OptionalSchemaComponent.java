/*
 * Edits one optional attribute as a checkbox and a text field, and writes the attribute only while
 * the box is checked. Optional selector buttons fill the field with a table or column name picked
 * in a dialog. setLabel, and fromValues if an existing value should show, must run before the
 * first getComponent, because the panel is built once from them. doValidation and toValues read
 * the widgets, so getComponent must have run before they are called.
 */
package kodo.jdbc.ide.meta;

import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import serp.util.Localizer;

/**
 * Component for editing an optional {@link MappingValue} holding a
 * schema name.
 */
public class OptionalSchemaComponent
    implements Dirty, MappingValueComponent, ItemListener
{
    private static final Localizer _loc = Localizer.forPackage(
        OptionalSchemaComponent.class);

    /**
     * Chooses which name setFromSelector reads from the selector that was picked.
     */
    public static final int SCHEMA = 1;
    public static final int TABLE = 2;
    public static final int COLUMN = 3;

    private DirtyAdapter _dirty;

    private final String _attribute;
    private final int _type;
    private ValueSelector[] _selectors;
    private SLabel _label;
    private String _mapping;
    /**
     * Holds the value that fromValues found for this attribute. It is read only when the panel is
     * first built, so calling fromValues again later does not change a panel that already exists.
     */
    private String _initialValue;

    private JPanel _panel;

    private JTextField _field;
    private JCheckBox _enabled;

    public OptionalSchemaComponent(int schemaType, String attribute)
    {
        this(schemaType, attribute, null);
    }

    public OptionalSchemaComponent(int schemaType, String attribute,
        String mappingType)
    {
        _type = schemaType;
        _attribute = attribute;
        _mapping = mappingType;
        _dirty = new DirtyAdapter(this);
    }

    public void setMappingType(String type)
    {
        _mapping = type;
    }

    public String getMappingType()
    {
        if (_mapping == null)
            throw new IllegalStateException("MappingType = null");
        return _mapping;
    }

    /**
     * Set the label describing the field to the given one.
     */
    public void setLabel(SLabel label)
    {
        _label = label;
    }

    /**
     * Set the list of selectors for getting names to set as the
     * value of the name field.
     */
    public void setSelectors(ValueSelector[] selectors)
    {
        _selectors = selectors;
    }

    public boolean isDirty()
    {
        return _dirty.isDirty();
    }

    public void addDirtyListener(DirtyListener listener)
    {
        _dirty.addDirtyListener(listener);
    }

    public void removeDirtyListener(DirtyListener listener)
    {
        _dirty.removeDirtyListener(listener);
    }

    public JComponent getComponent()
    {
        if (_panel != null)
            return _panel;

        _panel = new JPanel(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(2, 3, 2, 3);
        gbc.weightx = 1;
        gbc.weighty = .5;
        gbc.anchor = gbc.NORTH;
        gbc.fill = gbc.BOTH;

        // enabled only when an initial value is set
        _field = new JTextField(_initialValue);
        _field.setEnabled(_initialValue != null);
        _dirty.manage(_field);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.gridheight = 1;
        gbc.gridwidth = 1;
        gbc.weightx = 0;
        gbc.weighty = 0;
        gbc.fill = gbc.NONE;
        // The checkbox shows the label text with its description as a tooltip, so _label must be
        // set before this runs.
        _enabled = new JCheckBox(_label.getLabel());
        _enabled.setToolTipText(_label.getDesc());
        // Checked exactly when an initial value exists, which matches the field's enabled state;
        // an empty-string value still counts as present.
        _enabled.setSelected(_initialValue != null);
        _enabled.addItemListener(this);
        _dirty.manage(_enabled);
        _panel.add(_enabled, gbc);

        // The field sits at column 2 of the first row and takes the rest of the row and all spare
        // width.
        gbc.gridx += 2;
        gbc.weightx = 1;
        gbc.gridwidth = gbc.REMAINDER;
        gbc.fill = gbc.HORIZONTAL;
        _panel.add(_field, gbc);

        for (int i = 0; _selectors != null && i < _selectors.length; i++)
        {
            final ValueSelector selector = _selectors[i];

            gbc.weightx = 0;
            // Each selector gets its own button on a new row, in column 0.
            gbc.gridy++;
            gbc.gridx = 0;
            gbc.gridwidth = 1;
            gbc.fill = gbc.NONE;
            JButton add = new JButton(_selectors[i].getLabel());
            add.addActionListener(new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    // Shows the selector dialog after the current button event has been handled,
                    // instead of inside the callback.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            setFromSelector(selector);
                        }
                    });
                }
            });
            _panel.add(add, gbc);
        }

        return _panel;
    }

    public void itemStateChanged(ItemEvent ie)
    {
        // Only enables or disables the field and keeps its text, so unchecking and then rechecking
        // the box restores the earlier text.
        _field.setEnabled(ie.getStateChange() == ie.SELECTED);
    }

    /**
     * Set the name from the given selector.
     */
    private void setFromSelector(ValueSelector selector)
    {
        // show the selector
        if (!selector.show())
            return;

        // based upon the current type, set the value appropriately
        String value;
        // Reached only when show returned true. A TABLE component needs TableSelectors and a
        // COLUMN component needs ColumnSelectors, otherwise the cast fails.
        switch(_type)
        {
            case TABLE:
                value = ((TableSelector) selector).getTableName();
                break;
            case COLUMN:
                value = ((ColumnSelector) selector).getColumnName();
                break;
            default:
                throw new IllegalArgumentException();
        }

        _field.setText(value);
    }

    public void doValidation()
    {
        if (!_enabled.isSelected())
            return;
        // Text that is empty or only whitespace, such as three spaces, fails; focus moves to the
        // field before the localized error is thrown.
        if (_field.getText() == null || _field.getText().trim().length() == 0)
        {
            _field.requestFocus();
            throw new Validator.ValidationException(
                _loc.get("optionalschema-error"));
        }
    }

    public void fromValues(MappingValue[] values)
    {
        _initialValue = null;
        // The first value whose key equals the attribute wins. With no match or a null array, the
        // initial value stays null and the box starts unchecked.
        for (int i = 0; values != null && i < values.length; i++)
        {
            if (values[i].getKey().equals(_attribute))
            {
                _initialValue = values[i].getValue();
                break;
            }
        }
    }

    public MappingValue[] toValues()
    {
        // Unchecked gives the NULL array; checked gives exactly one value holding the field text
        // as typed, without trimming.
        if (!_enabled.isSelected())
            return MappingValue.NULL;
        return new MappingValue[] { new MappingValue(_attribute, 
            _field.getText())};
    }
}
