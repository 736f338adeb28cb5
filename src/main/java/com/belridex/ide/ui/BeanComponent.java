package com.belridex.ide.ui;

import com.belridex.conf.Configurations;
import com.belridex.ide.IdeConstants;
import com.belridex.ide.IdeException;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.Validator;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.lang.StringUtils;

import serp.util.Localizer;
import serp.util.Options;

public class BeanComponent
    implements ActionListener, ListSelectionListener, Validator
{
    private static final Localizer _loc = Localizer.forPackage
        (BeanComponent.class);
    
    private static final int KEY = 0;
    private static final int VALUE = 1;
    private final Class _bean;
    private String _default;
    private Map _props;
    
    private JPanel _panel;
    private JButton _add;
    private JButton _remove;
    
    private Model _model;
    private Table _table;
    private RetainComboBoxEditor _attribute;
    private JComboBox _attrs;
    private ComboBoxTableCellRenderer _renderer;

    private String _format;
    private String _desc;
    
    /**
     * Constructor. Omitted formatting and description are obtained from the
     * localization resources.
     *
     * @param beanClass the bean type we want to configure
     * @param properties the curent key-value pairs to configure
     */
    public BeanComponent (Class beanClass, String properties)
    {
        this (beanClass, properties, _loc.get ("bean-format"),
            _loc.get ("bean-desc"));
    }

    /**
     * Constructor.
     *
     * @param beanClass the bean type we want to configure
     * @param properties the curent key-value pairs to configure
     * @param format a message format taking one parameter: the class name
     * of the bean being configured
     * @param desc a description of what this dialog will accomplish
     */
    public BeanComponent (Class beanClass, String properties, String format, 
        String desc)
    {
        _bean = beanClass;
        _default = properties;
        _format = format;
        _desc = desc;
    }
    
    /**
     * Setup the UI.
     */
    private void init ()
    {
        _panel = new JPanel (new GridBagLayout ());
        
        GridBagConstraints gbc = new GridBagConstraints ();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.weighty = 0.0;
        gbc.gridwidth = 2;
        gbc.gridheight = 1;
        gbc.insets = new Insets (3, 10, 3, 10);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        JLabel label = new JLabel (MessageFormat.format (_format, 
            _bean.getName ()));
            
        label.setFont (FontFactory.boldBig ());
        _panel.add (label, gbc);
        gbc.gridy++;
        gbc.weighty = 0.03;
        gbc.fill = GridBagConstraints.BOTH;
        
        JTextArea area = new JTextArea (_desc);
        area.setEditable (false);
        area.setLineWrap (true);
        area.setWrapStyleWord (true);
        area.setBorder (BorderFactory.createEtchedBorder ());
        _panel.add (area, gbc);
        gbc.gridy++;
        gbc.gridwidth = 1;
        gbc.gridheight = 3;
        gbc.weighty = 1.0;
        gbc.fill = GridBagConstraints.BOTH;

        _table = buildTable ();
        _table.getSelectionModel ().addListSelectionListener (this);
        IdeUtils.setTableScroll (_table, 4);
        
        JScrollPane scroll = new JScrollPane (_table,
            ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            
        _panel.add (scroll, gbc);
        gbc.gridx += gbc.gridwidth;
        gbc.weightx = 0.0;
        gbc.weighty = 0.0;
        gbc.gridheight = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        _add = new JButton (IdeConstants.ADD);
        _add.addActionListener (this);
        _panel.add (_add, gbc);
        gbc.gridy++;
        
        _remove = new JButton (IdeConstants.REMOVE);
        _remove.addActionListener (this);
        _panel.add (_remove, gbc);
    }
    
    /**
     * Introspect the bean class in question and find the property descriptors.
     * We index by the capitalized property name.
     */
    private String[] introspect ()
    {
        _props = new TreeMap ();
        
        try
        {
            BeanInfo info = Introspector.getBeanInfo (_bean);
            PropertyDescriptor[] pds = info.getPropertyDescriptors ();
            
            for (int i = 0; i < pds.length; i++)
            {
                // Only properties whose type is a primitive or String are offered, because the
                // value column uses the table's default editors; a null type (an indexed property
                // with no plain getter) is skipped as well.
                Class type = pds[i].getPropertyType (); 
                if (type == null
                    || !(type.isPrimitive ()
                        || String.class.equals (type)))
                    continue;

                // Keys are capitalized so they match the keys read back from the properties
                // string, which are capitalized the same way in buildTable. The TreeMap keeps them
                // sorted for the combo box.
                _props.put (StringUtils.capitalize (pds[i].getName ()), pds[i]);
            }
        }
        catch (IntrospectionException ie)
        {
            throw new IdeException ("intro", ie);
        }

        // The returned names seed both the key combo box and its renderer, so both start with the
        // same sorted list.
        return (String[]) _props.keySet ().toArray (new String[ 0 ]);
    }

    /**
     * Create the table.
     */
    private Table buildTable ()
    {
        // Parsing comes first, but introspect must also run before the loop below, because the
        // loop looks each parsed key up in _props.
        Options opts = Configurations.parseProperties (_default);
        String[] props = introspect ();
        
        _attrs = new JComboBox (props);
        _attribute = new RetainComboBoxEditor (_attrs);
        _renderer = new ComboBoxTableCellRenderer (props);
        _model = new Model ();

        // populate from the default value
        String key;
        PropertyDescriptor pd;
        Object value;
        Class type;
        Enumeration e = opts.propertyNames ();
        while (e.hasMoreElements ())
        {
            key = StringUtils.capitalize ((String) e.nextElement ());
            pd = (PropertyDescriptor) _props.get (key);
            // Keys in the string that name no usable bean property are dropped, so they never
            // reach getProperties.
            if (pd == null)
                continue;
            
            value = null;
            type = filter (pd);
            // If the text cannot be parsed as a number, value stays null. The row is still added,
            // and validation then fails until the user supplies a value.
            try
            {
                if (type.equals (Integer.class))
                    value = new Integer (opts.getIntProperty (key));
                else if (type.equals (Boolean.class))
                    value = new Boolean (opts.getBooleanProperty (key));
                else 
                    value = opts.getProperty (key);
            }
            catch (NumberFormatException nfe)
            {
            }
            
            // Keys that already have a row are taken out of the combo box, so a key cannot be
            // chosen twice.
            _attrs.removeItem (key);
            // A row with a key is added even while an earlier default is bad, so no later key is
            // lost.
            _model.addRow (key, value);
        }
        
        Table table = new Table (_model);
        // The row height is the taller of the key renderer and the key editor, so the combo box is
        // not clipped while it is being edited.
        table.setRowHeight (Math.max (_renderer.getPreferredSize ().height, 
            _attribute.getComponent ().getPreferredSize ().height));
        return table;
    }
    
    /**
     * Returns the current properties of this component.
     */
    public String getProperties ()
    {
        StringBuffer buf = new StringBuffer ();
        Attribute attr;
        boolean first = true;
        String val;
        
        // Rows with no key or no value are left out. For example, rows A=1, (key unset), B=x,y
        // produce "A=1,B=\"x,y\"".
        synchronized (_model.attrs)
        {
            for (Iterator i = _model.attrs.iterator (); i.hasNext ();)
            {
                attr = (Attribute) i.next ();
                if (attr.value == null
                    || attr.key == null)
                    continue;
                
                if (first)
                    first = false;
                else
                    buf.append (',');

                buf.append (attr.key);
                buf.append ('=');
                val = attr.value.toString ();

                // if value contains a ',' then quote it.
                if (val.indexOf (",") >= 0)
                    val = '"' + val + '"';

                buf.append (val);
            }
        }
            
        return buf.toString ();
    }
    
    /**
     * Perform validation.
     */
    public void doValidation ()
    {
        // Focus moves to the table before the exception, so the user lands on the rows that need
        // fixing.
        if (!_model.doValidation ())
        {
            _table.requestFocus ();
            throw new Validator.ValidationException (_loc.get 
                ("bean-validation"));
        }
    }
    
    /**
     * Return the component.
     */
    public JComponent getComponent ()
    {
        // The UI is built lazily on first request, and the same panel is returned on every later
        // call.
        if (_panel == null)
            init ();

        return _panel;
    }
    
    /**
     * Process add or remove button.
     */
    public void actionPerformed (ActionEvent ae)
    {
        // Any source other than the add button is treated as remove, since only these two buttons
        // register this listener.
        if (_add == ae.getSource ())
            addPressed ();
        else
            removePressed ();
    }

    /**
     * Add an element.
     */
    private void addPressed ()
    {
        // A new blank row is only added when every existing row has a value, so there is at most
        // one incomplete row at a time.
        if (!_model.doValidation ())
            return;

        _model.addRow ();
    }
    
    /**
     * Add an item to the attributes if it is not already there.
     */
    private void safeAdd (Object o)
    {
        if (o == null)
            return;

        DefaultComboBoxModel model = (DefaultComboBoxModel) _attrs.getModel ();
        if (model.getIndexOf (o) < 0)
            _attrs.addItem (o);
    }
    
    /**
     * Remove a property pair, replacing the key in the attrs combo box.
     */
    private void removePressed ()
    {
        // The anchor index can still point at a row that was just deleted, in which case remove
        // may throw. A negative index means there is no selection.
        int row = _table.getSelectionModel ().getAnchorSelectionIndex ();
        if (row < 0)
            return;
        
        Attribute attr = _model.removeRow (row);
        // The freed key goes back into the combo box so it can be chosen again.
        if (attr.key != null)
            safeAdd (attr.key);
        
        checkAddButton ();
    }

    /**
     * Ensure that the add button is only enabled when there are unused
     * attributes remaining.
     */
    public void checkAddButton ()
    {
        _add.setEnabled (_attrs.getItemCount () > 0);
    }
    
    /**
     * Whenever the table selection changes, enable or disable the remove
     * button.
     */
    public void valueChanged (ListSelectionEvent lse)
    {
        int row = _table.getSelectionModel ().getAnchorSelectionIndex ();
        _remove.setEnabled (row >= 0);
    }
    
    /**
     * Map int and boolean property types to their wrapper types.
     */
    private Class filter (PropertyDescriptor pd)
    {
        Class type = pd.getPropertyType ();
        if (int.class.equals (type))
            return Integer.class;
        
        if (boolean.class.equals (type))
            return Boolean.class;
        
        return type;
    }
    
    /**
     * Table model.
     */
    private class Model extends AbstractTableModel
    {
        List attrs;
        
        private Model ()
        {
            attrs = new LinkedList ();
        }
        
        public int getColumnCount ()
        {
            return 2;
        }
        
        public String getColumnName (int col)
        {
            switch (col)
            {
                case KEY:
                    return _loc.get ("bean-key");
                case VALUE:
                    return _loc.get ("bean-value");
                default:
                    throw new IllegalArgumentException ();
            }
        }
        
        public int getRowCount ()
        {
            return attrs.size ();
        }
        
        /**
         * A row fails if its value is null or empties to blank. Rows without a key fail too,
         * because their value is null.
         */
        public boolean doValidation ()
        {
            Object val;
            for (Iterator i = attrs.iterator (); i.hasNext ();)
            {
                val = ((Attribute) i.next ()).value;
                if (val == null || IdeUtils.isEmpty (val.toString ()))
                    return false;
            }
            
            return true;
        }

        public Attribute removeRow (int row)
        {
            // The key is not returned to the combo box here; callers handle that.
            Object removed = attrs.remove (row);
            fireTableRowsDeleted (row, row);
            return (Attribute) removed;
        }

        public void addRow (String key, Object value)
        {
            // only a new blank row waits until every existing row has a value
            if (key == null && !_model.doValidation ())
                return;

            attrs.add (new Attribute (key, value));
            fireTableRowsInserted (getRowCount () - 1, getRowCount () - 1);
        }
        
        public void addRow ()
        {
            addRow (null, null);
        }
        
        public void remove (Attribute attr)
        {
            attrs.remove (attr);
            // The event reports the old last index, not the index of the removed row.
            fireTableRowsDeleted (attrs.size (), attrs.size ());
        }
        
        public boolean isCellEditable (int row, int col)
        {
            // The value cell stays locked until a key is chosen, because the key decides which
            // editor is used.
            if (col == KEY)
                return true;
                
            Attribute attr = (Attribute) attrs.get (row);
            return attr.key != null;
        }
        
        public void setValueAt (Object val, int row, int col)
        {
            if (row < 0 || row >= attrs.size ())
                return;

            Attribute attr = (Attribute) attrs.get (row);
            if (val == null)
                val = "";
            
            boolean reset = false;
            switch (col)
            {
                case KEY:
                    // Changing to a different key releases the old key for reuse and clears the
                    // value, since the old value may not fit the new type.
                    if (attr.key == null || !attr.key.equals (val))
                    {
                        reset = true;
                        if (attr.key != null)
                            safeAdd (attr.key);
                    }
                    
                    attr.key = val.toString ();
                    
                    // remove from available options
                    _attrs.removeItem (attr.key);
                    checkAddButton ();
                    break;
                case VALUE:
                    attr.value = val;
                    break;
            }
            
            if (reset)
            {
                attr.value = null;
                // Boolean keys start at FALSE instead of null, so a check-box row passes
                // validation without being touched.
                if (Boolean.class.equals (filter ((PropertyDescriptor) 
                    _props.get (attr.key))))
                    attr.value = Boolean.FALSE;
                fireTableCellUpdated (row, VALUE);
            }
            
            fireTableCellUpdated (row, col);
        }
        
        public Object getValueAt (int row, int col)
        {
            Attribute attr = (Attribute) attrs.get (row);
            switch (col)
            {
                case KEY:
                    return attr.key;
                case VALUE:
                    return attr.value;
                default:
                    throw new IllegalStateException ();
            }
        }
    }
    
    /**
     * Wrapper round input property pair.
     */
    private class Attribute 
    {
        String key;
        Object value;
        
        Attribute (String key, Object value)
        {
            this.key = key;
            this.value = value;
        }
    }
    
    /**
     * Configurable table that uses our renderer and editors.
     */
    private class Table extends JTable
    {
        Table (Model model)
        {
            super (model);
        }
        
        public TableCellRenderer getCellRenderer (int row, int col)
        {
            if (col == KEY)
                return _renderer;
            
            // Before a key is chosen, the value column falls back to the Object renderer and
            // editor; after that, the wrapper type picks the default boolean, number or text one.
            Attribute attr = (Attribute) _model.attrs.get (row);
            if (attr.key == null)
                return getDefaultRenderer (Object.class);
            
            PropertyDescriptor pd = (PropertyDescriptor) 
                _props.get (attr.key);
            return getDefaultRenderer (filter (pd));
        }
        
        public TableCellEditor getCellEditor (int row, int col)
        {
            if (col == KEY)
                return _attribute;
            
            Attribute attr = (Attribute) _model.attrs.get (row);
            if (attr.key == null)
                return getDefaultEditor (Object.class);
            
            PropertyDescriptor pd = (PropertyDescriptor) 
                _props.get (attr.key);
            return getDefaultEditor (filter (pd));
        }
    }
    
    /**
     * Static config method to put up the config dialog. Returns the set of
     * properties from the component.
     *
     * @param owner the parent of this dialog
     * @param title the title of the dialog
     * @param beanClass the type we want to configure
     * @param properties the current properties
     * @return the new properties
     */
    public static String configureDialog (Component owner, String title, 
        Class beanClass, String properties)
    {
        return configureDialog (owner, title, beanClass, properties, 
            _loc.get ("bean-format"), _loc.get ("bean-desc"));
    }

    /**
     * Static config method to put up the config dialog. Returns the set of
     * properties from the component.
     *
     * @param owner the parent of this dialog
     * @param title the title of the dialog
     * @param beanClass the type we want to configure
     * @param properties the current properties
     * @param format a message format taking one parameter: the class name
     * of the bean being configured
     * @param desc a description of what this dialog will accomplish
     * @return the new properties
     */
    public static String configureDialog (Component owner, String title, 
        Class beanClass, String properties, String format, String desc)
    {
        BeanComponent bc = new BeanComponent (beanClass, properties, 
            format, desc);
        bc.getComponent ().setPreferredSize (new Dimension (400, 200));

        int retVal = JOptionPane.showConfirmDialog (owner, bc.getComponent (),
            title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // On cancel, or when the dialog is closed, the original string is returned unchanged.
        if (JOptionPane.OK_OPTION != retVal)
            return bc._default;
        
        return bc.getProperties ();
    }
}
