package kodo.jdbc.migration.kodo2.schema;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds a table name and its columns, ordered by column name.
 */
public class Table
	implements Comparable {
	private String	_name	= null;
	/**
	 * TreeSet ordered by Column.compareTo: names are unique, and getColumns returns the columns
	 * sorted by name.
	 */
	private Set		_columns	= new TreeSet();

	public Table(String name) {
		super();
		_name = name;
	}



	public String getName() {
		return _name;
	}



	public Column[] getColumns() {
		return (Column[]) _columns.toArray(new Column[_columns.size()]);
	}



	/**
	 * Adds a copy of the given column to this table. If a column of the
	 * same name already exists, that column is returned instead.
	 *
	 * @return	The newly created Column
	 *
	 */
	public Column addColumn(Column template) {
		Column			c			= new Column(template, this);
		// contains matches by name alone; the existing column is returned and the template's
		// settings are not applied to it.
		if (_columns.contains(c)) {
			return addColumn(template.getName());
		}
		_columns.add(c);
		return c;
	}



	public Column addColumn(String name) {
		Column	c	= new Column(name, this);
		if (_columns.contains(c)) {
			// TreeSet has no get-by-key, so the matching column is found by scanning.
			for (Iterator itr = _columns.iterator(); itr.hasNext();) {
				Column	existing	= (Column) itr.next();
				if (existing.getName().equals(name))
					return existing;
			}
		}
		_columns.add(c);
		return c;
	}



	public Column addColumn(String name, int type) {
		Column	c	= addColumn(name);
		c.setType(type);
		return c;
	}



	public boolean removeColumn(Column col) {
		return _columns.remove(col);
	}



	/**
	 * Copies the table, adding a copy of each column.
	 */
	public Object clone() {
		Table				table	= new Table(_name);
		Iterator	iter;
		for (iter = _columns.iterator(); iter.hasNext();) {
			Column	column	= (Column) iter.next();
			// addColumn copies each column and its settings into the new table, so indexes are
			// rebuilt rather than shared.
			table.addColumn(column);
		}
		return table;
	}



	/**
	 * Tables order by name only.
	 */
	public int compareTo(Object other) {
		return getName().compareTo(((Table) other).getName());
	}
}
