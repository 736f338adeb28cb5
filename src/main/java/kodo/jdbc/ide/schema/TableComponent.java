/*
 * Edits a schema Table's columns and primary key through a Swing panel holding an eight-column
 * grid. The constructor only stores the table, and getComponent builds the panel on its first
 * call. initializeModel copies each Column into a Col row of the nested Model, so edits change
 * only those rows until setValues writes them back, adding, updating or removing table columns and
 * key membership to match. The DirtyAdapter is given the model, and doValidation checks row names
 * and type names before any write-back.
 */
package kodo.jdbc.ide.schema;

import com.belridex.ide.IdeConstants;
import com.belridex.ide.ui.NumberValue;
import com.belridex.ide.ui.NumberValueBox;
import com.belridex.ide.util.Dirty;
import com.belridex.ide.util.DirtyAdapter;
import com.belridex.ide.util.DirtyListener;
import com.belridex.ide.util.FontFactory;
import com.belridex.ide.util.IdeUtils;
import com.belridex.ide.util.SLabel;
import com.belridex.ide.util.Validator;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.sql.Types;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Table;

import serp.util.Localizer;

/**
 * A component that manages the columns and primary key of a schema
 * <code>Table</code>.
 */
public class TableComponent 
	implements ActionListener, ListSelectionListener, Validator, Dirty
{
    private static final Localizer _loc = Localizer.forPackage
		(TableComponent.class);

	/**
	 * Holds the dirty flag and listeners for this component; init passes it the model through
	 * manage.
	 */
	private DirtyAdapter _dirty;
	private Table _table;
	
	// components
	private JPanel _panel;
	private JTable _data;
	private JButton _add;
	private JButton _remove;
	/**
	 * Null until init runs, as are the panel, grid and buttons, so getComponent must be called
	 * before doValidation or setValues.
	 */
	Model _model;

	/**
	 * Type choices for the TYPE editor, filled on the first call of getAllTypeValues and then
	 * shared by every instance.
	 */
	private static NumberValue[] _types;

	/**
	 * Model column indexes: the switches in tooltipText, getColumnName, setValueAt and getValueAt,
	 * and the editors set in init, all rely on them running 0 through 7 to match getColumnCount.
	 */
	private static final int NAME = 0;
	private static final int TYPE = 1;
	private static final int TYPENAME = 2;
	private static final int SIZE = 3;
	private static final int DECIMAL = 4;
	private static final int NULL = 5;
	private static final int DEFAULT = 6;
	private static final int PK = 7;
	
	/**
	 * Each label gives a column header through getLabel and that header's tooltip through getDesc.
	 */
	private static final SLabel NAME_LABEL = SLabel.get(_loc, "table-name");
	private static final SLabel TYPE_LABEL = SLabel.get(_loc, "table-type");
	private static final SLabel TYPENAME_LABEL = 
		SLabel.get(_loc, "table-typename");
	private static final SLabel SIZE_LABEL = SLabel.get(_loc, "table-size");
	private static final SLabel DECIMAL_LABEL = 
		SLabel.get(_loc, "table-decimal");
	private static final SLabel NULL_LABEL = SLabel.get(_loc, "table-null");
	private static final SLabel DEFAULT_LABEL = SLabel.get(_loc, 
		"table-default");
	private static final SLabel PK_LABEL = SLabel.get(_loc, "table-pk");
	
    /**
     * Stores the table and creates the dirty tracker; no Swing component exists yet.
     */
    public TableComponent(Table table) {
		_table = table;
		_dirty = new DirtyAdapter(this);
	}

	/**
	 * Lays out the grid: row 0 holds the caption and table name, the scroll pane starts at row 1
	 * spanning two columns and four rows, and Add and Remove sit in column 2 at rows 1 and 2.
	 */
	private void init() {
		_panel = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 0;
		gbc.gridy = 0;
		gbc.anchor = GridBagConstraints.CENTER;
		gbc.insets = new Insets(13, 15, 13, 15);
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.gridwidth = 1;
		gbc.gridheight = 1;
		gbc.fill = GridBagConstraints.NONE;

		// table label
		JLabel label = new JLabel(_loc.get("table-label"));
		label.setFont(FontFactory.plain());
		_panel.add(label, gbc);
		// Only the caption is centered; every later cell anchors west.
		gbc.anchor = GridBagConstraints.WEST;
		
		// table name label
		gbc.gridx = 1;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		JLabel label2 = new JLabel(_table.getName());
		label.setLabelFor(label2);
		label2.setFont(FontFactory.boldBig());
		_panel.add(label2, gbc);

		// data
		gbc.insets = new Insets(3, 10, 3, 10);
		gbc.gridx = 0;
		gbc.gridwidth = 2;
		// gridy becomes 0 + 1 = 1, the row under the name.
		gbc.gridy += gbc.gridheight;
		gbc.gridheight = 4;
		gbc.weightx = 1;
		gbc.weighty = 1;
		gbc.fill = GridBagConstraints.BOTH;
		_model = initializeModel();
		_data = new JTable(_model);
		// Hovering a header shows that column's description; a point outside any model column
		// falls back to the default tooltip.
		_data.setTableHeader(new JTableHeader(_data.getColumnModel()) {
			public String getToolTipText(MouseEvent me) {
				int col = columnAtPoint(me.getPoint());
				if (col >= 0 && col < _model.getColumnCount())
					return tooltipText(col);
				return super.getToolTipText(me);
			}
		});
		// TYPE cells use a combo of all supported types; getValueAt returns a NumberValue here and
		// setValueAt reads intValue from the chosen one.
		_data.getColumnModel().getColumn(TYPE).setCellEditor
			(new DefaultCellEditor(new NumberValueBox(getAllTypeValues(),
				2)));
		// NULL and PK hold Booleans, but the model keeps AbstractTableModel's Object column class,
		// so the checkbox renderer and editor are set per column.
		_data.getColumnModel().getColumn(NULL).setCellRenderer
			(_data.getDefaultRenderer(Boolean.class));
		_data.getColumnModel().getColumn(NULL).setCellEditor
			(_data.getDefaultEditor(Boolean.class));
		_data.getColumnModel().getColumn(PK).setCellRenderer
			(_data.getDefaultRenderer(Boolean.class));
		_data.getColumnModel().getColumn(PK).setCellEditor
			(_data.getDefaultEditor(Boolean.class));
		// Selection changes call valueChanged, which enables Remove only while a row is anchored.
		_data.getSelectionModel().addListSelectionListener(this);
		IdeUtils.setTableScroll(_data, 5);
		JScrollPane scroll = new JScrollPane(_data, 
			JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		_panel.add(scroll, gbc);

		// add button
		gbc.gridx += gbc.gridwidth;
		gbc.gridheight = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 0;
		gbc.weighty = 0;
		gbc.fill = GridBagConstraints.HORIZONTAL;
		_add = new JButton(IdeConstants.ADD);
		_add.addActionListener(this);
		_panel.add(_add, gbc);
		gbc.gridy++;
		_remove = new JButton(IdeConstants.REMOVE);
		_remove.addActionListener(this);
		_panel.add(_remove, gbc);
		
		_dirty.manage(_model);
	}
	
	/**
	 * An index outside 0 to 7 throws IllegalStateException; the header checks the range before
	 * calling.
	 */
	final String tooltipText(int col) {
		switch (col) {
			case NAME: return NAME_LABEL.getDesc();
			case TYPE: return TYPE_LABEL.getDesc();
			case TYPENAME: return TYPENAME_LABEL.getDesc();
			case SIZE: return SIZE_LABEL.getDesc();
			case DECIMAL: return DECIMAL_LABEL.getDesc();
			case NULL: return NULL_LABEL.getDesc();
			case DEFAULT: return DEFAULT_LABEL.getDesc();
			case PK: return PK_LABEL.getDesc();
		}
		throw new IllegalStateException();
	}	

	/**
	 * Adds one row per table column in getColumns order; pk is true only when a key exists and
	 * contains that column.
	 */
	private Model initializeModel() {
		Model model = new Model(this);
		Column[] cols = _table.getColumns();
		PrimaryKey pk = _table.getPrimaryKey();
		for (int i = 0; i < cols.length; i++) {
			Col col = new Col();
			col.name = cols[i].getName();
			col.type = cols[i].getType();
			col.typeName = cols[i].getTypeName();
			col.size = cols[i].getSize();
			col.decimals = cols[i].getDecimalDigits();
			col.defaultValue = cols[i].getDefault();
			col.notNull = cols[i].isNotNull();
			if (pk != null && pk.containsColumn(cols[i]))
				col.pk = true;
			model.addRow(col);
		}
		return model;
	}

	/**
	 * Three passes: update or create the column each row names, drop a key no row marks, then
	 * delete columns no row names. Example: table A, B with rows A, C updates A, adds C and
	 * removes B.
	 */
	public void setValues() {
		// keep a map of all elements below this point.  any elements
		// remaining at the end are to be deleted
		Column[] cols = _table.getColumns();
		// Keyed by column name. doValidation refuses two rows with the same name, which would
		// otherwise both look up one column here.
		Map remaining = new HashMap();
		for (int i = 0; i < cols.length; i++)
			remaining.put(cols[i].getName(), cols[i]);
			
		// update or create any new columns, and make sure they're part of
		// the primary key if appropriate
		Col[] newCols = _model.getCols();
		PrimaryKey pk = _table.getPrimaryKey();
		boolean hasPk = false;
		for (int i = 0; i < newCols.length; i++) {
			// Taking the column out of the map both fetches it and marks it as kept, so the last
			// loop won't delete it.
			Column column = (Column) remaining.remove(newCols[i].name);
			if (column == null) 
				column = _table.addColumn(newCols[i].name);
			if (column.getType() != newCols[i].type)
				column.setType(newCols[i].type);
			// Null and empty count as the same value here and for defaults: an empty row value
			// clears a set one, and a non-empty one replaces it only if it differs.
			if (column.getTypeName() == null) {
				if (!IdeUtils.isEmpty(newCols[i].typeName))
					column.setTypeName(newCols[i].typeName);
			} else if (IdeUtils.isEmpty(newCols[i].typeName)) {
				column.setTypeName(null);
			} else if (!column.getTypeName().equals(newCols[i].typeName))
				column.setTypeName(newCols[i].typeName);
			if (column.getSize() != newCols[i].size)
				column.setSize(newCols[i].size);
			if (column.getDecimalDigits() != newCols[i].decimals)
				column.setDecimalDigits(newCols[i].decimals);
			if (column.getDefault() == null) {
				if (!IdeUtils.isEmpty(newCols[i].defaultValue))
					column.setDefault(newCols[i].defaultValue);
			} else if (IdeUtils.isEmpty(newCols[i].defaultValue)) {
				column.setDefault(null);
			} else if (!column.getDefault().equals(newCols[i].defaultValue))
				column.setDefault(newCols[i].defaultValue);
			if (column.isNotNull() != newCols[i].notNull)
				column.setNotNull(newCols[i].notNull);
			// The key is created at the first marked row; an unmarked column is taken out of an
			// existing key.
			if (newCols[i].pk) {
				hasPk = true;
				if (pk == null)
					pk = _table.addPrimaryKey();
				if (!pk.containsColumn(column))
					pk.addColumn(column);
			} else if (pk != null && pk.containsColumn(column))
				pk.removeColumn(column);
		} 

		// if the primary key is an empty object, it should be removed now
		if (!hasPk && pk != null)
			_table.removePrimaryKey();
	
		// any columns that are left over were removed
		for (Iterator i = remaining.values().iterator(); i.hasNext();) {
			Column column = (Column) i.next();
			// A deleted column leaves the key before the table.
			if ((pk != null) && pk.containsColumn(column))
				pk.removeColumn(column);
			_table.removeColumn(column);
		}
	}

	public void setDirty(boolean dirty) {
		_dirty.setDirty(dirty);
	}

	public boolean isDirty() {
		return _dirty.isDirty();
	}

	public void addDirtyListener(DirtyListener listener) {
		_dirty.addDirtyListener(listener);
	}

	public void removeDirtyListener(DirtyListener listener) {
		_dirty.removeDirtyListener(listener);
	}

	/**
	 * On failure focuses the grid and rethrows with a table-level message, keeping the row-level
	 * exception as cause.
	 */
	public void doValidation() {
		try {
			_model.doValidation();
		} catch (ValidationException ve) {
			_data.requestFocus();
			throw new ValidationException(_loc.get("table-validation"), ve);
		}
	}

	/**
	 * Builds the panel on the first call and returns that same panel afterwards.
	 */
	public JComponent getComponent() {
		if (_panel == null)
			init();
		return _panel;
	}

	public void actionPerformed(ActionEvent ae) {
		Object src = ae.getSource();
		if (_add == src)
			addPressed();
		else if (_remove == src)
			removePressed();
	}
	
	/**
	 * A blank row is added only when the current rows are valid, so an unnamed row must be filled
	 * in first; the failure is dropped without a message.
	 */
	private void addPressed() {
		try {
			_model.doValidation();
		} catch (ValidationException ve) {
			return;
		} 

		_model.addRow();
	}

	/**
	 * The anchor index is -1 when nothing has been selected, in which case nothing is removed.
	 */
	private void removePressed() {
		int row = _data.getSelectionModel().getAnchorSelectionIndex();
		if (row < 0)
			return;
		
		_model.removeRow(row);
	}

	public void valueChanged(ListSelectionEvent lse) {
		int row = _data.getSelectionModel().getAnchorSelectionIndex();
		_remove.setEnabled(row >= 0);
	}
	
	/**
	 * Pairs the localized name with its code; TypesHelper.getType throws for a code outside its
	 * list.
	 */
	private static NumberValue getTypeValue(int type) {
		return new NumberValue(TypesHelper.getType(type), type);

	}

	private static NumberValue[] getAllTypeValues() {
		if (_types == null) {
			int[] types = TypesHelper.getTypes();
			NumberValue[] values = new NumberValue[types.length];
			for (int i = 0; i < types.length; i++)
				values[i] = getTypeValue(types[i]);
			_types = values;
		}
		return _types;
	}	

	/**
	 * One row's pending values; a new row starts NUMERIC with no name, zero size and decimals,
	 * nullable and outside the key.
	 */
	private class Col {
		String name;
		int type = Types.NUMERIC;
		String typeName; 
		int size;
		int decimals;
		String defaultValue;
		boolean notNull;
		boolean pk;
	}	
	
	/**
	 * Reads and writes of the row list lock on _cols, while table events are fired after the lock
	 * is released.
	 */
	static class Model extends AbstractTableModel 
		implements Validator {
		
		private List _cols;

		private final TableComponent owner;
		
		private Model(TableComponent owner) {
			this.owner = owner;
			_cols = new LinkedList();
		}

		public int getColumnCount() {
			return 8;
		}

		public String getColumnName(int col) {
			switch (col) {
				case NAME: return NAME_LABEL.getLabel();
				case TYPE: return TYPE_LABEL.getLabel();
				case TYPENAME: return TYPENAME_LABEL.getLabel();
				case SIZE: return SIZE_LABEL.getLabel();
				case DECIMAL: return DECIMAL_LABEL.getLabel();
				case NULL: return NULL_LABEL.getLabel();
				case DEFAULT: return DEFAULT_LABEL.getLabel();
				case PK: return PK_LABEL.getLabel();
			}
			throw new IllegalArgumentException();
		}

		public int getRowCount() {
			return _cols.size();
		}

		/**
		 * Index is 1-based in the message. Each row needs a name not used by an earlier row, in any
		 * letter case as the table's column names ignore case, and an OTHER type needs a type name
		 * too.
		 */
		public void doValidation() {
			// Names are stored upper-cased, so id and ID count as one name.
			Set names = new HashSet();
			int index = 1;
			for (Iterator i = _cols.iterator(); i.hasNext(); index++) {
				Col col = (Col) i.next();
				// Example: rows named id, blank, x fail with index 2.
				if (IdeUtils.isEmpty(col.name) || !names.add(col.name.toUpperCase()))
					throw new ValidationException(_loc.get
						("table-validation-name", "" + index));
				if (col.type == Types.OTHER && IdeUtils.isEmpty(col.typeName))
					throw new ValidationException(_loc.get
						("table-validation-type"));
			}
		}

		public Col[] getCols() {
			synchronized (_cols) {
				return (Col[]) _cols.toArray(new Col[_cols.size()]);
			}
		}

		public void removeRow(int row) {
			synchronized (_cols) {
				_cols.remove(row);
			}
			fireTableRowsDeleted(row, row);
		}

		public void addRow() {
			addRow(owner.new Col());
		}
		
		public void addRow(Col column) {
			int size;
			synchronized (_cols) {
				_cols.add(column);
				size = _cols.size();
			}
			// The new row is last, at index size - 1.
			fireTableRowsInserted(size - 1, size - 1);
		}

		/**
		 * Only OTHER rows allow a type name; every other cell is always editable.
		 */
		public boolean isCellEditable(int row, int col) {
			if (col != TYPENAME)
				return true;

			synchronized (_cols) {
				Col column = (Col) _cols.get(row);
				return (column.type == Types.OTHER);
			}
		}

		public void setValueAt(Object val, int row, int col) {
			synchronized (_cols) {
				Col column = (Col) _cols.get(row);
				switch (col) {
					case NAME: 
						column.name = (String) val; 
						break;
					case TYPE:
						column.type = ((NumberValue) val).intValue(); 
						break;
					case TYPENAME: 
						column.typeName = (String) val; 
						break;
					// Empty text stores 0; text Integer.parseInt rejects throws
					// NumberFormatException.
					case SIZE: 
						if (IdeUtils.isEmpty((String) val))
							column.size = 0;
						else
							column.size = Integer.parseInt((String) val); 
						break;
					case DECIMAL: 
						if (IdeUtils.isEmpty((String) val))
							column.decimals = 0;
						else
							column.decimals = Integer.parseInt((String) val);
						break;
					case NULL: 
						column.notNull = ((Boolean) val).booleanValue(); 
						break;
					// An empty default is stored as null, which setValues treats as no default.
					case DEFAULT: 
						if (IdeUtils.isEmpty((String) val))
							column.defaultValue = null;
						else
							column.defaultValue = (String) val; 
						break;
					case PK: 
						column.pk = ((Boolean) val).booleanValue(); 
						break;
					default: throw new IllegalArgumentException();
				}
			}
			fireTableCellUpdated(row, col);
		}
				
		public Object getValueAt(int row, int col) {
			Col column;
			synchronized (_cols) {
				column = (Col) _cols.get(row);
			}
			switch (col) {
				case NAME: 
					return column.name;
				case TYPE: 
					// Builds a new NumberValue from the stored code on each call.
					return getTypeValue(column.type);
				case TYPENAME: 
					return column.typeName;
				case SIZE: 
					return new Integer(column.size);
				case DECIMAL: 
					return new Integer(column.decimals);
				case NULL: 
					return new Boolean(column.notNull);
				case DEFAULT: 
					return column.defaultValue;
				case PK: 
					return new Boolean(column.pk);
			}
			throw new IllegalStateException();
		}
	}
}
