package kodo.jdbc.ide.meta;

import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import serp.util.Localizer;

/**
 * An implementation of {@link MappingValueComponent} that edits mapping values
 * in the pattern &lt;key&gt;=&lt;value&gt;, with optional {@link ValueSelector}
 * that can automatically set the value portion of the mapping value.
 * 
 *
 */
public class SingleSchemaComponent
	implements Dirty, MappingValueComponent
{
	/**
	 * SCHEMA is accepted as a type but setFromSelector handles only TABLE and COLUMN.
	 */
	private static final Localizer _loc = Localizer.forPackage
		(SingleSchemaComponent.class);


	public static final int SCHEMA = 1;
	public static final int TABLE = 2;
	public static final int COLUMN = 3;


	private DirtyAdapter _dirty;

	private final String _attribute;
	private final int _type;
	private ValueSelector[] _selectors;
	private SLabel _label;
	private String _mapping;
	
	private String _initialValue;


	// components
	private JPanel _panel;
	private JTextField _field;


	/**
	 * Constructor. Note that the mapping type must be set via {@link
	 * #setMappingType} before using an instance of this class in a mapping
	 * manager.
	 *
	 * @param schemaType the type of database object to look up; must be one
	 * of {@link #SCHEMA}, {@link #TABLE}, or {@link #COLUMN}
	 * @param attribute the mapping value attribute that this component
	 *	edits
	 */
	public SingleSchemaComponent (int schemaType, String attribute)
	{
		this (schemaType, attribute, null);
	}

	/**
	 * Constructor. This constructor is equivalent to calling {@link
	 * #setMappingType} after using the {@link #SingleSchemaComponent(int, String)}
	 * constructor.
	 *
	 * @param schemaType the type of database object to look up; must be one
	 * of {@link #SCHEMA}, {@link #TABLE}, or {@link #COLUMN}
	 * @param attribute the mapping value attribute that this component
	 *	edits
	 * @param mappingType the mapping type for this component
	 */
	public SingleSchemaComponent (int schemaType, String attribute, 
		String mappingType)
	{
		_type = schemaType;
		_attribute = attribute;
		_mapping = mappingType;
		_dirty = new DirtyAdapter (this);
	}


	/**
	 * Set the mapping type for this component.
	 */
	public void setMappingType (String type)
	{
		_mapping = type;
	}

	/**
	 * Return the mapping type that this component is for.
	 */
	public String getMappingType ()
	{
		if (_mapping == null)
			throw new IllegalStateException ("MappingType = null");
		return _mapping;
	}

	/**
	 * Set the label that will be used for the editor for this component.
	 */
	public void setLabel (SLabel label)
	{
		_label = label;
	}

	/**
	 * Set the selector to use with this component.
	 */
	public void setSelectors (ValueSelector[] selectors)
	{
		_selectors = selectors;
	}


	//////////////////////////////////////////////////////////
	// Dirty implementation
	//////////////////////////////////////////////////////////

	public boolean isDirty ()
	{
		return _dirty.isDirty ();
	}

	public void addDirtyListener (DirtyListener listener)
	{
		_dirty.addDirtyListener (listener);
	}

	public void removeDirtyListener (DirtyListener listener)
	{
		_dirty.removeDirtyListener (listener);
	}


	/////////////////////////////////////////////////////////////
	// MappingValueComponent implementation
	/////////////////////////////////////////////////////////////

	public JComponent getComponent ()
	{
		if (_panel != null)
			return _panel;
		_panel = new JPanel (new GridBagLayout ());
		GridBagConstraints gbc = new GridBagConstraints ();
		gbc.insets = new Insets (2, 3, 2, 3);
		gbc.weightx = 1;
		gbc.weighty = .5;
		gbc.anchor = gbc.NORTH;
		gbc.fill = gbc.BOTH;

		// editable field
		_field = new JTextField (_initialValue);
		_dirty.manage (_field);
		
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = gbc.NONE;

		// setLabel must be called before the first getComponent, or this dereferences null.
		JLabel label = new JLabel(_label.getLabel ());
		label.setToolTipText (_label.getDesc ());
		label.setLabelFor (_field);
		_panel.add (label, gbc);
		
		// Skips a grid column, putting the field two cells right of the label.
		gbc.gridx += 2;
		gbc.weightx = 1;
		gbc.gridwidth = gbc.REMAINDER;
		gbc.fill = gbc.HORIZONTAL;
		_panel.add (_field, gbc);

		for (int i = 0; _selectors != null && i < _selectors.length; i++) {
			final ValueSelector selector = _selectors[i];
			gbc.weightx = 0;
			gbc.gridy++;
			gbc.gridx = 0;
			gbc.gridwidth = 1;
			gbc.fill = gbc.NONE;
			JButton add = new JButton (_selectors[i].getLabel ());
			add.addActionListener (new ActionListener ()
				{
					public void actionPerformed (ActionEvent ae)
					{
						// Deferred so the selector dialog opens after the button's own event
						// handling finishes.
						SwingUtilities.invokeLater (new Runnable ()
							{
								public void run () { setFromSelector 
									(selector); } } );
					}
				});
			_panel.add (add, gbc);
		}

		return _panel;
	}

	/**
	 * Sets values from the selector.
	 */
	private void setFromSelector (ValueSelector selector)
	{
		if (!selector.show ())
			return;

		String value;
		// A selector must implement the interface matching the type; a mismatch throws
		// ClassCastException, and SCHEMA throws IllegalArgumentException.
		switch (_type) {
		case TABLE:
			value = ((TableSelector) selector).getTableName ();
			break;
		case COLUMN:
			value = ((ColumnSelector) selector).getColumnName ();
			break;
		default:
			throw new IllegalArgumentException ();
		}
		_field.setText (value);
	}

	public void doValidation ()
	{
		// Requires getComponent to have run, since _field is created there.
		if (IdeUtils.isEmpty (_field.getText ()))
		{
			_field.requestFocus ();
			throw new Validator.ValidationException (_loc.get ("singleschema-error"));
		}
	}

	public void fromValues (MappingValue[] values)
	{
		// find the mapping value that is meant for us
		for (int i = 0; values != null && i < values.length; i++)
			if (values[i].getKey ().equals (_attribute))
			{
				_initialValue = values[i].getValue ();
				break;
			}
	}

	public MappingValue[] toValues ()
	{
		// fill the values up from the UI
		MappingValue[] values = new MappingValue[1];
		// Always emits exactly one value, even if the field is empty.
		values[0] = new MappingValue (_attribute, _field.getText ());
		return values;
	}

}
