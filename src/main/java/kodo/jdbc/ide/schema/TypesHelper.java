/*
 * Maps the java.sql.Types codes the schema editor supports to localized names and lists those
 * codes in the order the type chooser shows them. getType and getTypes cover the same 21 codes, so
 * each code from getTypes has a name.
 */
package kodo.jdbc.ide.schema;

import java.sql.Types;

import serp.util.Localizer;

/**
 * A class that contains some helper methods dealing with the types defined
 * in <code>java.sql.Types</code> and provides some helper methods.
 */
public class TypesHelper {
    
    private static final Localizer _loc = Localizer.forPackage
        (TypesHelper.class);

	private static int[] _types;

	/**
	 * Return the name of the specified type.
	 */
	public static String getType(int type) {
		// Each name is read from the package's localized messages under a types- key.
		switch (type) {
			case Types.TINYINT: return _loc.get("types-tinyint");
			case Types.SMALLINT: return _loc.get("types-smallint");
			case Types.INTEGER: return _loc.get("types-integer");
			case Types.BIGINT: return _loc.get("types-bigint");
			case Types.FLOAT: return _loc.get("types-float");
			case Types.REAL: return _loc.get("types-real");
			case Types.DOUBLE: return _loc.get("types-double");
			case Types.NUMERIC: return _loc.get("types-numeric");
			case Types.DECIMAL: return _loc.get("types-decimal");
			case Types.BIT: return _loc.get("types-bit");
			case Types.VARCHAR: return _loc.get("types-varchar");
			case Types.LONGVARCHAR: return _loc.get("types-longvarchar");
			case Types.DATE: return _loc.get("types-date");
			case Types.TIME: return _loc.get("types-time");
			case Types.TIMESTAMP: return _loc.get("types-timestamp");
			case Types.BINARY: return _loc.get("types-binary");
			case Types.VARBINARY: return _loc.get("types-varbinary");
			case Types.LONGVARBINARY: return _loc.get("types-longvarbinary");
			case Types.BLOB: return _loc.get("types-blob");
			case Types.CLOB: return _loc.get("types-clob");
			case Types.OTHER: return _loc.get("types-other");
		}
		throw new IllegalArgumentException("Unknown type:" + type);
	}

	/**
	 * Return an array containing all supported types.
	 */
	public static int[] getTypes() {
		// Built once; the same array goes to every caller, so changing an element changes later
		// results.
		if (_types == null) {
			// NUMERIC is listed first, the same type a new row starts with.
			_types = new int[] { Types.NUMERIC, Types.INTEGER, Types.BIT,
				Types.TINYINT, Types.SMALLINT, Types.BIGINT, Types.DECIMAL,
				Types.DOUBLE, Types.FLOAT, Types.REAL, Types.BINARY, 
				Types.BLOB, Types.LONGVARBINARY, Types.VARBINARY, 
				Types.VARCHAR, Types.CLOB, Types.LONGVARCHAR, Types.DATE, 
				Types.TIME, Types.TIMESTAMP, Types.OTHER };
		}
		return _types;
	}

}
