package kodo.jdbc.sql;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.jdbc.ConnectionDecorator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.JDBCTypes;
import kodo.jdbc.meta.MappingFactory;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ColumnInfo;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.ForeignKeyInfo;
import kodo.jdbc.schema.Index;
import kodo.jdbc.schema.IndexInfo;
import kodo.jdbc.schema.NameSet;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.PrimaryKeyInfo;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaFactory;
import kodo.jdbc.schema.Table;
import kodo.jdbc.schema.TableInfo;
import kodo.util.FatalDataStoreException;
import kodo.util.FatalUserException;
import kodo.util.UnsupportedOptionException;
import kodo.util.UserException;

import org.apache.commons.logging.Log;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * Dictionary containing platform-specific information.
 * See {@link #isSupported} and {@link #getDBMetaData}
 * for information on supported dictionaries.
 * This type is also useful as a super class for custom dictionaries.
 *
 * @nojavadoc
 */
public class DBDictionary
    implements Configurable, ConnectionDecorator
{
    /** Schema case: convert names to upper case. */
    public static final String SCHEMA_CASE_UPPER = "upper";

    /** Schema case: convert names to lower case. */
    public static final String SCHEMA_CASE_LOWER = "lower";

    /** Schema case: leave names unchanged. */
    public static final String SCHEMA_CASE_PRESERVE = "preserve";

    /** Schema case: follow what the database reports. */
    public static final String SCHEMA_CASE_DEFAULT = "default";

    // nanosecond divisors -- used for converting timestamps
    // to db native resolution
    protected static final int NANO = 1;
    protected static final int MICRO = 1000;
    protected static final int MILLI = 1000000;
    protected static final int CENTI = 10000000;
    protected static final int DECI = 100000000;
    protected static final int SEC = 1000000000;

    private static final Localizer _loc = Localizer.forPackage
        (DBDictionary.class);

    private DBMetaData _meta = null;
    private JDBCConfiguration _conf = null;
    private Set _precisionWarnedTypes = new HashSet();
    private Map _typeNames = new HashMap();
    private String _platform = "Generic";
    private boolean _storageLimitationsFatal = false;
    private boolean _storeCharsAsNumbers = true;
    private boolean _storeLargeNumbersAsStrings = false;
    private boolean _simulateLocking = false;
    private boolean _supportsForeignKeys = true;
    private String _schemaCase = SCHEMA_CASE_DEFAULT;
    private int _joinSyntax = Join.SYNTAX_SQL92;
    private int _batchLimit = -1;
    private int _batchParameterLimit = -1;
    private Set _sysTables = null;
    private Set _sysSchemas = null;
    private boolean _createPrimaryKeys = true;
    private boolean _useSetBytesForBlobs = false;
    private boolean _useGetBytesForBlobs = false;
    private boolean _useGetObjectForBlobs = false;
    private boolean _useStringsForClobs = false;
    private String _lastGeneratedKeyQuery = null;
    private String _reservedWords = null;
    private String _autoIncrementTypeName = null;
    private String _autoIncrementClause = null;
    private boolean _supportsDeferredConstraints = true;
    private String _validationSQL = null;
    private boolean _useGetBestRowIdentifier = false;
    private boolean _multipleNontransResultSets = false;
    private String _forUpdateClause = "FOR UPDATE";
    private Boolean _supportsSelectForUpdate = null;
    private int _maxIndexesPerTable = Integer.MAX_VALUE;
    private Integer _maxKeyNameLength = null;
    private String _tableForUpdateClause = null;
    private boolean _supportsLockingWithDistinctClause = true;
    private boolean _supportsLockingWithMultipleTables = true;
    private boolean _supportsLockingWithOrderClause = true;
    private boolean _supportsLockingWithOuterJoin = true;
    private boolean _supportsNullTableForGetColumns = true;
    private boolean _supportsNullTableForGetPrimaryKeys = false;
    private boolean _supportsNullTableForGetIndexInfo = false;
    private boolean _supportsNullTableForGetImportedKeys = false;

    /**
     * Return the configuration for this dictionary.
     */
    public JDBCConfiguration getConfiguration() {
        return _conf;
    }

    /**
     * Metadata about the database for which this dictionary is configured.
     */
    public DBMetaData getDBMetaData() {
        return _meta;
    }

    /**
     * Metadata about the database for which this dictionary is configured.
     */
    public void setDBMetaData(DBMetaData meta)
        throws SQLException
    {
        _meta = meta;
        warnSupportedDictionary();
    }

    /**
     * Warn if dictionary is not supported.
     */
    protected void warnSupportedDictionary() {
        if (getLog("kodo.jdbc.JDBC").isWarnEnabled()
            && !isSupported())
            getLog("kodo.jdbc.JDBC").warn
                (_loc.get("dict-not-supported", getPlatform()));
    }

    /**
     * Returns true if this dictionary is supported: that is, if it is
     * a subclass rather than this generic dictionary.
     */
    public boolean isSupported() {
        // Only a subclass counts as supported, so a plain instance of this class always reports
        // false and triggers the warning in warnSupportedDictionary.
        return DBDictionary.class != getClass();
    }

    /**
     * Set the platform name.
     */
    protected void setPlatform(String platform) {
        _platform = platform;
    }

    /**
     * Return a platform name for this dictionary.
     */
    public String getPlatform() {
        return _platform;
    }

    /**
     * Constant representing join syntax.
     */
    public int getJoinSyntaxConstant() {
        return _joinSyntax;
    }

    /**
     * Set join syntax constant.
     */
    protected void setJoinSyntaxConstant(int joinSyntax) {
        _joinSyntax = joinSyntax;
    }

    /**
     * Return the join syntax.
     */
    public String getJoinSyntax() {
        switch (getJoinSyntaxConstant()) {
            case Join.SYNTAX_SQL92:
                return "sql92";
            case Join.SYNTAX_TRADITIONAL:
                return "traditional";
            default:
                return "database";
        }
    }

    /**
     * Set the join syntax.
     *
     * @param syntax the join syntax to use
     */
    public void setJoinSyntax(String syntax) {
        // A null or empty syntax leaves the current constant unchanged; any other unknown value
        // throws. The constants are SYNTAX_SQL92, SYNTAX_TRADITIONAL and SYNTAX_DATABASE, matching
        // getJoinSyntax.
        if ("sql92".equals(syntax))
            setJoinSyntaxConstant(Join.SYNTAX_SQL92);
        else if ("traditional".equals(syntax))
            setJoinSyntaxConstant(Join.SYNTAX_TRADITIONAL);
        else if ("database".equals(syntax))
            setJoinSyntaxConstant(Join.SYNTAX_DATABASE);
        else if (syntax != null && syntax.length() > 0)
            throw new IllegalArgumentException(syntax);
    }

    /**
     * True if storing field values in char columns using the
     * corresponding int value.
     */
    public boolean getStoreCharsAsNumbers() {
        return _storeCharsAsNumbers;
    }

    /**
     * True if storing field values in char columns using the
     * corresponding int value.
     */
    public void setStoreCharsAsNumbers(boolean charsAsNumbers) {
        _storeCharsAsNumbers = charsAsNumbers;
    }

    /**
     * True if storing large numbers in numeric columns as strings.
     */
    public boolean getStoreLargeNumbersAsStrings() {
        return _storeLargeNumbersAsStrings;
    }

    /**
     * True if storing large numbers in numeric columns as strings.
     */
    public void setStoreLargeNumbersAsStrings(boolean asStrings) {
        _storeLargeNumbersAsStrings = asStrings;
    }

    /**
     * True if the <code>setBytes</code> method should be used for
     * setting Blob values. Defaults to false. If this is set to false,
     * then <code>setBinaryStream</code> is used.
     */
    public void setUseSetBytesForBlobs(boolean useSetBytesForBlobs) {
        _useSetBytesForBlobs = useSetBytesForBlobs;
    }

    /**
     * True if the <code>setBytes</code> method should be used for
     * setting Blob values. Defaults to false. If this is set to false,
     * then <code>setBinaryStream</code> is used.
     */
    public boolean getUseSetBytesForBlobs() {
        return _useSetBytesForBlobs;
    }

    /**
     * True if the <code>getBytes</code> method should be used for
     * getting Blob values. Defaults to false.
     */
    public void setUseGetBytesForBlobs(boolean useGetBytesForBlobs) {
        _useGetBytesForBlobs = useGetBytesForBlobs;
    }

    /**
     * True if the <code>getBytes</code> method should be used for
     * getting Blob values. Defaults to false.
     */
    public boolean getUseGetBytesForBlobs() {
        return _useGetBytesForBlobs;
    }

    /**
     * True if the <code>getObject</code> method should be used for
     * getting Blob values. Defaults to false. If this is set to true,
     * the values will be retrieved via the <code>getObject</code> method.
     */
    public void setUseGetObjectForBlobs(boolean useGetObjectForBlobs) {
        _useGetObjectForBlobs = useGetObjectForBlobs;
    }

    /**
     * True if the <code>getObject</code> method should be used for
     * getting Blob values. Defaults to false. If this is set to true,
     * the values will be retrieved via the <code>getObject</code> method.
     */
    public boolean getUseGetObjectForBlobs() {
        return _useGetObjectForBlobs;
    }

    /**
     * True if create primary keys.
     */
    public void setCreatePrimaryKeys(boolean createPrimaryKeys) {
        _createPrimaryKeys = createPrimaryKeys;
    }

    /**
     * True if create primary keys.
     */
    public boolean getCreatePrimaryKeys() {
        return _createPrimaryKeys;
    }

    /**
     * True if the <code>setString</code> method should be used for
     * setting Clob values. Defaults to false. If this is set to false,
     * then <code>setCharacterStream</code> is used.
     */
    public void setUseStringsForClobs(boolean useStringsForClobs) {
        _useStringsForClobs = useStringsForClobs;
    }

    /**
     * True if the <code>setString</code> method should be used for
     * setting Clob values. Defaults to false. If this is set to false,
     * then <code>setCharacterStream</code> is used.
     */
    public boolean getUseStringsForClobs() {
        return _useStringsForClobs;
    }

    /**
     * True if the database supports deferred foreign key constraints.
     */
    public void setSupportsDeferredConstraints
        (boolean supportsDeferredConstraints) {
        _supportsDeferredConstraints = supportsDeferredConstraints;
    }

    /**
     * True if the database supports deferred foreign key constraints.
     */
    public boolean getSupportsDeferredConstraints() {
        return _supportsDeferredConstraints;
    }

    /**
     * True if the database supports foreign key constraints.
     */
    public void setSupportsForeignKeys(boolean supportsForeignKeys) {
        _supportsForeignKeys = supportsForeignKeys;
    }

    /**
     * True if the database supports foreign key constraints.
     */
    public boolean getSupportsForeignKeys() {
        return _supportsForeignKeys;
    }

    /**
     * True to treat storage limitation violations as fatal errors.
     */
    public void setStorageLimitationsFatal(boolean storageLimitationsFatal) {
        _storageLimitationsFatal = storageLimitationsFatal;
    }

    /**
     * True to treat storage limitation violations as fatal errors.
     */
    public boolean getStorageLimitationsFatal() {
        return _storageLimitationsFatal;
    }

    /**
     * How to handle schema case. Takes any one of the SCHEMA_CASE_ constants,
     * or <code>default</code> for the default, which respects the DB name
     * case; <code>upper</code> for upper case, <code>lower</code> for lower
     * case, or <code>preserve</code> for no case change.
     */
    public void setSchemaCase(String schemaCase) {
        _schemaCase = schemaCase;
    }

    /**
     * How to handle schema case. One of the SCHEMA_CASE_ constants.
     */
    public String getSchemaCase() {
        return _schemaCase;
    }

    /**
     * Convert the object name to the proper case for the database.
     */
    protected String convertSchemaCase(String objectName) {
        if (objectName == null)
            return null;

        // An explicit upper, lower or preserve setting always wins over what the database metadata
        // reports.
        String caseOp = getSchemaCase();
        if (SCHEMA_CASE_LOWER.equals(caseOp))
            return objectName.toLowerCase();
        if (SCHEMA_CASE_UPPER.equals(caseOp))
            return objectName.toUpperCase();
        if (SCHEMA_CASE_PRESERVE.equals(caseOp))
            return objectName;

        // schema case is "default"; check what the DB does w/ mixed-case names
        if (getDBMetaData().storesMixedCaseIdentifiers)
            return objectName;
        if (getDBMetaData().storesLowerCaseIdentifiers)
            return objectName.toLowerCase();
        if (getDBMetaData().storesUpperCaseIdentifiers)
            return objectName.toUpperCase();
        // If the metadata reports none of the three identifier cases, names fall back to upper
        // case, the same as a database that stores upper-case identifiers.
        return objectName.toUpperCase();
    }

    /**
     * True if this dictionary must simulate 'SELECT FOR UPDATE' functionality.
     */
    public boolean getSimulateLocking() {
        return _simulateLocking;
    }

    /**
     * True if this dictionary must simulate 'SELECT FOR UPDATE' functionality.
     */
    public void setSimulateLocking(boolean simulate) {
        _simulateLocking = simulate;
    }

    /**
     * The default number of statements to buffer per batch.
     * Set to -1 by default.
     */
    public int getBatchLimit() {
        return _batchLimit;
    }

    /**
     * The default number of statements to buffer per batch.
     * Set to -1 by default.
     */
    public void setBatchLimit(int batch) {
        _batchLimit = batch;
    }

    /**
     * The parameter limit per batch statement. Set to -1 by default.
     */
    public void setBatchParameterLimit(int batchParameterLimit) {
        _batchParameterLimit = batchParameterLimit;
    }

    /**
     * The parameter limit per batch statement.
     */
    public int getBatchParameterLimit() {
        return _batchParameterLimit;
    }

    /**
     * Schema reflection needs to know which tables in the database
     * are system tables.  Returns a collection of strings representing
     * the system tables.
     */
    public Collection getSystemTables() {
        if (_sysTables == null)
            return Collections.EMPTY_LIST;
        return _sysTables;
    }

    /**
     * A list of strings representing the system tables, 
     * separated by commas.  This is useful in *.properties 
     * files, where the list of system tables must be a String.
     */
    public void setSystemTables(String tableNames) {
        if (tableNames == null || tableNames.length() == 0)
            return;

        if (_sysTables == null)
            _sysTables = new HashSet();
        // Names are stored upper-cased, because isSystemTable looks them up with the candidate
        // name upper-cased as well. Calling this again adds to the set and does not replace it.
        String[] names = Strings.split(tableNames, ",", 0);
        for (int i = 0; i < names.length; i++)
            _sysTables.add(names[i].toUpperCase());
    }

    /**
     * A system table to use while building the schema and identifying
     * system tables.
     */
    public void addSystemTable(String tableName) {
        if (_sysTables == null)
            _sysTables = new HashSet();
        // Stored upper-cased to match the upper-cased lookup in isSystemTable.
        _sysTables.add(tableName.toUpperCase());
    }

    /**
     * Schema reflection needs to know which schemas in the database
     * are system schemas.  Returns a collection of strings representing
     * the system schemas.
     */
    public Collection getSystemSchemas() {
        if (_sysSchemas == null)
            return Collections.EMPTY_LIST;
        return _sysSchemas;
    }

    /**
     * A list of strings representing the system schemas, 
     * separated by commas. This is useful in *.properties 
     * files, where the list of system schemas must be a String.
     */
    public void setSystemSchemas(String schemaNames) {
        if (schemaNames == null || schemaNames.length() == 0)
            return;

        if (_sysSchemas == null)
            _sysSchemas = new HashSet();
        // Stored upper-cased, because isSystemTable compares the owner name upper-cased. Repeated
        // calls add to the set.
        String[] names = Strings.split(schemaNames, ",", 0);
        for (int i = 0; i < names.length; i++)
            _sysSchemas.add(names[i].toUpperCase());
    }

    /**
     * A system schema to use while building the schema and identifying
     * system tables.
     */
    public void addSystemSchema(String schemaName) {
        if (_sysSchemas == null)
            _sysSchemas = new HashSet();
        // Stored upper-cased to match the upper-cased owner lookup in isSystemTable.
        _sysSchemas.add(schemaName.toUpperCase());
    }

    /**
     * SQL to run to validate a connection in the pool.
     */
    public String getValidationSQL() {
        return _validationSQL;
    }

    /**
     * SQL to run to validate a connection in the pool.
     */
    public void setValidationSQL(String sql) {
        _validationSQL = sql;
    }

    /**
     * The DB supports update counts for batches.
     */
    public boolean supportsUpdateCountsForBatch() {
        return true;
    }

    /**
     * Whether the DB supports total counts for batches. False by default.
     */
    public boolean supportsTotalCountsForBatch() {
        return false;
    }

    /**
     * Return the schema separator, defaulting to a single dot.
     */
    public String getCatalogSeparator() {
        // A null or empty separator from the metadata falls back to a single dot, so callers never
        // receive an empty separator.
        String sep = getDBMetaData().catalogSeparator;
        if (sep == null || sep.length() == 0)
            return ".";
        return sep;
    }

    /**
     * Return the correctly-delimited full table name; for example,
     * "schema.table" or "schema/table". If the given table has no
     * schema name, returns just the table name.
     */
    public String getFullName(Table table) {
        String schemaName = table.getSchema().getName();
        if (schemaName == null)
            return table.getName();

        String sep = getCatalogSeparator();
        if (sep == null || sep.length() == 0)
            sep = ".";
        return new StringBuffer().append(schemaName).append(sep)
            .append(table.getName()).toString();
    }

    /**
     * Return the correctly-delimited full index name; for example,
     * "schema.index" or "schema/index". If the index has no
     * schema name, simply returns the index name.
     */
    public String getFullName(Index index) {
        String schemaName = index.getTable().getSchema().getName();
        if (schemaName == null)
            return index.getName();

        String sep = getCatalogSeparator();
        if (sep == null || sep.length() == 0)
            sep = ".";
        return new StringBuffer().append(schemaName).append(sep)
            .append(index.getName()).toString();
    }

    /**
     * Whether the given foreign key constraint is supported.
     */
    public boolean supportsForeignKey(ForeignKey fk) {
        // Delete action 1 is never declared, and a deferred key is dropped when the database
        // cannot defer constraints. When this returns false, getForeignKeyConstraintSQL returns
        // null.
        return getSupportsForeignKeys()
            && fk.getDeleteAction() != 1
            && (getSupportsDeferredConstraints() || !fk.isDeferred());
    }

    /**
     * Uses the value set by {@link #setSupportsSelectForUpdate}, or the
     * {@link DBMetaData} value if none was set.
     */
    public boolean supportsSelectForUpdate() {
        Boolean sup = getSupportsSelectForUpdate();
        // A value set through setSupportsSelectForUpdate overrides the metadata. Null means that
        // no override has been set.
        if (sup == null)
            return getDBMetaData().supportsSelectForUpdate;
        return sup;
    }

    /**
     * Returns Array value for given column.
     */
    public Array getArray(ResultSet rs, int column)
        throws SQLException {
        return rs.getArray(column);
    }

    /**
     * Returns ASCII stream for given column.
     */
    public InputStream getAsciiStream(ResultSet rs, int column)
        throws SQLException {
        return rs.getAsciiStream(column);
    }

    /**
     * Returns BigDecimal value for given column.
     */
    public BigDecimal getBigDecimal(ResultSet rs, int column)
        throws SQLException {
        // This must mirror setBigDecimal. When large numbers are stored as strings, the column
        // holds the decimal text, so it is read with getString and parsed.
        if (_storeLargeNumbersAsStrings) {
            String str = getString(rs, column);
            return (str == null) ? null : new BigDecimal(str);
        }
        return rs.getBigDecimal(column);
    }

    /**
     * Returns BigInteger value for given column.
     */
    public BigInteger getBigInteger(ResultSet rs, int column)
        throws SQLException {
        String str = null;
        if (_storeLargeNumbersAsStrings) {
            str = getString(rs, column);
            // Parsing goes through BigDecimal so that stored text with a fraction still reads. For
            // example, "12.7" gives 12, because toBigInteger drops the fraction.
            return (str == null) ? null : new BigDecimal(str).toBigInteger();
        } else {
            BigDecimal bd = getBigDecimal(rs, column);
            return (bd == null) ? null : bd.toBigInteger();
        }
    }

    /**
     * Returns binary stream for given column.
     */
    public InputStream getBinaryStream(ResultSet rs, int column)
        throws SQLException {
        return rs.getBinaryStream(column);
    }

    /**
     * Returns Blob value for given column.
     */
    public Blob getBlob(ResultSet rs, int column)
        throws SQLException {
        return rs.getBlob(column);
    }

    /**
     * Returns a stream over the Blob value for given column, or null
     * if the value is null or empty.
     */
    public InputStream getBlobStream(ResultSet rs, int column)
        throws SQLException {
        // The three read paths are tried in this order: getBytes, then getObject, then Blob. In
        // every path an empty value returns null, just like an SQL null, so callers cannot tell
        // the two apart.
        if (getUseGetBytesForBlobs()) {
            byte[] bytes = rs.getBytes(column);
            if (bytes != null && bytes.length != 0)
                return new ByteArrayInputStream(bytes);
            return null;
        }

        if (getUseGetObjectForBlobs()) {
            // This cast assumes the driver returns a byte array from getObject. Any other type
            // throws ClassCastException.
            byte[] bytes = (byte[]) rs.getObject(column);
            if (bytes != null && bytes.length != 0)
                return new ByteArrayInputStream(bytes);
            return null;
        }

        Blob blob = getBlob(rs, column);
        // Blob.length is checked before the stream is opened, so a zero-length blob gives null and
        // not an empty stream.
        if (blob == null || blob.length() == 0)
            return null;
        return blob.getBinaryStream();
    }

    /**
     * Returns deserialized blob value for given column.
     */
    public Object getBlobObject(ResultSet rs, int column)
        throws SQLException {
        // A null or empty blob deserializes to null without building an ObjectInputStream, which
        // would otherwise fail on the empty input.
        InputStream in = getBlobStream(rs, column);
        if (in == null)
            return null;

        try {
            return new ObjectInputStream(in).readObject();
        } catch (Exception e) {
            // Any failure, including ClassNotFoundException and a corrupt stream, is rethrown as
            // an SQLException carrying only the message text. The stream is still closed in the
            // finally block.
            throw new SQLException(e.toString());
        } finally {
            try {
                in.close();
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Returns boolean value for given column.
     */
    public boolean getBoolean(ResultSet rs, int column)
        throws SQLException {
        return rs.getBoolean(column);
    }

    /**
     * Returns byte value for given column.
     */
    public byte getByte(ResultSet rs, int column)
        throws SQLException {
        return rs.getByte(column);
    }

    /**
     * Returns byte array value for given column.
     */
    public byte[] getBytes(ResultSet rs, int column)
        throws SQLException {
        return rs.getBytes(column);
    }

    /**
     * Returns char value for given column.
     */
    public char getChar(ResultSet rs, int column)
        throws SQLException {
        // This must mirror setChar. With chars stored as numbers, the column holds the code point.
        // For example, 65 reads back as 'A'.
        if (_storeCharsAsNumbers)
            return (char) getInt(rs, column);

        String str = getString(rs, column);
        // A null or empty string reads as the zero char. Only the first character of a longer
        // string is kept.
        if (str == null || str.length() == 0)
            return (char) 0;
        return str.charAt(0);
    }

    /**
     * Returns character stream for given column.
     */
    public Reader getCharacterStream(ResultSet rs, int column)
        throws SQLException {
        return rs.getCharacterStream(column);
    }

    /**
     * Returns Clob value for given column.
     */
    public Clob getClob(ResultSet rs, int column)
        throws SQLException {
        return rs.getClob(column);
    }

    /**
     * Returns Clob value for given column as a string, or null if the
     * value is null or empty.
     */
    public String getClobString(ResultSet rs, int column)
        throws SQLException {
        // With the string option on, SQL null and empty values pass through as the driver returns
        // them. Only the Clob path turns an empty value into null.
        if (getUseStringsForClobs())
            return rs.getString(column);

        Clob clob = getClob(rs, column);
        if (clob == null)
            return null;
        if (clob.length() == 0)
            return null;
        // Clob positions start at 1. The length is cast to int, so this path assumes the value
        // fits in a single Java string.
        return clob.getSubString(1, (int) clob.length());
    }

    /**
     * Return the date, adjusting for millisecond based precision.
     */
    public Date getDate(ResultSet rs, int column)
        throws SQLException {
        // The value is read as a timestamp so that the sub-second part survives. A plain SQL DATE
        // column would lose the time.
        Timestamp tstamp = getTimestamp(rs, column, null);
        if (tstamp == null)
            return null;

        // get millis, and round to calculate sub-second portion
        int fractional = (int) Math.round(tstamp.getNanos() / (double) MILLI);
        // Timestamp.getTime already includes milliseconds, so the whole milliseconds of the nanos
        // are first subtracted to leave whole seconds before the rounded millisecond fraction from
        // the nanos is added back. Otherwise the
        // milliseconds would be counted twice. For example, a time of 5.123 s with nanos 123456789
        // gives 5000 + 123456789 / 1000000 = 5123 ms.
        long millis = tstamp.getTime() - (tstamp.getNanos() / MILLI);
        return new Date(millis + fractional);
    }

    /**
     * Returns SQL date value for given column, using the given calendar
     * if it is not null.
     */
    public java.sql.Date getDate(ResultSet rs, int column, Calendar cal)
        throws SQLException {
        if (cal == null)
            return rs.getDate(column);
        return rs.getDate(column, cal);
    }

    /**
     * Returns double value for given column.
     */
    public double getDouble(ResultSet rs, int column)
        throws SQLException {
        return rs.getDouble(column);
    }

    /**
     * Returns float value for given column.
     */
    public float getFloat(ResultSet rs, int column)
        throws SQLException {
        return rs.getFloat(column);
    }

    /**
     * Returns int value for given column.
     */
    public int getInt(ResultSet rs, int column)
        throws SQLException {
        return rs.getInt(column);
    }

    /**
     * Returns Locale value for given column.
     */
    public Locale getLocale(ResultSet rs, int column)
        throws SQLException {
        String str = getString(rs, column);
        if (str == null || str.length() == 0)
            return null;

        // This expects the language_country_variant form written by setLocale. Any value that
        // splits into fewer than three parts reads as null.
        String[] params = Strings.split(str, "_", 3);
        if (params.length < 3)
            return null;
        return new Locale(params[0], params[1], params[2]);
    }

    /**
     * Returns long value for given column.
     */
    public long getLong(ResultSet rs, int column)
        throws SQLException {
        return rs.getLong(column);
    }

    /**
     * Returns object value for given column.
     */
    public Object getObject(ResultSet rs, int column, Map map)
        throws SQLException {
        if (map == null)
            return rs.getObject(column);
        return rs.getObject(column, map);
    }

    /**
     * Returns Ref value for given column.
     */
    public Ref getRef(ResultSet rs, int column, Map map)
        throws SQLException {
        // the map is not used
        return rs.getRef(column);
    }

    /**
     * Returns short value for given column.
     */
    public short getShort(ResultSet rs, int column)
        throws SQLException {
        return rs.getShort(column);
    }

    /**
     * Returns String value for given column.
     */
    public String getString(ResultSet rs, int column)
        throws SQLException {
        return rs.getString(column);
    }

    /**
     * Returns Time value for given column.
     */
    public Time getTime(ResultSet rs, int column, Calendar cal)
        throws SQLException {
        if (cal == null)
            return rs.getTime(column);
        return rs.getTime(column, cal);
    }

    /**
     * Returns Timestamp value for given column.
     */
    public Timestamp getTimestamp(ResultSet rs, int column, Calendar cal)
        throws SQLException {
        if (cal == null)
            return rs.getTimestamp(column);
        return rs.getTimestamp(column, cal);
    }

    /**
     * Return  a log to use when logging dictionary-derived messages.
     */
    Log getLog(String type) {
        // The type argument is ignored, and every message goes to the kodo.jdbc.JDBC log.
        return getConfiguration().getLog("kodo.jdbc.JDBC");
    }

    /**
     * Warn that storing the given value may cause information loss.
     */
    protected void storageWarning(Object orig, Object converted) {
        // Set.add returns true only the first time a value class is seen. So the first conversion
        // loss for each class logs a warning, and later losses for that class log only at trace
        // level.
        boolean warn = _precisionWarnedTypes.add(orig.getClass());
        Log log = getConfiguration().getLog("kodo.jdbc.JDBC");
        if (getStorageLimitationsFatal()
            || (warn && log.isWarnEnabled())
            || (!warn && log.isTraceEnabled())) {
            String msg = _loc.get("storage-restriction",
                new Object[]{ getPlatform(), orig,
                    orig.getClass().getName(), converted });

            // When limitations are fatal, the exception is thrown regardless of the log level and
            // before any logging. The surrounding condition lets this point be reached even with
            // logging off.
            if (getStorageLimitationsFatal())
                throw new FatalDataStoreException(msg);
            if (warn)
                log.warn(msg);
            else
                log.trace(msg);
        }
    }

    /**
     * Sets Array value for given parameter.
     */
    public void setArray(PreparedStatement stmnt, int idx, Array val)
        throws SQLException {
        stmnt.setArray(idx, val);
    }

    /**
     * Sets ASCII stream for given parameter.
     */
    public void setAsciiStream(PreparedStatement stmnt, int idx, InputStream val
        , int length)
        throws SQLException {
        stmnt.setAsciiStream(idx, val, length);
    }

    /**
     * Sets BigDecimal value for given parameter.
     */
    public void setBigDecimal(PreparedStatement stmnt, int idx, BigDecimal val)
        throws SQLException {
        // This must mirror getBigDecimal. A null val throws here when the string option is on,
        // because toString is called on it.
        if (_storeLargeNumbersAsStrings)
            setString(stmnt, idx, val.toString());
        else
            stmnt.setBigDecimal(idx, val);
    }


    /**
     * Sets BigInteger value for given parameter.
     */
    public void setBigInteger(PreparedStatement stmnt, int idx, BigInteger val)
        throws SQLException {
        // When the string option is off, the value is widened to BigDecimal so that it follows the
        // same path, and the string option, as setBigDecimal.
        if (_storeLargeNumbersAsStrings)
            setString(stmnt, idx, val.toString());
        else
            setBigDecimal(stmnt, idx, new BigDecimal(val));
    }

    /**
     * Sets binary stream for given parameter.
     */
    public void setBinaryStream(PreparedStatement stmnt, int idx, InputStream val
        , int length)
        throws SQLException {
        stmnt.setBinaryStream(idx, val, length);
    }

    /**
     * Sets Blob value for given parameter.
     */
    public void setBlob(PreparedStatement stmnt, int idx, Blob val)
        throws SQLException {
        stmnt.setBlob(idx, val);
    }

    /**
     * Sets serialized blob value for given parameter.
     */
    public void setBlobObject(PreparedStatement stmnt, int idx, Object val)
        throws SQLException {
        // A null val serializes to null. bytes.length then throws on the stream path, so callers
        // set null parameters another way.
        byte[] bytes = serialize(val);
        if (getUseSetBytesForBlobs())
            setBytes(stmnt, idx, bytes);
        else
            setBinaryStream(stmnt, idx, new ByteArrayInputStream(bytes),
                bytes.length);
    }

    /**
     * Serializes the object for blob saving. Returns null for null value.
     */
    public byte[] serialize(Object val)
        throws SQLException {
        if (val == null)
            return null;

        try {
            // The 1024 is only the starting buffer capacity. ByteArrayOutputStream grows as
            // needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
            new ObjectOutputStream(out).writeObject(val);
            return out.toByteArray();
        } catch (IOException ioe) {
            // Serialization failure is treated as fatal and not as a plain SQLException.
            throw SQLExceptions.getFatalDataStore(ioe);
        }
    }

    /**
     * Sets boolean value for given parameter as 1 or 0.
     */
    public void setBoolean(PreparedStatement stmnt, int idx, boolean val)
        throws SQLException {
        // Booleans are written as the ints 1 and 0 and not with setBoolean. getBoolean reads them
        // back through the driver's int-to-boolean conversion.
        stmnt.setInt(idx, val ? 1 : 0);
    }

    /**
     * Sets byte value for given parameter.
     */
    public void setByte(PreparedStatement stmnt, int idx, byte val)
        throws SQLException {
        stmnt.setByte(idx, val);
    }

    /**
     * Sets byte array value for given parameter.
     */
    public void setBytes(PreparedStatement stmnt, int idx, byte[] val)
        throws SQLException {
        stmnt.setBytes(idx, val);
    }

    /**
     * Sets char value for given parameter.
     */
    public void setChar(PreparedStatement stmnt, int idx, char val)
        throws SQLException {
        // This must mirror getChar and the char case in getJDBCType, which picks an INTEGER column
        // when chars are stored as numbers.
        if (_storeCharsAsNumbers)
            setInt(stmnt, idx, (int) val);
        else
            setString(stmnt, idx, String.valueOf(val));
    }

    /**
     * Sets character stream for given parameter.
     */
    public void setCharacterStream(PreparedStatement stmnt, int idx, Reader val
        , int length)
        throws SQLException {
        stmnt.setCharacterStream(idx, val, length);
    }

    /**
     * Sets Clob value for given parameter.
     */
    public void setClob(PreparedStatement stmnt, int idx, Clob val)
        throws SQLException {
        stmnt.setClob(idx, val);
    }

    /**
     * Sets string value for given Clob parameter.
     */
    public void setClobString(PreparedStatement stmnt, int idx, String val)
        throws SQLException {
        if (getUseStringsForClobs())
            stmnt.setString(idx, val);
        else {
            StringReader in = new StringReader(val);
            // The stream length is the char count of the string. A null val throws here on the
            // stream path, although the setString path accepts it.
            setCharacterStream(stmnt, idx, in, val.length());
        }
    }

    /**
     * Adjusts precision of date to milliseconds and sets.
     */
    public void setDate(PreparedStatement stmnt, int idx, Date val)
        throws SQLException {
        // The date is widened to a Timestamp so that the millisecond part is kept and then rounded
        // by setTimestamp to the database precision.
        Timestamp tstamp = new Timestamp(val.getTime());
        setTimestamp(stmnt, idx, tstamp, null);
    }

    /**
     * Sets SQL date value for given parameter, using the given calendar
     * if it is not null.
     */
    public void setDate(PreparedStatement stmnt, int idx, java.sql.Date val
        , Calendar cal)
        throws SQLException {
        if (cal == null)
            stmnt.setDate(idx, val);
        else
            stmnt.setDate(idx, val, cal);
    }

    /**
     * Sets double value for given parameter.
     */
    public void setDouble(PreparedStatement stmnt, int idx, double val)
        throws SQLException {
        stmnt.setDouble(idx, val);
    }

    /**
     * Sets float value for given parameter.
     */
    public void setFloat(PreparedStatement stmnt, int idx, float val)
        throws SQLException {
        stmnt.setFloat(idx, val);
    }

    /**
     * Sets int value for given parameter.
     */
    public void setInt(PreparedStatement stmnt, int idx, int val)
        throws SQLException {
        stmnt.setInt(idx, val);
    }

    /**
     * Sets long value for given parameter.
     */
    public void setLong(PreparedStatement stmnt, int idx, long val)
        throws SQLException {
        stmnt.setLong(idx, val);
    }

    /**
     * Sets Locale value for given parameter.
     */
    public void setLocale(PreparedStatement stmnt, int idx, Locale val)
        throws SQLException {
        // The value is written as language_country_variant, always with two underscores even when
        // parts are empty. For example, English in the US with no variant becomes "en_US_".
        // getLocale relies on this three-part form.
        setString(stmnt, idx, new StringBuffer().append(val.getLanguage())
            .append("_").append(val.getCountry()).append("_")
            .append(val.getVariant()).toString());
    }

    /**
     * Sets null for given parameter.
     */
    public void setNull(PreparedStatement stmnt, int idx, int colType)
        throws SQLException {
        stmnt.setNull(idx, colType);
    }

    /**
     * Sets object value for given parameter.
     */
    public void setObject(PreparedStatement stmnt, int idx, Object val
        , int colType)
        throws SQLException {
        // Types.OTHER and -1 both mean that no specific type is known, so the driver is left to
        // infer the type from the value.
        if (colType == Types.OTHER || colType == -1)
            stmnt.setObject(idx, val);
        else
            stmnt.setObject(idx, val, colType);
    }

    /**
     * Sets Ref value for given parameter.
     */
    public void setRef(PreparedStatement stmnt, int idx, Ref val)
        throws SQLException {
        stmnt.setRef(idx, val);
    }

    /**
     * Sets short value for given parameter.
     */
    public void setShort(PreparedStatement stmnt, int idx, short val)
        throws SQLException {
        stmnt.setShort(idx, val);
    }

    /**
     * Sets String value for given parameter.
     */
    public void setString(PreparedStatement stmnt, int idx, String val)
        throws SQLException {
        stmnt.setString(idx, val);
    }

    /**
     * Sets Time value for given parameter.
     */
    public void setTime(PreparedStatement stmnt, int idx, Time val
        , Calendar cal)
        throws SQLException {
        if (cal == null)
            stmnt.setTime(idx, val);
        else
            stmnt.setTime(idx, val, cal);
    }

    /**
     * Sets Timestamp value for given parameter, adjusted to the
     * date precision.
     */
    public void setTimestamp(PreparedStatement stmnt, int idx, Timestamp val
        , Calendar cal)
        throws SQLException {
        // This rounds to the database precision and changes the caller's Timestamp in place. With
        // the default MILLI precision, nanos 123456789 give 123456789 / 1000000 = 123, which is
        // stored back as 123000000. The division is on ints, so the fraction is dropped before
        // Math.round sees it.
        int rounded = Math.round(val.getNanos() / getDatePrecision());
        val.setNanos(rounded * getDatePrecision());
        if (cal == null)
            stmnt.setTimestamp(idx, val);
        else
            stmnt.setTimestamp(idx, val, cal);
    }

    /**
     * Nanoseconds per unit of the database's timestamp precision.
     */
    protected int getDatePrecision() {
        // The result divides nanoseconds in setTimestamp, so it must be one of the nonzero
        // divisors above. Zero would throw ArithmeticException.
        return MILLI;
    }

    /**
     * Maps a metadata type code to the JDBC type used for storage. See
     * the <code>Types.*</code> constants for the returned type codes.
     */
    public int getJDBCType(int metaTypeCode, boolean lob) {
        // centralize handling of lob special cases
        if (lob && metaTypeCode == JDBCTypes.TYPE_STRING)
            return getPreferredType(Types.CLOB);
        else if (lob)
            return getPreferredType(Types.BLOB);

        // Each Java type is listed twice, as a primitive code and as a wrapper code, and both map
        // to the same column type. Codes not listed, including lob values, fall back to BLOB.
        switch (metaTypeCode) {
            case JDBCTypes.TYPE_BOOLEAN:
            case JDBCTypes.TYPE_BOOLEAN_OBJ:
                return getPreferredType(Types.BIT);
            case JDBCTypes.TYPE_BYTE:
            case JDBCTypes.TYPE_BYTE_OBJ:
                return getPreferredType(Types.TINYINT);
            case JDBCTypes.TYPE_CHAR:
            case JDBCTypes.TYPE_CHAR_OBJ:
                // This must agree with getChar and setChar. A char column becomes INTEGER only
                // while chars are stored as numbers.
                if (_storeCharsAsNumbers)
                    return getPreferredType(Types.INTEGER);
                return getPreferredType(Types.CHAR);
            case JDBCTypes.TYPE_DOUBLE:
            case JDBCTypes.TYPE_DOUBLE_OBJ:
                return getPreferredType(Types.DOUBLE);
            case JDBCTypes.TYPE_FLOAT:
            case JDBCTypes.TYPE_FLOAT_OBJ:
                return getPreferredType(Types.REAL);
            case JDBCTypes.TYPE_INT:
            case JDBCTypes.TYPE_INT_OBJ:
                return getPreferredType(Types.INTEGER);
            case JDBCTypes.TYPE_LONG:
            case JDBCTypes.TYPE_LONG_OBJ:
                return getPreferredType(Types.BIGINT);
            case JDBCTypes.TYPE_NUMBER:
            case JDBCTypes.TYPE_BIGDECIMAL:
                // This must agree with getBigDecimal and setBigDecimal. Large numbers go to
                // VARCHAR only while they are stored as strings.
                if (_storeLargeNumbersAsStrings)
                    return getPreferredType(Types.VARCHAR);
                return getPreferredType(Types.NUMERIC);
            case JDBCTypes.TYPE_SHORT:
            case JDBCTypes.TYPE_SHORT_OBJ:
                return getPreferredType(Types.SMALLINT);
            case JDBCTypes.TYPE_STRING:
            case JDBCTypes.TYPE_LOCALE:
                return getPreferredType(Types.VARCHAR);
            case JDBCTypes.TYPE_DATE:
                return getPreferredType(Types.TIMESTAMP);
            case JDBCTypes.TYPE_BIGINTEGER:
                // This code stores as BIGINT normally but as VARCHAR when large numbers are stored
                // as strings, matching setBigInteger.
                if (_storeLargeNumbersAsStrings)
                    return getPreferredType(Types.VARCHAR);
                return getPreferredType(Types.BIGINT);
            case JDBCTypes.TYPE_SQL_ARRAY:
                return getPreferredType(Types.ARRAY);
            case JDBCTypes.TYPE_ASCII_STREAM:
            case JDBCTypes.TYPE_CHAR_STREAM:
            case JDBCTypes.TYPE_CLOB:
                return getPreferredType(Types.CLOB);
            case JDBCTypes.TYPE_BINARY_STREAM:
            case JDBCTypes.TYPE_BLOB:
            case JDBCTypes.TYPE_BYTES:
                return getPreferredType(Types.BLOB);
            case JDBCTypes.TYPE_SQL_DATE:
                return getPreferredType(Types.DATE);
            case JDBCTypes.TYPE_TIME:
                return getPreferredType(Types.TIME);
            case JDBCTypes.TYPE_TIMESTAMP:
                return getPreferredType(Types.TIMESTAMP);
            default:
                return getPreferredType(Types.BLOB);
        }
    }

    /**
     * Whether statements on the given column can be batched.
     * Defaults to true.
     */
    public boolean canBatch(Column col) {
        return true;
    }

    /**
     * Return the JDBC type that is actually preferred when using the type.
     */
    public int getPreferredType(int type) {
        return type;
    }

    /**
     * Called for each column when synchronizing with the database.
     * Use this opportunity to set native type names or do anything
     * else needed to represent the given schema in this database.
     *
     * @param col the column to reference from this schema component
     * @param typeName the target type name for the column according
     * to the JDBC metadata
     */
    public void configureReflectedColumn(Column col, String typeName) {
        // do nothing
    }

    /**
     * Return the type name for the given column. Uses the auto increment
     * type name if applicable, then any configured type name for the
     * column's type, or else the metadata's preferred type name.
     */
    protected String getTypeName(Column col) {
        if (col.isAutoIncrement() && getAutoIncrementTypeName() != null)
            return getAutoIncrementTypeName();

        // A configured type name is treated as a MessageFormat pattern, with {0} marking where the
        // size goes. The metadata name instead has the size appended at the end.
        String typeName = (String) _typeNames.get(new Integer
            (col.getType()));
        if (typeName != null)
            return replaceSize(col, typeName);
        return appendSize(col, _meta.getPreferredTypeName(col.getType()));
    }

    /**
     * Append the size and decimal digits defs to the given SQL type
     * if necessary.
     */
    protected String appendSize(Column col, String typeName) {
        if (!supportsSizeInColumnDefinition(col, typeName))
            return typeName;
        return new StringBuffer().append(typeName).append(getSizeClause(col)).
            toString();
    }

    /**
     * Replace the size pattern in the given pattern string.
     * The pattern string may be something like this: <code>VARCHAR{0}</code>
     */
    protected String replaceSize(Column col, String typeName) {
        String size = "";
        if (!supportsSizeInColumnDefinition(col, typeName))
            size = "";
        else
            size = getSizeClause(col);

        // For example, the pattern "VARCHAR{0}" with size 255 gives "VARCHAR(255)". A pattern
        // without {0} simply drops the size. Single quotes in a pattern are MessageFormat quoting
        // and are not copied literally.
        return MessageFormat.format(typeName, new Object[]{size});
    }

    /**
     * Return the appropriate size clause for the given column, or the
     * empty string if none.
     */
    protected String getSizeClause(Column col) {
        String size = "";
        int len = col.getSize();
        int dec = col.getDecimalDigits();
        // A size of 0 means no size, so no clause is produced. Decimal digits appear only together
        // with a size. For example, size 10 with 2 digits gives "(10,2)", and size 10 with 0
        // digits gives "(10)".
        if (len != 0) {
            StringBuffer buf = new StringBuffer(10);
            buf.append("(").append(len);
            if (dec != 0)
                buf.append(",").append(dec);
            buf.append(")");
            size = buf.toString();
        }
        return size;
    }


    /**
     * Whether a size clause may be declared for the given column type.
     */
    protected boolean supportsSizeInColumnDefinition(Column col, String typeName) {
        // by default we support size for all cols
        return true;
    }

    /**
     * Perform any select setup necessary. Not used by default.
     */
    public void setup(Select sel) {
    }

    /**
     * Turn the given select into a string.
     */
    public SQLBuffer toSelect(Select sel) {
        // Orderings are built after selects because getOrderings appends any ordering expressions
        // not already selected to the select buffer.
        SQLBuffer selects = getSelects(sel);
        SQLBuffer orderings = getOrderings(sel, selects);
        SQLBuffer from = getFrom(sel);
        SQLBuffer where = getWhere(sel);
        // Rows are locked only when the select asks for it and canLock accepts it. Otherwise the
        // statement is built without the clause and no exception is raised.
        return toSelect(selects, from, where, orderings,
            sel.isDistinct(), sel.isForUpdate() && canLock(sel));
    }
    
    /**
     * Returns true if the given select can be locked. Considers the dictionary's
     * {@link #supportsSelectForUpdate} property.
     */
    public boolean canLock(Select select) {
        // Each check below turns off locking for one select shape the dictionary declares it
        // cannot lock. Order does not matter, since any single failure returns false.
        if (!supportsSelectForUpdate())
            return false;
        
        // if we cannot use distinct and the select uses distinct,
        // disable for Update support.
        if (!getSupportsLockingWithDistinctClause()
            && select.isDistinct())
            return false;
            
        // if we cannot use multiple tables in the from clause and the 
        // from clause has multiple tables in it, disable for Update support.
        if (!getSupportsLockingWithMultipleTables()
            && select.getSelectedTables().size() > 1)
            return false;    
        
        if (!getSupportsLockingWithOrderClause() 
            && !select.getOrderings().isEmpty())
            return false;          
            
        if (!getSupportsLockingWithOuterJoin()) {
            Joins joins = select.getJoins();
            if (joins != null) {
                // Join.TYPE_OUTER is an outer join
                for (Iterator itr = joins.getJoins().iterator(); itr.hasNext();) {
                    // Only outer joins, TYPE_OUTER, prevent locking here. Inner and cross joins are
                    // allowed.
                    if (((Join)itr.next()).getType() == Join.TYPE_OUTER)
                        return false; 
                }
            }
        }
        
        return  true;
    }

    /**
     * Assemble clauses into a select statement. The where and order
     * clauses may be null.
     *
     * @param selects the comma-separated select aliases
     * @param from the comma-separated tables to select from
     * @param where the where clause
     * @param order the comma-separated ordering aliases
     * @param distinct true if the select should be distinct
     * @param forUpdate true if the select should lock rows it selects
     */
    public SQLBuffer toSelect(SQLBuffer selects, SQLBuffer from, SQLBuffer where,
        SQLBuffer order, boolean distinct, boolean forUpdate) {
        SQLBuffer buf = new SQLBuffer(this);
        buf.append("SELECT ");
        if (distinct)
            buf.append("DISTINCT ");
        buf.append(selects).append(" FROM ").append(from);
        if (where != null && !where.isEmpty())
            buf.append(" WHERE ").append(where);
        if (order != null && !order.isEmpty())
            buf.append(" ORDER BY ").append(order);
        // When locking is requested but the database lacks SELECT FOR UPDATE, the select either
        // runs without a lock, if locking is simulated, or fails with a UserException.
        if (forUpdate) {
            if (supportsSelectForUpdate()) {
                String clause = getForUpdateClause();
                // A null clause adds nothing even when SELECT FOR UPDATE is supported. Locking may
                // then come only from the per-table clause.
                if (clause != null)
                    buf.append(" ").append(clause);
            } else {
                // if not simulating locking, just throw an exception
                if (!_simulateLocking)
                    throw new UserException(_loc.get("for-update", getClass
                        ()));
            }
        }
        return buf;
    }

    /**
     * Helper method to create the selects portion of the select
     * statement.
     */
    protected SQLBuffer getSelects(Select sel) {
        SQLBuffer selectSQL = new SQLBuffer(this);
        // A count select lists only COUNT(*). getOrderings returns null for it, so no ordering
        // columns are added.
        if (sel.isSelectCount())
            return selectSQL.append("COUNT(*)");
        Object alias;
        for (Iterator itr = sel.getSelectAliases().iterator(); itr.hasNext();) {
            alias = itr.next();
            if (alias instanceof SQLBuffer)
                selectSQL.append((SQLBuffer) alias);
            else
                selectSQL.append(alias.toString());
            if (itr.hasNext())
                selectSQL.append(", ");
        }
        return selectSQL;
    }

    /**
     * Helper method to create the orderings portion of the select statement.
     */
    protected SQLBuffer getOrderings(Select sel, SQLBuffer selectSQL) {
        if (sel.isSelectCount())
            return null;
        Collection orderings = sel.getOrderings();
        if (orderings.isEmpty())
            return null;
        SQLBuffer orderSQL = new SQLBuffer(this);
        SQLBuffer order;
        Collection aliases = sel.getSelectAliases();
        for (Iterator itr = orderings.iterator(); itr.hasNext();) {
            // The orderings collection holds pairs: an SQL buffer and then a direction token, read
            // with a second next. Its size must therefore be even, or the second next throws.
            order = (SQLBuffer) itr.next();
            orderSQL.append(order);
            orderSQL.append(itr.next().toString());
            if (itr.hasNext())
                orderSQL.append(", ");

            // append sql to the select aliases
            if (!aliases.contains(order.getSQL())) {
                if (!selectSQL.isEmpty())
                    selectSQL.append(", ");
                selectSQL.append(order);
            }
        }
        return orderSQL;
    }

    /**
     * Helper method to create the from portion of the select statement.
     */
    protected SQLBuffer getFrom(Select sel) {
        SQLBuffer fromSQL = new SQLBuffer(this);
        Collection aliases = sel.getSelectedTableAliases();
        Joins joins = sel.getJoins();

        // is this a simple select? If fewer than two tables or not using
        // SQL92 joins, use a comma-separated list of tables.
        // Otherwise, use SQL92 joins
        if (aliases.size() < 2 || sel.getJoinSyntax() != Join.SYNTAX_SQL92)
        {
            Iterator itr = aliases.iterator();
            while (itr.hasNext()) {
                fromSQL.append(itr.next().toString());
                // The per-table lock clause follows every table alias when the select is for
                // update.
                if (sel.isForUpdate())
                    fromSQL.append(getTableForUpdateClause() != null ? " " 
                       + getTableForUpdateClause() : "");
                if (itr.hasNext())
                    fromSQL.append(", ");
            }
        } else if (joins != null && !joins.isEmpty()) {
            Collection joinCollection = joins.getJoins();
            Join join;
            for (Iterator itr = joinCollection.iterator(); itr.hasNext();) {
                join = (Join) itr.next();
                // Only the first join writes its left table, because fromSQL is still empty at
                // that point. Each later join adds only its right table, so joins must be ordered
                // so that each one extends the tables already written.
                fromSQL.append(toSQL92Join(join, sel.isForUpdate(),
                    fromSQL.isEmpty()));
            }
        }
        return fromSQL;
    }

    /**
     * Helper method to create the where portion of the select statement.
     */
    protected SQLBuffer getWhere(Select sel) {
        Joins joins = sel.getJoins();
        // Under sql92 the join conditions are already in the ON clauses built by getFrom, so the
        // select's own WHERE clause is returned unchanged and may be null.
        if (sel.getJoinSyntax() == Join.SYNTAX_SQL92
            || joins == null || joins.isEmpty())
            return sel.getWhere();
        SQLBuffer where = new SQLBuffer(this);
        if (sel.getWhere() != null)
            where.append(sel.getWhere());
        // For other syntaxes the join conditions are appended after the select's own WHERE clause.
        sel.addJoins(where, joins);

        return where;
    }

    /**
     * Build a traditional format join clause for the given relation.
     */
    public SQLBuffer toTraditionalJoin(Join join) {
        ForeignKey fk = join.getForeignKey();
        if (fk == null)
            return null;

        boolean inverse = join.isForeignKeyInversed();
        // With an inverted key the join runs from the primary key side, so the column arrays are
        // swapped. The two arrays are paired by index and must have equal length.
        Column[] from = (inverse) ? fk.getPrimaryKeyColumns() : fk.getColumns();
        Column[] to = (inverse) ? fk.getColumns() : fk.getPrimaryKeyColumns();
        SQLBuffer buf = new SQLBuffer(this);

        // count spans both loops, so AND joins the column pairs and the constant pairs as one
        // list.
        int count = 0;
        for (int i = 0; i < from.length; i++, count++) {
            if (count > 0)
                buf.append(" AND ");
            buf.append(join.getAlias1()).append(".").append(from[i]);
            buf.append(" = ");
            buf.append(join.getAlias2()).append(".").append(to[i]);
        }
        Column[] localConst = fk.getConstantPrimaryKeyColumns();
        
        Column col;
        // map constants for primary key columns
        for (int i = 0; i < localConst.length; i++, count++) {
            col = localConst[i];
            if (count > 0)
                buf.append(" AND ");
            // A constant primary key column is matched against its constant value on whichever
            // side holds the table column.
            if (inverse)
                buf.append(join.getAlias1()).append(".").append(col);
            else
                buf.appendValue(fk.getConstant(col));
            buf.append(" = ");
            if (inverse)
                buf.appendValue(fk.getConstant(col));
            else
                buf.append(join.getAlias2()).append(".").append(col);
        }

        return buf;
    }

    /**
     * Build an ANSI standard join clause for the given relation.
     */
    public SQLBuffer toSQL92Join(Join join, boolean forUpdate, boolean first) {
        SQLBuffer buf = new SQLBuffer(this);
        // Only the first join in a FROM clause names its left table. Later joins chain onto what
        // precedes them.
        if (first) {
            buf.append(join.getTable1()).append(" ").append(join.getAlias1());
            if (forUpdate && getTableForUpdateClause() != null)
                buf.append(" " + getTableForUpdateClause());
        }

        // TYPE_OUTER is outer, TYPE_INNER is inner
        if (join.getType() == Join.TYPE_OUTER)
            buf.append(" LEFT OUTER JOIN ");
        else if (join.getType() == Join.TYPE_INNER)
            buf.append(" INNER JOIN ");
        else
            buf.append(" CROSS JOIN ");

        buf.append(join.getTable2()).append(" ").append(join.getAlias2());
        
        if (forUpdate && getTableForUpdateClause() != null)
            buf.append(" " + getTableForUpdateClause());

        // A join without a foreign key gets no ON clause, which is valid only for the CROSS JOIN
        // form.
        if (join.getForeignKey() != null)
            buf.append(" ON ").append(toTraditionalJoin(join));

        return buf;
    }

    /**
     * Native join syntax is not supported by default.
     */
    public SQLBuffer toNativeJoin(Join join) {
        throw new UnsupportedOptionException();
    }

    /**
     * Standardize and validate table name. This implementation strips a
     * leading underscore.
     */
    public String getValidTableName(String name, Schema schema) {
        // Only a single leading underscore is stripped. For example, "__X" becomes "_X".
        if (name.startsWith("_"))
            name = name.substring(1);
        return makeNameValid(name, schema.getSchemaGroup(),
            getMaxTableNameLength());
    }

    /**
     * Max table name length.
     */
    public int getMaxTableNameLength() {
        return getDBMetaData().maxTableNameLength;
    }

    /**
     * Standardize and validate column name. This implementation strips a
     * leading underscore.
     */
    public String getValidColumnName(String name, Table table) {
        if (name.startsWith("_"))
            name = name.substring(1);
        return makeNameValid(name, table, getMaxColumnNameLength());
    }

    /**
     * Max column name length.
     */
    public int getMaxColumnNameLength() {
        return getDBMetaData().maxColumnNameLength;
    }

    /**
     * Standardize and validate primary key name.
     */
    public String getValidPrimaryKeyName(String name, Table table) {
        if (name.startsWith("_"))
            name = name.substring(1);
        // Primary key names get the prefix "P_" before being made valid, so the prefix counts
        // toward the length limit.
        return makeNameValid("P_" + name,
            table.getSchema().getSchemaGroup(), getMaxPrimaryKeyNameLength());
    }

    /**
     * Max primary key name length.
     */
    public int getMaxPrimaryKeyNameLength() {
        return maxKeyNameLength();
    }

    public int maxKeyNameLength() {
        Integer maxLen = getMaxKeyNameLength();
        // If no key name limit is set, the column name limit from the metadata applies to primary
        // key, foreign key and index names.
        if (maxLen == null)
            return getDBMetaData().maxColumnNameLength;
        return maxLen.intValue();
    }

    /**
     * Max length of character columns; 255.
     */
    public int getMaxCharacterFieldLength() {
        return 255;
    }

    /**
     * Standardize and validate foreign key name.
     */
    public String getValidForeignKeyName(String name, Table table,
        Table toTable) {
        if (name.startsWith("_"))
            name = name.substring(1);

        // prefix with a shortened table name
        String tableName = table.getName();
        // At most 7 characters of the table name are kept. For example, table "CUSTOMER" with key
        // name "ADDR" gives "F_CUSTOMR_ADDR", because the E is removed as the first vowel.
        int len = Math.min(tableName.length(), 7);
        name = "F_" + shorten(tableName, len) + "_" + name;
        return makeNameValid(name, table.getSchema().getSchemaGroup(),
            getMaxForeignKeyNameLength());
    }

    /**
     * Max foreign key name length.
     */
    public int getMaxForeignKeyNameLength() {
        return maxKeyNameLength();
    }

    /**
     * Standardize and validate index name.
     */
    public String getValidIndexName(String name, Table table) {
        if (name.startsWith("_"))
            name = name.substring(1);

        // prefix with a shortened table name
        String tableName = table.getName();
        // This uses the same 7-character table prefix as foreign keys. For example, table "ORDERS"
        // with name "X" gives "I_ORDERS_X", since the name already fits.
        int len = Math.min(tableName.length(), 7);
        name = "I_" + shorten(tableName, len) + "_" + name;
        return makeNameValid(name, table.getSchema().getSchemaGroup(),
            getMaxIndexNameLength());
    }

    /**
     * Max index name length.
     */
    public int getMaxIndexNameLength() {
        return maxKeyNameLength();
    }

    /**
     * Shortens the given name to the target length, removing vowels first
     * and then characters from the middle.
     */
    private static String shorten(String name, int targetLength) {
        if (name == null)
            return name;

        StringBuffer nm = new StringBuffer(name);
        //first strip vowels
        while (nm.length() > targetLength) {
            if (!stripVowel(nm))
                // strip char
                nm.replace(nm.length() / 2, nm.length() / 2 + 1, "");
        }
        return nm.toString();
    }

    private static boolean stripVowel(StringBuffer name) {
        if (name == null || name.length() == 0)
            return false;

        // Vowels are tried in the order A, E, I, O, U, not by position. So "AUDIO" loses its A
        // before anything else. The upper-case copy has the same indexes as the original, so
        // lower-case vowels are found too.
        char[] vowels = new char[]{'A', 'E', 'I', 'O', 'U'};
        int index;
        for (int i = 0; i < vowels.length; i++) {
            index = name.toString().toUpperCase().
                indexOf(vowels[i]);
            if (index != -1) {
                name.replace(index, index + 1, "");
                return true;
            }
        }
        return false;
    }

    /**
     * Helper method to create name valid for the given name set.
     */
    public String makeNameValid(String name, NameSet set, int maxLen) {
        //fallback
        if (maxLen < 1)
            maxLen = 255;

        if (name.length() > maxLen)
            name = name.substring(0, maxLen);

        // avoid reserved words
        if (getDBMetaData().isReserved(name) || isReserved(name)) {
            // A reserved word gets a trailing "0", with one character dropped first when the name
            // is at the limit. For example, "ORDER" with a limit of 5 gives "ORDE0".
            if (name.length() == maxLen)
                name = name.substring(0, name.length() - 1);
            name += "0";
        }

        // in case of name conflict from db, concat digit to end
        if (set != null) {
            // Suffix example: when "FOO" is taken, the tries are FOO1 through FOO9, and then
            // FOO10, once chars grows to 2 at version 10. Each try first strips the previous
            // suffix, so suffixes never pile up. The name is cut back so that name plus suffix
            // stays within maxLen.
            for (int version = 1, chars = 1; set.isNameTaken(name); version++) {
                if (version > 1)
                    name = name.substring(0, name.length() - chars);

                if (version >= Math.pow(10, chars))
                    chars++;
                // make sure we don't exceed maxLen
                if (name.length() + chars > maxLen)
                    name = name.substring(0, maxLen - chars);
                name += "" + version;
            }
        }

        // Names are always returned upper-cased, which is why the name checks above compare
        // against upper-case sets.
        return name.toUpperCase();
    }

    /**
     * Returns <code>true</code> if the given column- table-, schema- or
     * catalogName is a reserved word in this database.
     */
    public boolean isReserved(String name) {
        if (name == null)
            return false;
        // Only the candidate name is upper-cased. Configured reserved words are split on commas
        // and are neither trimmed nor upper-cased, so they must be given in upper case without
        // spaces.
        return getReservedKeywords().contains(name.toUpperCase());
    }

    /**
     * Returns a collection of Strings, each of which represents a reserved word
     * in this database.
     */
    public Collection getReservedKeywords() {
        String res = getReservedWords();
        if (res == null)
            return Collections.EMPTY_SET;

        HashSet words = new HashSet();
        // The set is rebuilt from the string on every call, so changes made by setReservedWords
        // take effect immediately.
        StringTokenizer tok = new StringTokenizer(res, ",");
        while (tok.hasMoreTokens())
            words.add(tok.nextToken());
        return words;
    }

    /**
     * Sets a comma-separated list of all reserved-words applicapable for
     * the Database
     */
    public void setReservedWords(String reservedWords) {
        _reservedWords = reservedWords;
    }

    /**
     * Returns a comma-separated list of all reserved-words applicapable for
     * the Database
     */
    public String getReservedWords() {
        return _reservedWords;
    }

    /**
     * Return the create table SQL (with no trailing semicolon). The
     * default is to return just the CREATE TABLE statement with the
     * column declarations and primary key constraint.
     *
     * @param table the table to create SQL for
     */
    public String[] getCreateTableSQL(Table table) {
        StringBuffer buf = new StringBuffer();
        buf.append("CREATE TABLE ").append(getFullName(table)).
            append(" (");

        Column[] cols = table.getColumns();
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) buf.append(", ");
            buf.append(getDeclareColumnSQL(cols[i], false));
        }

        PrimaryKey pk = table.getPrimaryKey();
        if (pk != null) {
            // An empty constraint string, returned when primary keys are not created, adds no
            // clause.
            String pkStr = getPrimaryKeyConstraintSQL(pk);
            if (pkStr != null && pkStr.length() > 0)
                buf.append(", ").append(pkStr);
        }

        buf.append(")");
        return new String[]{buf.toString()};
    }

    /**
     * Return the drop table SQL (with no trailing semicolons).
     *
     * @param table the table to drop
     */
    public String[] getDropTableSQL(Table table) {
        return new String[]{
            "DROP TABLE " + getFullName(table)
        };
    }

    /**
     * Return the create index SQL (with no trailing semicolons).
     * The default is to return just a "CREATE INDEX" statement.
     *
     * @param index the index to create SQL for
     */
    public String[] getCreateIndexSQL(Index index) {
        StringBuffer buf = new StringBuffer();
        buf.append("CREATE ");
        if (index.isUnique())
            buf.append("UNIQUE ");
        // The index name is written without its schema, unlike the table name after ON.
        buf.append("INDEX ").append(index.getName());
        buf.append(" ON ").append(getFullName(index.getTable()));
        buf.append(" (").append(Strings.join(index.getColumns(), ", ")).
            append(")");
        return new String[]{buf.toString()};
    }

    /**
     * Return the drop index SQL (with no trailing semicolons).
     *
     * @param index the index to drop
     */
    public String[] getDropIndexSQL(Index index) {
        return new String[]{
            "DROP INDEX "  + getFullName(index)
        };
    }

    /**
     * Return the SQL for adding a column to a table (with no
     * trailing semicolon). The default implementation simply
     * declares the column with no constraints or defaults.
     *
     * @param column the column to add
     */
    public String[] getAddColumnSQL(Column column) {
        // Each of these generators returns an empty array, and not null, when the database cannot
        // perform the change, so callers can run the result directly.
        if (!getDBMetaData().supportsAlterTableWithAddColumn)
            return new String[0];
        String dec = getDeclareColumnSQL(column, true);
        if (dec == null)
            return new String[0];
        return new String[]{
            "ALTER TABLE " + getFullName(column.getTable())
                + " ADD " + dec
        };
    }

    /**
     * Return the SQL for dropping a column from a table (with no
     * trailing semicolon).
     *
     * @param column the column to drop
     */
    public String[] getDropColumnSQL(Column column) {
        if (!getDBMetaData().supportsAlterTableWithDropColumn)
            return new String[0];
        return new String[]{
            "ALTER TABLE " + getFullName(column.getTable())
                + " DROP COLUMN " + column
        };
    }

    /**
     * Return the SQL for adding a primary key constraint to a table (with no
     * trailing semicolon).
     *
     * @param pk the primary key to add
     */
    public String[] getAddPrimaryKeySQL(PrimaryKey pk) {
        // The flag is checked here because getPrimaryKeyConstraintSQL returns an empty string and
        // not null when primary keys are off.
        if (!getCreatePrimaryKeys())
            return new String[0];
        String pksql = getPrimaryKeyConstraintSQL(pk);
        if (pksql == null)
            return new String[0];
        return new String[]{
            "ALTER TABLE " + getFullName(pk.getTable())
                + " ADD " + pksql
        };
    }

    /**
     * Return the SQL for dropping a primary key constraint from a table
     * (with no trailing semicolon).
     *
     * @param pk the primary key to drop
     */
    public String[] getDropPrimaryKeySQL(PrimaryKey pk) {
        // An unnamed constraint cannot be dropped by name, so no SQL is produced.
        if (pk.getName() == null)
            return new String[0];
        return new String[]{
            "ALTER TABLE " + getFullName(pk.getTable())
                + " DROP CONSTRAINT " + pk.getName()
        };
    }

    /**
     * Return the SQL for adding a foreign key constraint to a table (with no
     * trailing semicolon).
     *
     * @param fk the foreign key constraint to add
     */
    public String[] getAddForeignKeySQL(ForeignKey fk) {
        String fkSQL = getForeignKeyConstraintSQL(fk);
        if (fkSQL == null)
            return new String[0];
        return new String[]{
            "ALTER TABLE " + getFullName(fk.getTable())
                + " ADD " + fkSQL
        };
    }

    /**
     * Return the SQL for dropping a foreign key constraint from a table
     * (with no trailing semicolon).
     *
     * @param fk the foreign key constraint to drop
     */
    public String[] getDropForeignKeySQL(ForeignKey fk) {
        if (fk.getName() == null)
            return new String[0];
        return new String[]{
            "ALTER TABLE " + getFullName(fk.getTable())
                + " DROP CONSTRAINT " + fk.getName()
        };
    }

    /**
     * Reference all components of the given table for
     * dependency tree generation. Does nothing by default.
     *
     * @param table the table being examined for dependencies
     */
    public void refSchemaComponents(Table table) {
    }

    /**
     * Return the declaration for the given column.
     *
     * @param col the column to declare
     * @param alter whether we are altering the table
     */
    protected String getDeclareColumnSQL(Column col, boolean alter) {
        StringBuffer buf = new StringBuffer();
        buf.append(col).append(" ");

        // decide what SQL type to use
        String typeName = col.getTypeName();
        // An explicit column type name gets only the size appended. It does not use the auto
        // increment type name or the configured patterns.
        if (typeName != null && typeName.length() != 0)
            typeName = appendSize(col, typeName);
        else
            typeName = getTypeName(col);
        buf.append(typeName);
        // When altering a table, DEFAULT and NOT NULL are left out. A default is also never
        // written for an auto increment column.
        if (!alter) {
            if (col.getDefault() != null && !col.isAutoIncrement())
                buf.append(" DEFAULT ").append(col.getDefault());
            if (col.isNotNull())
                buf.append(" NOT NULL");
        }
        // An auto increment column requires a last generated key query, and without one the
        // declaration fails.
        if (col.isAutoIncrement() && !supportsAutoIncrement())
            throw new FatalUserException(_loc.get("no-auto-inc"));
        if (col.isAutoIncrement() && getAutoIncrementClause() != null)
            buf.append(" ").append(getAutoIncrementClause());
        return buf.toString();
    }

    /**
     * Returns the SQL for declaring a primary key constraint, or the empty
     * string if primary keys are not created.
     *
     * @param pk the primary key to declare
     */
    protected String getPrimaryKeyConstraintSQL(PrimaryKey pk) {
        if (!getCreatePrimaryKeys())
            return "";

        StringBuffer buf = new StringBuffer();
        if (getConstraintNameBeforeDeclaration() && pk.getName() != null)
            buf.append("CONSTRAINT ").append(pk.getName()).append(" ");
        buf.append("PRIMARY KEY (");
        buf.append(Strings.join(pk.getColumns(), ", ")).append(")");
        // When the name follows the declaration, it is written after the column list.
        if (!getConstraintNameBeforeDeclaration() && pk.getName() != null)
            buf.append(" CONSTRAINT ").append(pk.getName());
        return buf.toString();
    }

    /**
     * Whether the name of the key should appear before its declaration.
     * Defaults to true; override to change to false.
     */
    protected boolean getConstraintNameBeforeDeclaration() {
        return true;
    }

    /**
     * Returns the SQL for declaring a foreign key constraint, or null if the
     * constraint is not to be used.
     *
     * @param fk the foreign key constraint
     */
    protected String getForeignKeyConstraintSQL(ForeignKey fk) {
        if (!supportsForeignKey(fk))
            return null;

        Column[] locals = fk.getColumns();
        Column[] foreigns = fk.getPrimaryKeyColumns();
        StringBuffer buf = new StringBuffer();
        String name = fk.getName();
        if (getConstraintNameBeforeDeclaration() && name != null)
            buf.append("CONSTRAINT ").append(name).append(" ");
        buf.append("FOREIGN KEY (");
        buf.append(Strings.join(locals, ", ")).append(")");
        // The referenced table is taken from the first primary key column, so the key must have at
        // least one column.
        buf.append(" REFERENCES ").append(getFullName(foreigns[0].getTable()));
        buf.append(" (").append(Strings.join(foreigns, ", ")).
            append(")");
        // Action 2 yields no ON DELETE clause. Any action outside 2 to 5 throws.
        String action = getForeignKeyActionName(fk.getDeleteAction());
        if (action != null)
            buf.append(" ON DELETE ").append(action);

        if (fk.isDeferred())
            buf.append(" INITIALLY DEFERRED");

        // DEFERRABLE is added whenever the database supports deferred constraints, even when the
        // key is not initially deferred.
        if (getSupportsDeferredConstraints())
            buf.append(" DEFERRABLE");
        if (!getConstraintNameBeforeDeclaration() && name != null)
            buf.append(" CONSTRAINT ").append(name);
        return buf.toString();
    }

    /**
     * Return the SQL for the given foreign key action.
     */
    protected String getForeignKeyActionName(int action) {
        switch (action) {
            case 2:
                return null;
            case 3:
                return "CASCADE";
            case 4:
                return "SET NULL";
            case 5:
                return "SET DEFAULT";
        }
        throw new IllegalArgumentException("action=" + action);
    }

    /**
     * Returns true if the given name is reserved by the db for
     * system use, meaning that it should be filtered from any
     * schemas for which we are constructing a mapping.
     *
     * @param name the database object name--table, sequence, etc
     * @param owner the owner of the object
     * @param targetSchema whether the object is in the target schema
     */
    public boolean isSystemTable(String name, String owner,
        boolean targetSchema) {
        // Table names are matched upper-cased against the system table set.
        if (getSystemTables().contains(name.toUpperCase()))
            return true;

        // if this object's schema is one of the system schemas, then
        // this object is also a system table. 
        // this does not apply to objects from the target schema 
        if (!targetSchema && owner != null
            && getSystemSchemas().contains(owner.toUpperCase()))
            return true;

        return false;
    }

    /**
     * Returns whether or not the index with the given name on the given
     * {@link Table} is a system index.  The default implementation
     * returns false.
     */
    public boolean isSystemIndex(String name, Table table) {
        return false;
    }

    /**
     * Return the tables in the database matching the given names.
     *
     * @param conn the connection to use for retrieving the tables
     * @see DatabaseMetaData#getTables
     */
    public TableInfo[] getTables(DatabaseMetaData meta, String catalog,
        String schemaName, String tableName, Connection conn)
        throws SQLException {
        // Only objects of type TABLE are returned. Views and other types are left out.
        ResultSet tables = meta.getTables(getCatalogNameForMetadata(catalog),
            getSchemaNameForMetadata(schemaName),
            getTableNameForMetadata(tableName),
            new String[]{
                "TABLE"
            });
        List tableList = new LinkedList();
        try {
            for (; tables != null && tables.next();)
                tableList.add(new TableInfo(tables));
        } finally {
            try {
                // Failures while closing are ignored so that they do not hide the result or an
                // earlier exception.
                tables.close();
            } catch (Exception e) {
            }
        }

        return (TableInfo[]) tableList.toArray(new TableInfo[0]);
    }

    /**
     * Return the columns in the database matching the given names.
     *
     * @param conn the connection to use for retrieving the columns
     * @see DatabaseMetaData#getColumns
     */
    public ColumnInfo[] getColumns(DatabaseMetaData meta, String catalog,
        String schemaName, String tableName, String columnName, Connection conn)
        throws SQLException {
        // When the database cannot list the columns of all tables at once, the columns are fetched
        // table by table. Tables without a name are skipped.
        if (tableName == null && !getSupportsNullTableForGetColumns()) {
            // if we cannot get all columns at the same time, then
            // get the list of tables and get columns for each table specifically.
            TableInfo[] tables = getTables(meta, catalog, schemaName, null,
                conn);
            List cols = new LinkedList();
            for (int i = 0; tables != null && i < tables.length; i++)
                if (tables[i].getTableName() != null)
                    cols.addAll(Arrays.asList(getColumns
                        (meta,
                            catalog,
                            schemaName,
                            tables[i].getTableName(),
                            columnName,
                            conn)));
            return (ColumnInfo[]) cols.toArray(new ColumnInfo[0]);
        }

        ResultSet cols = meta.getColumns(getCatalogNameForMetadata(catalog),
            getSchemaNameForMetadata(schemaName),
            getTableNameForMetadata(tableName),
            getColumnNameForMetadata(columnName));
        List columnList = new LinkedList();
        try {
            for (; cols != null && cols.next();)
                columnList.add(new ColumnInfo(cols));
        } finally {
            if (cols != null)
                try {
                    cols.close();
                } catch (Exception e) {
                }
        }

        return (ColumnInfo[]) columnList.toArray(new ColumnInfo[0]);
    }

    /**
     * Get the primary key information for the given table using the
     * database metadata.
     *
     * @param tableName the name of the table to get primary keys for
     * @param conn the connection to use for retrieving the pks
     * @see DatabaseMetaData#getPrimaryKeys
     */
    public PrimaryKeyInfo[] getPrimaryKeys(DatabaseMetaData meta,
        String catalog,
        String schemaName, String tableName,
        Connection conn)
        throws SQLException {
        if (getUseGetBestRowIdentifierForPrimaryKeys())
            return getPrimaryKeysFromBestRowIdentifier(meta, catalog, schemaName,
                tableName, conn);
        return getPrimaryKeysFromGetPrimaryKeys(meta, catalog, schemaName,
            tableName, conn);
    }

    /**
     * Get the primary key information for the given table using
     * {@link DatabaseMetaData#getPrimaryKeys}.
     *
     * @param tableName the name of the table to get primary keys for
     * @param conn the connection to use for retrieving the pks
     */
    protected PrimaryKeyInfo[] getPrimaryKeysFromGetPrimaryKeys
        (DatabaseMetaData meta, String catalog,
            String schemaName, String tableName, Connection conn)
        throws SQLException {
        // A null result here, and in the other key and index lookups, means "not fetched", which
        // differs from an empty array meaning "none found".
        if (tableName == null && !getSupportsNullTableForGetPrimaryKeys())
            return null;

        ResultSet pks = meta.getPrimaryKeys(getCatalogNameForMetadata(catalog),
            getSchemaNameForMetadata(schemaName),
            getTableNameForMetadata(tableName));

        List pkList = new LinkedList();
        try {
            for (; pks != null && pks.next();)
                pkList.add(new PrimaryKeyInfo(pks));
        } finally {
            try {
                pks.close();
            } catch (Exception e) {
            }
        }

        return (PrimaryKeyInfo[]) pkList.toArray(new PrimaryKeyInfo[0]);
    }

    /**
     * Get the primary key information for the given table using
     * {@link DatabaseMetaData#getBestRowIdentifier}.
     *
     * @param tableName the name of the table to get primary keys for
     * @param conn the connection to use for retrieving the pks
     */
    protected PrimaryKeyInfo[] getPrimaryKeysFromBestRowIdentifier
        (DatabaseMetaData meta, String catalog,
            String schemaName, String tableName, Connection conn)
        throws SQLException {
        if (tableName == null)
            return null;

        List keys = new LinkedList();
        // The names are passed to the metadata unchanged, without the schema case conversion that
        // the other lookups apply.
        ResultSet rs = meta.getBestRowIdentifier
            (catalog, schemaName, tableName,
                DatabaseMetaData.bestRowTemporary, false);
        try {
            for (; rs != null && rs.next();) {
                PrimaryKeyInfo pk = new PrimaryKeyInfo();
                pk.setSchemaName(schemaName);
                pk.setTableName(tableName);
                pk.setColumnName(rs.getString("COLUMN_NAME"));
                keys.add(pk);
            }
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
        }

        return (PrimaryKeyInfo[]) keys.toArray(new PrimaryKeyInfo[0]);
    }

    /**
     * Get indexes on the given table.
     *
     * @param tableName the name of the table to get indexes for
     * @param unique only return unique indexes
     * @param conn the connection to use for retrieving the indexes
     */
    public IndexInfo[] getIndexInfo(DatabaseMetaData meta, String catalog,
        String schemaName, String tableName,
        boolean unique, boolean approx,
        Connection conn)
        throws SQLException {
        if (tableName == null && !getSupportsNullTableForGetIndexInfo())
            return null;

        ResultSet indexes = meta.getIndexInfo
            (getCatalogNameForMetadata(catalog),
                getSchemaNameForMetadata(schemaName),
                getTableNameForMetadata(tableName), unique, approx);
        List indexList = new LinkedList();
        try {
            for (; indexes != null && indexes.next();)
                indexList.add(new IndexInfo(indexes));
        } finally {
            try {
                indexes.close();
            } catch (Exception e) {
            }
        }

        return (IndexInfo[]) indexList.toArray(new IndexInfo[0]);
    }

    /**
     * Get the foreign key information from the given table to other tables.
     *
     * @param tableName the name of the table to get foreign keys for
     * @param conn the connection to use for retrieving the keys
     */
    public ForeignKeyInfo[] getImportedKeys(DatabaseMetaData meta, String catalog,
        String schemaName, String tableName,
        Connection conn)
        throws SQLException {
        if (tableName == null && !getSupportsNullTableForGetImportedKeys())
            return null;

        // When foreign keys are off, no imported keys are read at all.
        if (!getSupportsForeignKeys())
            return null;

        ResultSet keys = meta.getImportedKeys(getCatalogNameForMetadata(catalog),
            getSchemaNameForMetadata(schemaName),
            getTableNameForMetadata(tableName));
        List importedKeyList = new LinkedList();
        try {
            for (; keys != null && keys.next();)
                importedKeyList.add(new ForeignKeyInfo(keys));
        } finally {
            try {
                keys.close();
            } catch (Exception e) {
            }
        }

        return (ForeignKeyInfo[]) importedKeyList.toArray(new ForeignKeyInfo[0]);
    }

    /**
     * Return the table name after transformations, if any, to use
     * in a DatabaseMetaData search. The default converts the schema case.
     */
    protected String getTableNameForMetadata(String tableName) {
        return convertSchemaCase(tableName);
    }

    /**
     * Return the schema name after transformations, if any, to use
     * in a DatabaseMetaData search.
     */
    protected String getSchemaNameForMetadata(String schemaName) {
        if (schemaName == null) {
            // if they did not specify a schema but they did specify the name of a single
            // schema in their configuration, then use that schema
            String[] schemas = _conf.getSchemasList();
            // A missing schema is filled in only when exactly one schema is configured. With
            // several schemas the search stays unrestricted.
            if (schemas != null && schemas.length == 1)
                schemaName = schemas[0];
        }

        return convertSchemaCase(schemaName);
    }

    /**
     * Return the catalog name after transformations, if any, to use
     * in a DatabaseMetaData search.
     */
    protected String getCatalogNameForMetadata(String catalogName) {
        return convertSchemaCase(catalogName);
    }

    /**
     * Return the column name after transformations, if any, to use
     * in a DatabaseMetaData search.
     */
    protected String getColumnNameForMetadata(String columnName) {
        return convertSchemaCase(columnName);
    }

    public boolean supportsAutoIncrement() {
        // Auto increment support is defined only by whether a last generated key query is set.
        return getLastGeneratedKeyQuery() != null;
    }

    /**
     * Defines the SQL query to return the last inserted auto-increment value.
     */
    public void setLastGeneratedKeyQuery(String lastGeneratedKeyQuery) {
        _lastGeneratedKeyQuery = lastGeneratedKeyQuery;
    }

    /**
     * Returns the SQL query to return the last inserted auto-increment value,
     * or null if auto-increment is not supported.
     */
    public String getLastGeneratedKeyQuery() {
        return _lastGeneratedKeyQuery;
    }

    public long getGeneratedKey(Column col, Connection conn)
        throws SQLException {
        String query = getLastGeneratedKeyQuery(col);
        if (query == null)
            throw new FatalUserException(_loc.get("no-auto-inc"));

        PreparedStatement stmnt = conn.prepareStatement(query);
        ResultSet rs = null;
        try {
            rs = stmnt.executeQuery();
            // Only the first column of the first row is read. An empty result makes getLong fail,
            // because the result of next is not checked.
            rs.next();
            return rs.getLong(1);
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException se) {
                }
            try {
                // The statement is closed even when the query throws, and close failures are
                // ignored.
                stmnt.close();
            } catch (SQLException se) {
            }
        }
    }

    /**
     * Return the SQL query to return the last generated key for the given
     * column. The default implementation ignores the column and returns
     * {@link #getLastGeneratedKeyQuery()}.
     */
    public String getLastGeneratedKeyQuery(Column column) {
        return getLastGeneratedKeyQuery();
    }

    /**
     * Sets the type name to use for auto increment columns.
     */
    public void setAutoIncrementTypeName(String autoIncrementTypeName) {
        _autoIncrementTypeName = autoIncrementTypeName;
    }

    /**
     * Returns the type name to use for auto increment columns,
     * or null if none.
     */
    public String getAutoIncrementTypeName() {
        return _autoIncrementTypeName;
    }

    /**
     * Sets the appropriate clause for auto increment columns.
     */
    public void setAutoIncrementClause(String autoIncrementClause) {
        _autoIncrementClause = autoIncrementClause;
    }

    /**
     * Returns the appropriate clause for auto increment columns,
     * or null if none.
     */
    public String getAutoIncrementClause() {
        return _autoIncrementClause;
    }

    /**
     * Hook to replace the given mapping. By default, this method returns
     * <code>mapping</code>.
     */
    public ClassMapping replaceMapping(ClassMapping mapping) {
        return mapping;
    }

    /**
     * Hook to replace the given mapping. By default, this method returns
     * <code>mapping</code>.
     */
    public FieldMapping replaceMapping(FieldMapping mapping) {
        return mapping;
    }

    /**
     * Hook to replace the given factory. By default, this method returns
     * <code>factory</code>.
     */
    public MappingFactory replaceMappingFactory(MappingFactory factory) {
        return factory;
    }

    /**
     * Hook to replace the given factory. By default, this method returns
     * <code>factory</code>.
     */
    public SchemaFactory replaceSchemaFactory(SchemaFactory factory) {
        return factory;
    }

    public void setConfiguration(Configuration conf) {
        _conf = (JDBCConfiguration) conf;
    }

    public void startConfiguration() {
    }

    public void endConfiguration() {
    }

    /**
     * Set up a connection as needed for this dictionary's use.
     */
    public Connection decorate(Connection conn)
        throws SQLException {
        return conn;
    }

    public void setBigintTypeName(String bigintTypeName) {
        // Each type name setter stores a pattern keyed by the JDBC type code. getTypeName looks it
        // up there, so it may contain {0} for the size.
        _typeNames.put(new Integer(Types.BIGINT), bigintTypeName);
    }

    public String getBigintTypeName() {
        return (String) _typeNames.get(new Integer(Types.BIGINT));
    }

    public void setBinaryTypeName(String binaryTypeName) {
        _typeNames.put(new Integer(Types.BINARY), binaryTypeName);
    }

    public String getBinaryTypeName() {
        return (String) _typeNames.get(new Integer(Types.BINARY));
    }

    public void setBitTypeName(String bitTypeName) {
        _typeNames.put(new Integer(Types.BIT), bitTypeName);
    }

    public String getBitTypeName() {
        return (String) _typeNames.get(new Integer(Types.BIT));
    }

    public void setBlobTypeName(String blobTypeName) {
        _typeNames.put(new Integer(Types.BLOB), blobTypeName);
    }

    public String getBlobTypeName() {
        return (String) _typeNames.get(new Integer(Types.BLOB));
    }

    public void setCharTypeName(String charTypeName) {
        _typeNames.put(new Integer(Types.CHAR), charTypeName);
    }

    public String getCharTypeName() {
        return (String) _typeNames.get(new Integer(Types.CHAR));
    }

    public void setClobTypeName(String clobTypeName) {
        _typeNames.put(new Integer(Types.CLOB), clobTypeName);
    }

    public String getClobTypeName() {
        return (String) _typeNames.get(new Integer(Types.CLOB));
    }

    public void setDateTypeName(String dateTypeName) {
        _typeNames.put(new Integer(Types.DATE), dateTypeName);
    }

    public String getDateTypeName() {
        return (String) _typeNames.get(new Integer(Types.DATE));
    }

    public void setDecimalTypeName(String decimalTypeName) {
        _typeNames.put(new Integer(Types.DECIMAL), decimalTypeName);
    }

    public String getDecimalTypeName() {
        return (String) _typeNames.get(new Integer(Types.DECIMAL));
    }

    public void setDistinctTypeName(String distinctTypeName) {
        _typeNames.put(new Integer(Types.DISTINCT), distinctTypeName);
    }

    public String getDistinctTypeName() {
        return (String) _typeNames.get(new Integer(Types.DISTINCT));
    }

    public void setDoubleTypeName(String doubleTypeName) {
        _typeNames.put(new Integer(Types.DOUBLE), doubleTypeName);
    }

    public String getDoubleTypeName() {
        return (String) _typeNames.get(new Integer(Types.DOUBLE));
    }

    public void setFloatTypeName(String floatTypeName) {
        _typeNames.put(new Integer(Types.FLOAT), floatTypeName);
    }

    public String getFloatTypeName() {
        return (String) _typeNames.get(new Integer(Types.FLOAT));
    }

    public void setIntegerTypeName(String integerTypeName) {
        _typeNames.put(new Integer(Types.INTEGER), integerTypeName);
    }

    public String getIntegerTypeName() {
        return (String) _typeNames.get(new Integer(Types.INTEGER));
    }

    public void setJavaObjectTypeName(String javaObjectTypeName) {
        _typeNames.put(new Integer(Types.JAVA_OBJECT), javaObjectTypeName);
    }

    public String getJavaObjectTypeName() {
        return (String) _typeNames.get(new Integer(Types.JAVA_OBJECT));
    }

    public void setLongVarbinaryTypeName(String longVarbinaryTypeName) {
        _typeNames.put(new Integer(Types.LONGVARBINARY), longVarbinaryTypeName);
    }

    public String getLongVarbinaryTypeName() {
        return (String) _typeNames.get(new Integer(Types.LONGVARBINARY));
    }

    public void setLongVarcharTypeName(String longVarcharTypeName) {
        _typeNames.put(new Integer(Types.LONGVARCHAR), longVarcharTypeName);
    }

    public String getLongVarcharTypeName() {
        return (String) _typeNames.get(new Integer(Types.LONGVARCHAR));
    }

    public void setNullTypeName(String nullTypeName) {
        _typeNames.put(new Integer(Types.NULL), nullTypeName);
    }

    public String getNullTypeName() {
        return (String) _typeNames.get(new Integer(Types.NULL));
    }

    public void setNumericTypeName(String numericTypeName) {
        _typeNames.put(new Integer(Types.NUMERIC), numericTypeName);
    }

    public String getNumericTypeName() {
        return (String) _typeNames.get(new Integer(Types.NUMERIC));
    }

    public void setOtherTypeName(String otherTypeName) {
        _typeNames.put(new Integer(Types.OTHER), otherTypeName);
    }

    public String getOtherTypeName() {
        return (String) _typeNames.get(new Integer(Types.OTHER));
    }

    public void setRealTypeName(String realTypeName) {
        _typeNames.put(new Integer(Types.REAL), realTypeName);
    }

    public String getRealTypeName() {
        return (String) _typeNames.get(new Integer(Types.REAL));
    }

    public void setRefTypeName(String refTypeName) {
        _typeNames.put(new Integer(Types.REF), refTypeName);
    }

    public String getRefTypeName() {
        return (String) _typeNames.get(new Integer(Types.REF));
    }

    public void setSmallintTypeName(String smallintTypeName) {
        _typeNames.put(new Integer(Types.SMALLINT), smallintTypeName);
    }

    public String getSmallintTypeName() {
        return (String) _typeNames.get(new Integer(Types.SMALLINT));
    }

    public void setStructTypeName(String structTypeName) {
        _typeNames.put(new Integer(Types.STRUCT), structTypeName);
    }

    public String getStructTypeName() {
        return (String) _typeNames.get(new Integer(Types.STRUCT));
    }

    public void setTimeTypeName(String timeTypeName) {
        _typeNames.put(new Integer(Types.TIME), timeTypeName);
    }

    public String getTimeTypeName() {
        return (String) _typeNames.get(new Integer(Types.TIME));
    }

    public void setTimestampTypeName(String timestampTypeName) {
        _typeNames.put(new Integer(Types.TIMESTAMP), timestampTypeName);
    }

    public String getTimestampTypeName() {
        return (String) _typeNames.get(new Integer(Types.TIMESTAMP));
    }

    public void setTinyintTypeName(String tinyintTypeName) {
        _typeNames.put(new Integer(Types.TINYINT), tinyintTypeName);
    }

    public String getTinyintTypeName() {
        return (String) _typeNames.get(new Integer(Types.TINYINT));
    }

    public void setVarbinaryTypeName(String varbinaryTypeName) {
        _typeNames.put(new Integer(Types.VARBINARY), varbinaryTypeName);
    }

    public String getVarbinaryTypeName() {
        return (String) _typeNames.get(new Integer(Types.VARBINARY));
    }

    public void setVarcharTypeName(String varcharTypeName) {
        _typeNames.put(new Integer(Types.VARCHAR), varcharTypeName);
    }

    public String getVarcharTypeName() {
        return (String) _typeNames.get(new Integer(Types.VARCHAR));
    }

    /**
     * Whether to use getBestRowIdentifier for finding primary keys or native
     * getPrimaryKeys method.  False by default.
     */
    public void setUseGetBestRowIdentifierForPrimaryKeys(boolean useBestRow) {
        _useGetBestRowIdentifier = useBestRow;
    }

    /**
     * Whether to use getBestRowIdentifier for finding primary keys or native
     * getPrimaryKeys method.
     */
    public boolean getUseGetBestRowIdentifierForPrimaryKeys() {
        return _useGetBestRowIdentifier;
    }

    public void setSupportsMultipleNontransactionalResultSets(boolean sup) {
        _multipleNontransResultSets = sup;
    }

    public boolean getSupportsMultipleNontransactionalResultSets() {
        return _multipleNontransResultSets;
    }

    /**
     * Sets the SQL string to use when putting a 'FOR UPDATE' clause at the
     * end of a statement. Defaults to "FOR UPDATE".
     * 
     * @see #getForUpdateClause
     */
    public void setForUpdateClause(String forUpdateClause) {
        _forUpdateClause= forUpdateClause;
    }

    /**
     * Returns the SQL string to emit when doing SELECT FOR UPDATE statements.
     * Defaults to "FOR UPDATE".
     * 
     * @see #setForUpdateClause
     */
    public String getForUpdateClause() {
        return _forUpdateClause;
    }

    /**
     * Whether or not this database supports SELECT FOR UPDATE statements.
     * If not set, the {@link DBMetaData} value is used.
     */
    public void setSupportsSelectForUpdate(Boolean supportsSelectForUpdate) {
        _supportsSelectForUpdate = supportsSelectForUpdate;
    }

    /**
     * Whether or not this database supports SELECT FOR UPDATE statements.
     * Returns null if the dictionary defaults to the {@link DBMetaData}
     * value.
     */
    public Boolean getSupportsSelectForUpdate() {
        return _supportsSelectForUpdate;
    }

    /**
     * Set max indexes per table.
     */
    public void setMaxIndexesPerTable(int maxIndexesPerTable) {
        _maxIndexesPerTable = maxIndexesPerTable;
    }

    /**
     * Max indexes per table.
     */
    public int getMaxIndexesPerTable() {
        return _maxIndexesPerTable;
    }

    /**
     * The maximum allowable key length.  Defaults to DBMetaData.maxColumnNameLength.
     */
    public void setMaxKeyNameLength(Integer maxKeyNameLength) {
        _maxKeyNameLength = maxKeyNameLength;
    }

    /**
     * The maximum allowable key length.  Defaults to DBMetaData.maxColumnNameLength.
     */
    public Integer getMaxKeyNameLength() {
        return _maxKeyNameLength;
    }

    /**
     * Whether or not the dictionary supports locking
     * in conjunction with distinct. Defaults to true.
     */
    public void setSupportsLockingWithDistinctClause(boolean support) {
        _supportsLockingWithDistinctClause = support;
    }

    /**
     * Whether or not the dictionary supports locking
     * in conjunction with distinct.
     */
    public boolean getSupportsLockingWithDistinctClause() {
        return _supportsLockingWithDistinctClause;
    }

    /**
     * Whether or not the dictionary supports using multiple tables
     * in the from clause in conjunction with a select for update. 
     * Defaults to true.
     */
    public void setSupportsLockingWithMultipleTables(boolean support) {
        _supportsLockingWithMultipleTables = support;
    }

    /**
     * Whether or not the dictionary supports using multiple tables
     * in the from clause in conjunction with a select for update.
     */
    public boolean getSupportsLockingWithMultipleTables() {
        return _supportsLockingWithMultipleTables;
    }

    /**
     * Whether or not the dictionary supports using an order by
     * clause in conjunction with a select for update. 
     * Defaults to true.
     **/
    public void setSupportsLockingWithOrderClause(boolean support) {
        _supportsLockingWithOrderClause = support;
    }

    /**
     * Whether or not the dictionary supports using an order by
     * clause in conjunction with a select for update.
     */
    public boolean getSupportsLockingWithOrderClause() {
        return _supportsLockingWithOrderClause;
    }

    /**
     * Sets the SQL string to use when emitting for update in the from
     * clause of a select. This defaults to null, which means that no
     * clause will be emited in the from clause of a select.
     **/
    public void setTableForUpdateClause(String tableForUpdateClause) {
        _tableForUpdateClause = tableForUpdateClause;
    }

    /**
     * Get the clause to apply on a per table basis for locking, or null if none.
     */
    public String getTableForUpdateClause() {
        return _tableForUpdateClause;
    }

    /**
     * Sets whether or not the dictionary supports using an outer join
     * in conjunction with a select for update.
     * Defaults to true;
     **/
    public void setSupportsLockingWithOuterJoin(boolean sel) {
        _supportsLockingWithOuterJoin = sel;
    }

    /**
     * Whether or not the dictionary supports using an outer join
     * in conjunction with a select for update.
     **/
    public boolean getSupportsLockingWithOuterJoin() {
        return _supportsLockingWithOuterJoin;
    }

    /**
     * True by default, this sets whether this dictionary supports getting column information
     * without passing in a table name.
     **/
    public void setSupportsNullTableForGetColumns(boolean sup) {
        _supportsNullTableForGetColumns = sup;
    }

    /**
     * True by default, this gets whether this dictionary supports getting column information
     * without passing in a table name.
     **/
    public boolean getSupportsNullTableForGetColumns() {
        return _supportsNullTableForGetColumns;
    }

    /**
     * False by default, this sets whether this dictionary supports getting index information
     * without passing in a table name.
     **/
    public void setSupportsNullTableForGetIndexInfo(boolean sup) {
        _supportsNullTableForGetIndexInfo = sup;
    }

    /**
     * False by default, this gets whether this dictionary supports getting index information
     * without passing in a table name.
     **/
    public boolean getSupportsNullTableForGetIndexInfo() {
        return _supportsNullTableForGetIndexInfo;
    }

    /**
     * False by default, this sets whether this dictionary supports getting imported
     * key information without passing in a table name.
     **/
    public void setSupportsNullTableForGetImportedKeys(boolean sup) {
        _supportsNullTableForGetImportedKeys = sup;
    }

    /**
     * False by default, this gets whether this dictionary supports getting imported
     * key information without passing in a table name.
     **/
    public boolean getSupportsNullTableForGetImportedKeys() {
        return _supportsNullTableForGetImportedKeys;
    }

    /**
     * False by default, this sets whether this dictionary supports getting primary
     * keys information without passing in a table name.
     **/
    public void setSupportsNullTableForGetPrimaryKeys(boolean sup) {
        _supportsNullTableForGetPrimaryKeys = sup;
    }

    /**
     * False by default, this gets whether this dictionary supports getting primary
     * keys information without passing in a table name.
     **/
    public boolean getSupportsNullTableForGetPrimaryKeys() {
        return _supportsNullTableForGetPrimaryKeys;
    }

}
