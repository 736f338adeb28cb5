/*
 * Turns logical names into valid table, column and index names for a database platform, and holds
 * the schema name, metadata and candidate field-mapping classes. Each getValid*Name method passes
 * the name through its own NameGenerator, then truncates it to that kind's length limit and
 * appends a suffix. The name truncation version picks between two truncation schemes. Subclasses
 * change behavior by calling setters in their constructors or by overriding getters such as the
 * length limits or getPlatform.
 */
package kodo.jdbc.migration.kodo2.schema.dict;

import java.sql.Connection;

import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.DBMetaData;
import kodo.jdbc.migration.kodo2.schema.DefaultNameGenerator;
import kodo.jdbc.migration.kodo2.schema.NameGenerator;

/**
 * Abstract implementation of dictionary interface to get boilerplate
 * functionality. Generally speaking, this class is functional enough to be
 * used as a generic base dictionary.
 */
public abstract class AbstractDictionary implements DBDictionary
{
	/**
	 * Each entry is loaded by name through classForName and cached in the matching static field.
	 * Those fields are still null when this runs, so every branch takes the loading path. If any
	 * named class is missing, loading AbstractDictionary fails with NoClassDefFoundError.
	 */
	private static final Class[] FIELD_MAPPINGS =
	new Class[]
	{
		(AbstractDictionary.explicitBlobMappingClass == null)
		? (explicitBlobMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.ExplicitBlobMapping"))
		: AbstractDictionary.explicitBlobMappingClass,
		(AbstractDictionary.clobMappingClass == null)
		? (clobMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.ClobMapping"))
		: AbstractDictionary.clobMappingClass,
		(AbstractDictionary.stringificationMappingClass == null)
		? (stringificationMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.StringificationMapping"))
		: AbstractDictionary.stringificationMappingClass,
		(AbstractDictionary.valueMappingClass == null)
		? (valueMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.ValueMapping"))
		: AbstractDictionary.valueMappingClass,
		(AbstractDictionary.oneToOneMappingClass == null)
		? (oneToOneMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.OneToOneMapping"))
		: AbstractDictionary.oneToOneMappingClass,
		(AbstractDictionary.orderedManyToManyMappingClass == null)
		? (orderedManyToManyMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.OrderedManyToManyMapping"))
		: AbstractDictionary.orderedManyToManyMappingClass,
		(AbstractDictionary.manyToManyMappingClass == null)
		? (manyToManyMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.ManyToManyMapping"))
		: AbstractDictionary.manyToManyMappingClass,
		(AbstractDictionary.oneToManyMappingClass == null)
		? (oneToManyMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.OneToManyMapping"))
		: AbstractDictionary.oneToManyMappingClass,
		(AbstractDictionary.orderedCollectionMappingClass == null)
		? (orderedCollectionMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.OrderedCollectionMapping"))
		: AbstractDictionary.orderedCollectionMappingClass,
		(AbstractDictionary.collectionMappingClass == null)
		? (collectionMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.CollectionMapping"))
		: AbstractDictionary.collectionMappingClass,
		(AbstractDictionary.mapMappingClass == null)
		? (mapMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.MapMapping"))
		: AbstractDictionary.mapMappingClass,
		(AbstractDictionary.nToManyMapMappingClass == null)
		? (nToManyMapMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.NToManyMapMapping"))
		: AbstractDictionary.nToManyMapMappingClass,
		(AbstractDictionary.interfaceMappingClass == null)
		? (interfaceMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.InterfaceMapping"))
		: AbstractDictionary.interfaceMappingClass,
		(AbstractDictionary.blobMappingClass == null)
		? (blobMappingClass = classForName("kodo.jdbc.migration.kodo2.ormapping.BlobMapping"))
		: AbstractDictionary.blobMappingClass,
	};

	/**
	 * Null until setDBMetaData is given a value; subclasses can read it directly.
	 */
	protected DBMetaData meta;
	/**
	 * Null until setSchemaName is called.
	 */
	private String _schema = null;
	/**
	 * 0 selects truncate0; any other value selects truncate1.
	 */
	private int _nameTruncation = 0;

	/**
	 * Default limits of 30 characters. The getValid*Name methods read them through the getters, so
	 * a subclass may raise them with setters or override the getters.
	 */
	private int maxColumnNameLength = 30;
	private int maxTableNameLength = 30;
	private int maxIndexNameLength = 30;
	/**
	 * Each kind of name has its own replaceable generator, and its output is always truncated
	 * afterwards.
	 */
	private NameGenerator indexNameGenerator = new DefaultNameGenerator();
	private NameGenerator columnNameGenerator = new DefaultNameGenerator();
	private NameGenerator tableNameGenerator = new DefaultNameGenerator();

	public AbstractDictionary()
	{
		setDBMetaData(null);
	}

	public void setDBMetaData(DBMetaData meta)
	{
		this.meta = meta;
	}

	public DBMetaData getDBMetaData()
	{
		return meta;
	}

	public String getSchemaName()
	{
		return _schema;
	}

	public void setSchemaName(String name)
	{
		_schema = name;
	}

	public int getNameTruncationVersion()
	{
		return _nameTruncation;
	}

	public void setNameTruncationVersion(int version)
	{
		_nameTruncation = version;
	}

	/**
	 * Named platform.
	 */
	public String getPlatform()
	{
		// Subclasses override this label; GenericDictionary keeps it.
		return "Generic";
	}

	public String getValidTableName(String name)
	{
		return truncate(tableNameGenerator.getGeneratedName(name),
				getMaxTableNameLength());
	}

	public String getValidColumnName(String name)
	{
		return truncate(columnNameGenerator.getGeneratedName(name),
				getMaxColumnNameLength());
	}

	public String getValidIndexName(String name)
	{
		// The IDX prefix is added before truncation, so it counts against the limit. Under version
		// 0 with limit 30, a generated name orders becomes IDXORDERSX.
		return truncate("IDX" + indexNameGenerator.getGeneratedName(name),
				getMaxIndexNameLength());
	}

	/**
	 * Truncate the schema/table/column/index name with an X appended.
	 */
	String truncate(String name, int len)
	{
		return truncate(name, len, "X");
	}

	/**
	 * Truncates with a suffix appended, using the algorithm selected by the
	 * name truncation version.
	 */
	String truncate(String name, int len, String suffix)
	{
		// Every version except 0, not just 1, falls through to truncate1.
		switch (_nameTruncation)
		{
			case 0:
				return truncate0(name, len, suffix);
			default:
				return truncate1(name, len, suffix);
		}
	}

	/**
	 * Truncate the schema/table/column/index name with an X appended.
	 */
	private String truncate0(String name, int len)
	{
		return truncate0(name, len, "X");
	}

	/**
	 * Truncates with a suffix appended.
	 */
	private String truncate0(String name, int len, String suffix)
	{
		// Reserves one character for the suffix before cutting.
		len--;

		// The cut happens before underscore stripping, so a name that loses a leading underscore
		// ends up one character shorter. For example, customer address with limit 30 is not cut
		// and becomes CUSTOMER_ADDRESSX.
		if (name.length() > len)
			name = name.substring(0, len);

		name = name.replace(' ', '_');
		name = name.replace('$', '_');
		// Removes only a single leading underscore.
		if (name.startsWith("_"))
			name = name.substring(1);
		name = name.toUpperCase();
		// The check runs after uppercasing, so a name such as index becomes INDEX and gets no
		// second X.
		if (!name.endsWith(suffix))
			name += suffix;

		return name;
	}

	/**
	 * Truncate the schema/table/column/index name with an X appended.
	 */
	private String truncate1(String name, int maxlen)
	{
		return truncate1(name, maxlen, "X");
	}

	/**
	 * Truncates with a suffix appended; overlong names keep their start, their
	 * last five characters and their hash code in hex.
	 */
	private String truncate1(String name, int maxlen, String suffix)
	{
		// Reserves one character for the suffix.
		maxlen--;

		// The kept parts are maxlen-13 leading characters, the last 5 characters and up to 8 hex
		// digits of the hash. With DB2's index limit of 18, maxlen is 17, giving 4+5+8+1
		// characters, at most 18. A limit below 14 makes the first substring index negative, and
		// the call throws.
		if (name.length() > maxlen)
		{
			StringBuffer buf = new StringBuffer(maxlen);
			buf.append(name.substring(0, maxlen - 13));
			buf.append(name.substring(name.length() - 5));
			// The hash covers the full original name, so long names that share a start and an end
			// usually still differ.
			buf.append(Integer.toHexString(name.hashCode()));
			name = buf.append(suffix).toString();
		} else
		{
			// Names that are short enough only gain the suffix if they lack it. This check runs
			// before uppercasing, unlike in truncate0.
			if (!name.endsWith(suffix))
				name += suffix;
		}
		// Runs after the hash is appended, so its lowercase hex digits are also uppercased.
		name = name.replace(' ', '_');
		name = name.replace('$', '_');
		if (name.startsWith("_"))
			name = name.substring(1);
		name = name.toUpperCase();

		return name;
	}

	public int getMaxTableNameLength()
	{
		return maxTableNameLength;
	}

	public void setMaxTableNameLength(int maxTableNameLength)
	{
		this.maxTableNameLength = maxTableNameLength;
	}

	public int getMaxColumnNameLength()
	{
		return maxColumnNameLength;
	}

	public void setMaxColumnNameLength(int maxColumnNameLength)
	{
		this.maxColumnNameLength = maxColumnNameLength;
	}

	public int getMaxIndexNameLength()
	{
		return maxIndexNameLength;
	}

	public void setMaxIndexNameLength(int maxIndexNameLength)
	{
		this.maxIndexNameLength = maxIndexNameLength;
	}

	/**
	 * Retrieves a list of the candidate classes for any field mapping.
	 */
	public Class[] getFieldMappingCandidateClasses()
	{
		// Returns the shared static array itself, so a caller that changes it changes it for every
		// dictionary.
		return FIELD_MAPPINGS;
	}

	public void setIndexNameGenerator(NameGenerator indexNameGenerator)
	{
		this.indexNameGenerator = indexNameGenerator;
	}

	public void setColumnNameGenerator(NameGenerator columnNameGenerator)
	{
		this.columnNameGenerator = columnNameGenerator;
	}

	public void setTableNameGenerator(NameGenerator tableNameGenerator)
	{
		this.tableNameGenerator = tableNameGenerator;
	}

	public boolean isClosed(Connection conn)
	{
		try
		{
			// A null connection throws NullPointerException, which is caught here, so it counts as
			// closed.
			return conn.isClosed();
		} catch (Exception e)
		{
			// Any failure while checking is reported as closed.
			return true;
		}
	}

	/**
	 * Turns the checked ClassNotFoundException into an error so that this method can be called
	 * from the static field initializer, which cannot throw checked exceptions.
	 */
	static Class classForName(String name)
	{
		try
		{
			return Class.forName(name);
		} catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/*
	 * Cached mapping classes used to build FIELD_MAPPINGS.
	 */
	static Class explicitBlobMappingClass;
	static Class clobMappingClass;
	static Class stringificationMappingClass;
	static Class valueMappingClass;
	static Class oneToOneMappingClass;
	static Class orderedManyToManyMappingClass;
	static Class manyToManyMappingClass;
	static Class oneToManyMappingClass;
	static Class orderedCollectionMappingClass;
	static Class collectionMappingClass;
	static Class mapMappingClass;
	static Class nToManyMapMappingClass;
	static Class interfaceMappingClass;
	static Class blobMappingClass;
}
