/*
 * Takes a snapshot of a JDBC DatabaseMetaData in public final fields, then answers type-name and
 * reserved-word questions from that snapshot. The constructor reads most values by method name
 * through reflection. A driver that lacks a method, returns an unexpected type or throws leaves
 * that field at a default ("", -1 or false) and does not stop construction. It then scans the
 * getTypeInfo rows into a map from SQL type code to the first native type name reported, and into
 * a reverse map from native name to every SQL code that uses it; getPreferredTypeName and
 * getSQLType read those two maps. A class-wide SQL-92 keyword set is loaded once from a bundled
 * resource when the class initializes, and isReserved checks it together with the driver's own
 * keyword list, which is split and cached on first use.
 */
package kodo.jdbc.sql;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kodo.jdbc.schema.Schemas;

import serp.util.Strings;

/**
 * A database metadata class representing relevant fields from the
 * {@link DatabaseMetaData} interface in JDBC 1.0 and 2.0.
 *
 */
public class DBMetaData {

    /**
     * SQL-92 keywords shared by all instances, filled once by the static initializer below and
     * only read afterwards by isReserved. Entries are stored as read from the resource, with no
     * trimming or case change, while isReserved upper-cases the name it looks up.
     */
    private static final Set _sql92Keywords = new HashSet();

    /**
     * Cached Class object for this class, filled lazily by the static initializer through
     * loadClass so that the resource lookup below has a class to resolve against.
     */
    static Class dbMetaDataClass;

    static {
        // Runs at class initialization, so any failure here makes the class unusable: the
        // IOException is rethrown as an unchecked exception and surfaces as an initialization
        // error on first use of DBMetaData.
        try {
            // The resource name has no leading slash, so Class.getResourceAsStream resolves it
            // relative to this class's package directory.
            InputStream in = ((dbMetaDataClass == null) ? (dbMetaDataClass
                = DBMetaData.loadClass("kodo.jdbc.sql.DBMetaData"))
                : dbMetaDataClass).getResourceAsStream
                ("sql-keywords.rsrc");
            // Only the first line of the resource is read, so the whole keyword list must sit on
            // one comma-separated line; anything on later lines is ignored.
            String keywords = new BufferedReader(new InputStreamReader(in)).
                readLine();
            // The stream is closed before parsing because the whole keyword list is already held
            // in the keywords string.
            in.close();
            // Splits the single line on commas and adds every piece to the shared set; a
            // duplicated keyword simply collapses into one entry.
            _sql92Keywords.addAll(Arrays.asList(Strings.split(keywords, ",",
                0)));
        } catch (IOException ioe) {
            // Only the message text of the IOException is kept in the unchecked exception; the
            // original exception is not attached as its cause.
            throw new RuntimeException(ioe.toString());
        }
    }

    /**
     * Type of {@link DatabaseMetaData}, such as {@code
     * com.mysql.DatabaseMetaData}.
     */
    public final String metaDataClassName;

    /**
     * The JDBC version of the database.
     */
    public final int jdbcVersion;

    // JDBC 1.0
    public final String catalogSeparator;
    /**
     * Each String field below is filled by the reflective String invoke helper, which falls back
     * to "" when the call fails. A driver method that returns null yields null here, because the
     * cast passes null through without reaching the fallback.
     */
    public final String catalogTerm;
    public final String databaseProductName;
    public final String databaseProductVersion;
    public final String driverName;
    public final String driverVersion;
    public final String extraNameCharacters;
    public final String identifierQuoteString;
    public final String numericFunctions;
    public final String procedureTerm;
    public final String schemaTerm;
    public final String searchStringEscape;
    public final String sqlKeywords;
    public final String stringFunctions;
    public final String systemFunctions;
    public final String timeDateFunctions;
    public final String url;
    public final String userName;

    /**
     * Each int field below defaults to -1 when the reflective call fails, so -1 means "unknown"
     * rather than a real limit. It is distinct from the 0 that JDBC drivers report for "no limit".
     */
    public final int defaultTransactionIsolation;
    public final int driverMajorVersion;
    public final int driverMinorVersion;
    /**
     * Derived in the constructor from the major and minor versions, with the minor version's
     * digits placed after the decimal point.
     */
    public final double driverCompleteVersion;
    public final int maxBinaryLiteralLength;
    public final int maxCatalogNameLength;
    public final int maxCharLiteralLength;
    public final int maxColumnNameLength;
    public final int maxColumnsInGroupBy;
    public final int maxColumnsInIndex;
    public final int maxColumnsInOrderBy;
    public final int maxColumnsInSelect;
    public final int maxColumnsInTable;
    public final int maxConnections;
    public final int maxCursorNameLength;
    public final int maxIndexLength;
    public final int maxProcedureNameLength;
    public final int maxRowSize;
    public final int maxSchemaNameLength;
    public final int maxStatementLength;
    public final int maxStatements;
    public final int maxTableNameLength;
    public final int maxTablesInSelect;
    public final int maxUserNameLength;

    /**
     * Each boolean field below defaults to false when the reflective call fails, so false means
     * either "not supported" or "could not be determined".
     */
    public final boolean isCatalogAtStart;
    public final boolean isReadOnly;
    public final boolean nullPlusNonNullIsNull;
    public final boolean nullsAreSortedAtEnd;
    public final boolean nullsAreSortedAtStart;
    public final boolean nullsAreSortedHigh;
    public final boolean nullsAreSortedLow;
    public final boolean storesLowerCaseIdentifiers;
    public final boolean storesLowerCaseQuotedIdentifiers;
    public final boolean storesMixedCaseIdentifiers;
    public final boolean storesMixedCaseQuotedIdentifiers;
    public final boolean storesUpperCaseIdentifiers;
    public final boolean storesUpperCaseQuotedIdentifiers;
    public final boolean supportsAlterTableWithAddColumn;
    public final boolean supportsAlterTableWithDropColumn;
    public final boolean supportsANSI92EntryLevelSQL;
    public final boolean supportsANSI92FullSQL;
    public final boolean supportsANSI92IntermediateSQL;
    public final boolean supportsCatalogsInDataManipulation;
    public final boolean supportsCatalogsInIndexDefinitions;
    public final boolean supportsCatalogsInPrivilegeDefinitions;
    public final boolean supportsCatalogsInProcedureCalls;
    public final boolean supportsCatalogsInTableDefinitions;
    public final boolean supportsColumnAliasing;
    public final boolean supportsConvert;
    public final boolean supportsCoreSQLGrammar;
    public final boolean supportsCorrelatedSubqueries;
    public final boolean supportsDataDefinitionAndDataManipulationTransactions;
    public final boolean supportsDataManipulationTransactionsOnly;
    public final boolean supportsDifferentTableCorrelationNames;
    public final boolean supportsExpressionsInOrderBy;
    public final boolean supportsExtendedSQLGrammar;
    public final boolean supportsFullOuterJoins;
    public final boolean supportsGroupBy;
    public final boolean supportsGroupByBeyondSelect;
    public final boolean supportsGroupByUnrelated;
    public final boolean supportsIntegrityEnhancementFacility;
    public final boolean supportsLikeEscapeClause;
    public final boolean supportsLimitedOuterJoins;
    public final boolean supportsMinimumSQLGrammar;
    public final boolean supportsMixedCaseIdentifiers;
    public final boolean supportsMixedCaseQuotedIdentifiers;
    public final boolean supportsMultipleResultSets;
    public final boolean supportsMultipleTransactions;
    public final boolean supportsNonNullableColumns;
    public final boolean supportsOpenCursorsAcrossCommit;
    public final boolean supportsOpenCursorsAcrossRollback;
    public final boolean supportsOpenStatementsAcrossCommit;
    public final boolean supportsOpenStatementsAcrossRollback;
    public final boolean supportsOrderByUnrelated;
    public final boolean supportsOuterJoins;
    public final boolean supportsPositionedDelete;
    public final boolean supportsPositionedUpdate;
    public final boolean supportsSchemasInDataManipulation;
    public final boolean supportsSchemasInIndexDefinitions;
    public final boolean supportsSchemasInPrivilegeDefinitions;
    public final boolean supportsSchemasInProcedureCalls;
    public final boolean supportsSchemasInTableDefinitions;
    public final boolean supportsSelectForUpdate;
    public final boolean supportsStoredProcedures;
    public final boolean supportsSubqueriesInComparisons;
    public final boolean supportsSubqueriesInExists;
    public final boolean supportsSubqueriesInIns;
    public final boolean supportsSubqueriesInQuantifieds;
    public final boolean supportsTableCorrelationNames;
    public final boolean supportsTransactions;
    public final boolean supportsUnion;
    public final boolean supportsUnionAll;
    public final boolean usesLocalFilePerTable;
    public final boolean usesLocalFiles;

    /**
     * Read in the constructor among the other reflective boolean calls, so it also falls back to
     * false when the method is absent.
     */
    public final boolean supportsBatchUpdates;

    public final boolean allProceduresAreCallable;
    public final boolean allTablesAreSelectable;
    public final boolean dataDefinitionCausesTransactionCommit;
    public final boolean dataDefinitionIgnoredInTransactions;
    public final boolean doesMaxRowSizeIncludeBlobs;
    /**
     * Read with a direct call to supportsResultSetType rather than by reflection; any Throwable
     * from the driver leaves it false.
     */
    public final boolean supportsScrollableResultSets;

    /**
     * Maps an Integer SQL type code from java.sql.Types to the first native type name the driver
     * listed for it; a later row for the same code does not replace the earlier one.
     */
    private final Map _stdTypeMap = new HashMap();
    /**
     * Maps a native type name to the Set of Integer SQL codes reported for it. A name is only
     * added when it has at least one code, so every stored set is non-empty.
     */
    private final Map _reverseTypeMap = new HashMap();
    /**
     * Upper-cased, trimmed driver keywords, built on the first call to isReserved and reused after
     * that; null until then.
     */
    private Set _keywords = null;

    /**
     * All reads from dmd happen here, once. Later changes in the driver's answers are not
     * reflected in this object. Failures are absorbed field by field, so construction only fails
     * if dmd itself is null.
     */
    public DBMetaData(DatabaseMetaData dmd) {
        metaDataClassName = dmd.getClass().getName();

        // The JDBC level is inferred by probing getConnection, a method added in JDBC 2.0: if the
        // call completes the driver is taken as version 2. Any Throwable, including an
        // AbstractMethodError from a driver compiled against JDBC 1.0, gives version 1.
        int version = -1;
        try {
            dmd.getConnection();
            version = 2;
        } catch (Throwable t) {
            version = 1;
        }
        jdbcVersion = version;

        // Each call passes a method name that must match the DatabaseMetaData method exactly,
        // since it is resolved by reflection. A misspelled name does not fail to compile; it
        // silently yields the default.
        catalogSeparator = invoke(dmd, "getCatalogSeparator", "");
        catalogTerm = invoke(dmd, "getCatalogTerm", "");
        databaseProductName = invoke(dmd, "getDatabaseProductName", "");
        databaseProductVersion = invoke(dmd, "getDatabaseProductVersion", "");
        driverName = invoke(dmd, "getDriverName", "");
        driverVersion = invoke(dmd, "getDriverVersion", "");
        extraNameCharacters = invoke(dmd, "getExtraNameCharacters", "");
        identifierQuoteString = invoke(dmd, "getIdentifierQuoteString", "");
        numericFunctions = invoke(dmd, "getNumericFunctions", "");
        procedureTerm = invoke(dmd, "getProcedureTerm", "");
        schemaTerm = invoke(dmd, "getSchemaTerm", "");
        searchStringEscape = invoke(dmd, "getSearchStringEscape", "");
        sqlKeywords = invoke(dmd, "getSQLKeywords", "");
        stringFunctions = invoke(dmd, "getStringFunctions", "");
        systemFunctions = invoke(dmd, "getSystemFunctions", "");
        timeDateFunctions = invoke(dmd, "getTimeDateFunctions", "");
        url = invoke(dmd, "getURL", "");
        userName = invoke(dmd, "getUserName", "");

        defaultTransactionIsolation = invoke(dmd, "getDefaultTransactionIsolation",
            -1);
        // The two versions default to -1, and driverCompleteVersion is built from them: major 3
        // with minor 15 gives 3 + 15 / 10^2 = 3.15, and minor 5 gives 3.5. Minor 0 or a failed
        // read (-1) adds nothing, so the result is 3.0; a failed major read makes it -1.0 or less.
        driverMajorVersion = invoke(dmd, "getDriverMajorVersion", -1);
        driverMinorVersion = invoke(dmd, "getDriverMinorVersion", -1);
        // the minor version's digits become the fractional part
        driverCompleteVersion = driverMajorVersion + ((driverMinorVersion <= 0)
            ? 0 : (((double) driverMinorVersion) /
            Math.pow(10, String.valueOf(driverMinorVersion).length())));

        double driverCompleteVersion2 = Double.parseDouble
            (driverMajorVersion + "." + ((driverMinorVersion < 0)
            ? 0 : driverMinorVersion));

        // The driver's size and count limits, read one at a time; each failed call leaves -1.
        maxBinaryLiteralLength = invoke(dmd, "getMaxBinaryLiteralLength", -1);
        maxCatalogNameLength = invoke(dmd, "getMaxCatalogNameLength", -1);
        maxCharLiteralLength = invoke(dmd, "getMaxCharLiteralLength", -1);
        maxColumnNameLength = invoke(dmd, "getMaxColumnNameLength", -1);
        maxColumnsInGroupBy = invoke(dmd, "getMaxColumnsInGroupBy", -1);
        maxColumnsInIndex = invoke(dmd, "getMaxColumnsInIndex", -1);
        maxColumnsInOrderBy = invoke(dmd, "getMaxColumnsInOrderBy", -1);
        maxColumnsInSelect = invoke(dmd, "getMaxColumnsInSelect", -1);
        maxColumnsInTable = invoke(dmd, "getMaxColumnsInTable", -1);
        maxConnections = invoke(dmd, "getMaxConnections", -1);
        maxCursorNameLength = invoke(dmd, "getMaxCursorNameLength", -1);
        maxIndexLength = invoke(dmd, "getMaxIndexLength", -1);
        maxProcedureNameLength = invoke(dmd, "getMaxProcedureNameLength", -1);
        maxRowSize = invoke(dmd, "getMaxRowSize", -1);
        maxSchemaNameLength = invoke(dmd, "getMaxSchemaNameLength", -1);
        maxStatementLength = invoke(dmd, "getMaxStatementLength", -1);
        maxStatements = invoke(dmd, "getMaxStatements", -1);
        maxTableNameLength = invoke(dmd, "getMaxTableNameLength", -1);
        maxTablesInSelect = invoke(dmd, "getMaxTablesInSelect", -1);
        maxUserNameLength = invoke(dmd, "getMaxUserNameLength", -1);

        // Identifier-case and null-ordering flags, the first of the boolean capabilities, each
        // defaulting to false on failure.
        isCatalogAtStart = invoke(dmd, "isCatalogAtStart", false);
        isReadOnly = invoke(dmd, "isReadOnly", false);
        nullPlusNonNullIsNull = invoke(dmd, "nullPlusNonNullIsNull", false);
        nullsAreSortedAtEnd = invoke(dmd, "nullsAreSortedAtEnd", false);
        nullsAreSortedAtStart = invoke(dmd, "nullsAreSortedAtStart", false);
        nullsAreSortedHigh = invoke(dmd, "nullsAreSortedHigh", false);
        nullsAreSortedLow = invoke(dmd, "nullsAreSortedLow", false);
        storesLowerCaseIdentifiers =
            invoke(dmd, "storesLowerCaseIdentifiers", false);
        storesLowerCaseQuotedIdentifiers =
            invoke(dmd, "storesLowerCaseQuotedIdentifiers", false);
        storesMixedCaseIdentifiers =
            invoke(dmd, "storesMixedCaseIdentifiers", false);
        storesMixedCaseQuotedIdentifiers =
            invoke(dmd, "storesMixedCaseQuotedIdentifiers", false);
        storesUpperCaseIdentifiers =
            invoke(dmd, "storesUpperCaseIdentifiers", false);
        storesUpperCaseQuotedIdentifiers =
            invoke(dmd, "storesUpperCaseQuotedIdentifiers", false);
        supportsAlterTableWithAddColumn =
            invoke(dmd, "supportsAlterTableWithAddColumn", false);
        supportsAlterTableWithDropColumn =
            invoke(dmd, "supportsAlterTableWithDropColumn", false);
        supportsANSI92EntryLevelSQL =
            invoke(dmd, "supportsANSI92EntryLevelSQL", false);
        supportsANSI92FullSQL =
            invoke(dmd, "supportsANSI92FullSQL", false);
        supportsANSI92IntermediateSQL =
            invoke(dmd, "supportsANSI92IntermediateSQL", false);
        // Batch-update support is a JDBC 2.0 method. On a version 1 driver the reflective lookup
        // fails, so the field stays false without a separate check against jdbcVersion.
        supportsBatchUpdates = invoke(dmd, "supportsBatchUpdates", false);
        supportsCatalogsInDataManipulation =
            invoke(dmd, "supportsCatalogsInDataManipulation", false);
        supportsCatalogsInIndexDefinitions =
            invoke(dmd, "supportsCatalogsInIndexDefinitions", false);
        supportsCatalogsInPrivilegeDefinitions =
            invoke(dmd, "supportsCatalogsInPrivilegeDefinitions", false);
        supportsCatalogsInProcedureCalls =
            invoke(dmd, "supportsCatalogsInProcedureCalls", false);
        supportsCatalogsInTableDefinitions =
            invoke(dmd, "supportsCatalogsInTableDefinitions", false);
        supportsColumnAliasing = invoke(dmd, "supportsColumnAliasing", false);
        supportsConvert = invoke(dmd, "supportsConvert", false);
        supportsCoreSQLGrammar = invoke(dmd, "supportsCoreSQLGrammar", false);
        supportsCorrelatedSubqueries =
            invoke(dmd, "supportsCorrelatedSubqueries", false);
        supportsDataDefinitionAndDataManipulationTransactions =
            invoke(dmd, "supportsDataDefinitionAndDataManipulationTransactions",
                false);
        supportsDataManipulationTransactionsOnly =
            invoke(dmd, "supportsDataManipulationTransactionsOnly", false);
        supportsDifferentTableCorrelationNames =
            invoke(dmd, "supportsDifferentTableCorrelationNames", false);
        supportsExpressionsInOrderBy =
            invoke(dmd, "supportsExpressionsInOrderBy", false);
        supportsExtendedSQLGrammar =
            invoke(dmd, "supportsExtendedSQLGrammar", false);
        supportsFullOuterJoins = invoke(dmd, "supportsFullOuterJoins", false);
        supportsGroupBy = invoke(dmd, "supportsGroupBy", false);
        supportsGroupByBeyondSelect =
            invoke(dmd, "supportsGroupByBeyondSelect", false);
        supportsGroupByUnrelated =
            invoke(dmd, "supportsGroupByUnrelated", false);
        supportsIntegrityEnhancementFacility =
            invoke(dmd, "supportsIntegrityEnhancementFacility", false);
        supportsLikeEscapeClause =
            invoke(dmd, "supportsLikeEscapeClause", false);
        supportsLimitedOuterJoins =
            invoke(dmd, "supportsLimitedOuterJoins", false);
        supportsMinimumSQLGrammar =
            invoke(dmd, "supportsMinimumSQLGrammar", false);
        supportsMixedCaseIdentifiers =
            invoke(dmd, "supportsMixedCaseIdentifiers", false);
        supportsMixedCaseQuotedIdentifiers =
            invoke(dmd, "supportsMixedCaseQuotedIdentifiers", false);
        supportsMultipleResultSets =
            invoke(dmd, "supportsMultipleResultSets", false);
        supportsMultipleTransactions =
            invoke(dmd, "supportsMultipleTransactions", false);
        supportsNonNullableColumns =
            invoke(dmd, "supportsNonNullableColumns", false);
        supportsOpenCursorsAcrossCommit =
            invoke(dmd, "supportsOpenCursorsAcrossCommit", false);
        supportsOpenCursorsAcrossRollback =
            invoke(dmd, "supportsOpenCursorsAcrossRollback", false);
        supportsOpenStatementsAcrossCommit =
            invoke(dmd, "supportsOpenStatementsAcrossCommit", false);
        supportsOpenStatementsAcrossRollback =
            invoke(dmd, "supportsOpenStatementsAcrossRollback", false);
        supportsOrderByUnrelated =
            invoke(dmd, "supportsOrderByUnrelated", false);
        supportsOuterJoins = invoke(dmd, "supportsOuterJoins", false);
        supportsPositionedDelete =
            invoke(dmd, "supportsPositionedDelete", false);
        supportsPositionedUpdate =
            invoke(dmd, "supportsPositionedUpdate", false);
        supportsSchemasInDataManipulation =
            invoke(dmd, "supportsSchemasInDataManipulation", false);
        supportsSchemasInIndexDefinitions =
            invoke(dmd, "supportsSchemasInIndexDefinitions", false);
        supportsSchemasInPrivilegeDefinitions =
            invoke(dmd, "supportsSchemasInPrivilegeDefinitions", false);
        supportsSchemasInProcedureCalls =
            invoke(dmd, "supportsSchemasInProcedureCalls", false);
        supportsSchemasInTableDefinitions =
            invoke(dmd, "supportsSchemasInTableDefinitions", false);
        supportsSelectForUpdate =
            invoke(dmd, "supportsSelectForUpdate", false);
        supportsStoredProcedures =
            invoke(dmd, "supportsStoredProcedures", false);
        supportsSubqueriesInComparisons =
            invoke(dmd, "supportsSubqueriesInComparisons", false);
        supportsSubqueriesInExists =
            invoke(dmd, "supportsSubqueriesInExists", false);
        supportsSubqueriesInIns =
            invoke(dmd, "supportsSubqueriesInIns", false);
        supportsSubqueriesInQuantifieds =
            invoke(dmd, "supportsSubqueriesInQuantifieds", false);
        supportsTableCorrelationNames =
            invoke(dmd, "supportsTableCorrelationNames", false);
        supportsTransactions = invoke(dmd, "supportsTransactions", false);
        supportsUnion = invoke(dmd, "supportsUnion", false);
        supportsUnionAll = invoke(dmd, "supportsUnionAll", false);
        usesLocalFilePerTable = invoke(dmd, "usesLocalFilePerTable", false);
        usesLocalFiles = invoke(dmd, "usesLocalFiles", false);

        allProceduresAreCallable =
            invoke(dmd, "allProceduresAreCallable", false);
        allTablesAreSelectable =
            invoke(dmd, "allTablesAreSelectable", false);
        dataDefinitionCausesTransactionCommit =
            invoke(dmd, "dataDefinitionCausesTransactionCommit", false);
        dataDefinitionIgnoredInTransactions =
            invoke(dmd, "dataDefinitionIgnoredInTransactions", false);
        doesMaxRowSizeIncludeBlobs =
            invoke(dmd, "doesMaxRowSizeIncludeBlobs", false);
        // A JDBC 1.0 driver has no supportsResultSetType, and its call throws; catching Throwable
        // keeps that error from escaping the constructor, and the local variable keeps the final
        // field assigned exactly once.
        boolean supports = false;
        try {
            supports = dmd.supportsResultSetType
                (ResultSet.TYPE_SCROLL_INSENSITIVE);
        } catch (Throwable t) {
        }
        supportsScrollableResultSets = supports;

        // Type-map errors are swallowed, so after a failure part-way through the rows, both maps
        // hold only the rows read before the error. If getTypeInfo itself fails, both stay empty
        // and getPreferredTypeName and getSQLType fall back to their defaults.
        try {
            createTypeMap(dmd);
        } catch (Throwable t) {
        }
    }

    /**
     * Builds a multi-line dump with one "name=value" line per captured field, each label padded to
     * a fixed width so the values line up in one column. metaDataClassName, jdbcVersion,
     * driverCompleteVersion and supportsScrollableResultSets are not included. The last line
     * prints the SQL-code-to-native-name map.
     */
    public String toString() {
        // Uses the platform line separator, so the text splits into lines naturally when written
        // to a log or console on that system.
        String lineSep = System.getProperty("line.separator");
        return
            pad("catalogSeparator=") + catalogSeparator + lineSep +
            pad("catalogTerm=") + catalogTerm + lineSep +
            pad("databaseProductName=") + databaseProductName + lineSep +
            pad("databaseProductVersion=") + databaseProductVersion + lineSep +
            pad("driverName=") + driverName + lineSep +
            pad("driverVersion=") + driverVersion + lineSep +
            pad("extraNameCharacters=") + extraNameCharacters + lineSep +
            pad("identifierQuoteString=") + identifierQuoteString + lineSep +
            pad("numericFunctions=") + numericFunctions + lineSep +
            pad("procedureTerm=") + procedureTerm + lineSep +
            pad("schemaTerm=") + schemaTerm + lineSep +
            pad("searchStringEscape=") + searchStringEscape + lineSep +
            pad("sqLKeywords=") + sqlKeywords + lineSep +
            pad("stringFunctions=") + stringFunctions + lineSep +
            pad("systemFunctions=") + systemFunctions + lineSep +
            pad("timeDateFunctions=") + timeDateFunctions + lineSep +
            pad("url=") + url + lineSep +
            pad("userName=") + userName + lineSep +

            pad("defaultTransactionIsolation=") + defaultTransactionIsolation +
                lineSep +
            pad("driverMajorVersion=") + driverMajorVersion + lineSep +
            pad("driverMinorVersion=") + driverMinorVersion + lineSep +
            pad("maxBinaryLiteralLength=") + maxBinaryLiteralLength + lineSep +
            pad("maxCatalogNameLength=") + maxCatalogNameLength + lineSep +
            pad("maxCharLiteralLength=") + maxCharLiteralLength + lineSep +
            pad("maxColumnNameLength=") + maxColumnNameLength + lineSep +
            pad("maxColumnsInGroupBy=") + maxColumnsInGroupBy + lineSep +
            pad("maxColumnsInIndex=") + maxColumnsInIndex + lineSep +
            pad("maxColumnsInOrderBy=") + maxColumnsInOrderBy + lineSep +
            pad("maxColumnsInSelect=") + maxColumnsInSelect + lineSep +
            pad("maxColumnsInTable=") + maxColumnsInTable + lineSep +
            pad("maxConnections=") + maxConnections + lineSep +
            pad("maxCursorNameLength=") + maxCursorNameLength + lineSep +
            pad("maxIndexLength=") + maxIndexLength + lineSep +
            pad("maxProcedureNameLength=") + maxProcedureNameLength + lineSep +
            pad("maxRowSize=") + maxRowSize + lineSep +
            pad("maxSchemaNameLength=") + maxSchemaNameLength + lineSep +
            pad("maxStatementLength=") + maxStatementLength + lineSep +
            pad("maxStatements=") + maxStatements + lineSep +
            pad("maxTableNameLength=") + maxTableNameLength + lineSep +
            pad("maxTablesInSelect=") + maxTablesInSelect + lineSep +
            pad("maxUserNameLength=") + maxUserNameLength + lineSep +

            pad("isCatalogAtStart=") + isCatalogAtStart + lineSep +
            pad("isReadOnly=") + isReadOnly + lineSep +
            pad("nullPlusNonNullIsNull=") + nullPlusNonNullIsNull + lineSep +
            pad("nullsAreSortedAtEnd=") + nullsAreSortedAtEnd + lineSep +
            pad("nullsAreSortedAtStart=") + nullsAreSortedAtStart +
                lineSep +
            pad("nullsAreSortedHigh=") + nullsAreSortedHigh + lineSep +
            pad("nullsAreSortedLow=") + nullsAreSortedLow + lineSep +
            pad("storesLowerCaseIdentifiers=") + storesLowerCaseIdentifiers +
                lineSep +
            pad("storesLowerCaseQuotedIdentifiers=") +
                storesLowerCaseQuotedIdentifiers + lineSep +
            pad("storesMixedCaseIdentifiers=") +
                storesMixedCaseIdentifiers + lineSep +
            pad("storesMixedCaseQuotedIdentifiers=") +
                storesMixedCaseQuotedIdentifiers + lineSep +
            pad("storesUpperCaseIdentifiers=") + storesUpperCaseIdentifiers +
                lineSep +
            pad("storesUpperCaseQuotedIdentifiers=") +
                storesUpperCaseQuotedIdentifiers + lineSep +

            pad("supportsAlterTableWithAddColumn=") +
                supportsAlterTableWithAddColumn + lineSep +
            pad("supportsAlterTableWithDropColumn=") +
                supportsAlterTableWithDropColumn + lineSep +
            pad("supportsANSI92EntryLevelSQL=") + supportsANSI92EntryLevelSQL
                + lineSep +
            pad("supportsANSI92FullSQL=") + supportsANSI92FullSQL + lineSep +
            pad("supportsANSI92IntermediateSQL=") +
                supportsANSI92IntermediateSQL + lineSep +
            pad("supportsBatchUpdates=") + supportsBatchUpdates + lineSep +
            pad("supportsCatalogsInDataManipulation=") +
                supportsCatalogsInDataManipulation + lineSep +
            pad("supportsCatalogsInIndexDefinitions=") +
                supportsCatalogsInIndexDefinitions + lineSep +
            pad("supportsCatalogsInPrivilegeDefinitions=") +
                supportsCatalogsInPrivilegeDefinitions + lineSep +
            pad("supportsCatalogsInProcedureCalls=") +
                supportsCatalogsInProcedureCalls + lineSep +
            pad("supportsCatalogsInTableDefinitions=") +
                supportsCatalogsInTableDefinitions + lineSep +
            pad("supportsColumnAliasing=") + supportsColumnAliasing + lineSep +
            pad("supportsConvert=") + supportsConvert + lineSep +
            pad("supportsCoreSQLGrammar=") + supportsCoreSQLGrammar + lineSep +
            pad("supportsCorrelatedSubqueries=") +
                supportsCorrelatedSubqueries + lineSep +
            pad("supportsDataDefinitionAndDataManipulationTransactions=") +
                supportsDataDefinitionAndDataManipulationTransactions +
                lineSep +
            pad("supportsDataManipulationTransactionsOnly=") +
                supportsDataManipulationTransactionsOnly + lineSep +
            pad("supportsDifferentTableCorrelationNames=") +
                supportsDifferentTableCorrelationNames + lineSep +
            pad("supportsExpressionsInOrderBy=") +
                supportsExpressionsInOrderBy + lineSep +
            pad("supportsExtendedSQLGrammar=") +
                supportsExtendedSQLGrammar + lineSep +
            pad("supportsFullOuterJoins=") + supportsFullOuterJoins + lineSep +
            pad("supportsGroupBy=") + supportsGroupBy + lineSep +
            pad("supportsGroupByBeyondSelect=") + supportsGroupByBeyondSelect +
                lineSep +
            pad("supportsGroupByUnrelated=") + supportsGroupByUnrelated +
                lineSep +
            pad("supportsIntegrityEnhancementFacility=") +
                supportsIntegrityEnhancementFacility + lineSep +
            pad("supportsLikeEscapeClause=") + supportsLikeEscapeClause +
                lineSep +
            pad("supportsLimitedOuterJoins=") + supportsLimitedOuterJoins +
                lineSep +
            pad("supportsMinimumSQLGrammar=") + supportsMinimumSQLGrammar +
                lineSep +
            pad("supportsMixedCaseIdentifiers=") + supportsMixedCaseIdentifiers
                + lineSep +
            pad("supportsMixedCaseQuotedIdentifiers=") +
                supportsMixedCaseQuotedIdentifiers + lineSep +
            pad("supportsMultipleResultSets=") + supportsMultipleResultSets +
                lineSep +
            pad("supportsMultipleTransactions=") + supportsMultipleTransactions
                + lineSep +
            pad("supportsNonNullableColumns=") + supportsNonNullableColumns +
                lineSep +
            pad("supportsOpenCursorsAcrossCommit=") +
                supportsOpenCursorsAcrossCommit + lineSep +
            pad("supportsOpenCursorsAcrossRollback=") +
                supportsOpenCursorsAcrossRollback + lineSep +
            pad("supportsOpenStatementsAcrossCommit=") +
                supportsOpenStatementsAcrossCommit + lineSep +
            pad("supportsOpenStatementsAcrossRollback=") +
                supportsOpenStatementsAcrossRollback + lineSep +
            pad("supportsOrderByUnrelated=") + supportsOrderByUnrelated +
                lineSep +
            pad("supportsOuterJoins=") + supportsOuterJoins + lineSep +
            pad("supportsPositionedDelete=") + supportsPositionedDelete +
                lineSep +
            pad("supportsPositionedUpdate=") + supportsPositionedUpdate +
                lineSep +
            pad("supportsSchemasInDataManipulation=") +
                supportsSchemasInDataManipulation + lineSep +
            pad("supportsSchemasInIndexDefinitions=") +
                supportsSchemasInIndexDefinitions + lineSep +
            pad("supportsSchemasInPrivilegeDefinitions=") +
                supportsSchemasInPrivilegeDefinitions + lineSep +
            pad("supportsSchemasInProcedureCalls=") +
                supportsSchemasInProcedureCalls + lineSep +
            pad("supportsSchemasInTableDefinitions=") +
                supportsSchemasInTableDefinitions + lineSep +
            pad("supportsSelectForUpdate=") + supportsSelectForUpdate + lineSep +
            pad("supportsStoredProcedures=") + supportsStoredProcedures +
                lineSep +
            pad("supportsSubqueriesInComparisons=") +
                supportsSubqueriesInComparisons + lineSep +
            pad("supportsSubqueriesInExists=") + supportsSubqueriesInExists +
                lineSep +
            pad("supportsSubqueriesInIns=") + supportsSubqueriesInIns +
                lineSep +
            pad("supportsSubqueriesInQuantifieds=") +
                supportsSubqueriesInQuantifieds + lineSep +
            pad("supportsTableCorrelationNames=") +
                supportsTableCorrelationNames + lineSep +
            pad("supportsTransactions=") + supportsTransactions + lineSep +
            pad("supportsUnion=") + supportsUnion + lineSep +
            pad("supportsUnionAll=") + supportsUnionAll + lineSep +
            pad("usesLocalFilePerTable=") + usesLocalFilePerTable + lineSep +
            pad("usesLocalFiles=") + usesLocalFiles + lineSep +

            pad("allProceduresAreCallable=") + allProceduresAreCallable +
                lineSep +
            pad("allTablesAreSelectable=") + allTablesAreSelectable + lineSep +
            pad("dataDefinitionCausesTransactionCommit=") +
                dataDefinitionCausesTransactionCommit + lineSep +
            pad("dataDefinitionIgnoredInTransactions=") +
                dataDefinitionIgnoredInTransactions + lineSep +
            pad("doesMaxRowSizeIncludeBlobs=") + doesMaxRowSizeIncludeBlobs +
                lineSep +

            pad("java.sql.Types=") + _stdTypeMap + lineSep;
    }

    /**
     * Make sure the given string fills up the same number of characters
     * as all other parameters.
     */
    private String pad(String str) {
        // Pads with spaces up to 54 characters, which is exactly the length of the longest label,
        // "supportsDataDefinitionAndDataManipulationTransactions=". So that label gets no padding,
        // and "url=" (4 characters) gets 50 spaces. A label longer than 54 would be returned
        // unchanged and push its value out of alignment.
        StringBuffer sb = new StringBuffer(str);
        while (sb.length() < 54)
            sb.append(" ");
        return sb.toString();
    }

    /**
     * Invoke the given method on the given object.
     */
    private String invoke(DatabaseMetaData dmd, String method, String def) {
        // Looks the method up by name with no parameters on the driver's runtime class and calls
        // it with no arguments. A missing method, an access error, a wrong return type
        // (ClassCastException) or any exception from the driver all fall to the catch and return
        // def.
        try {
            return (String) dmd.getClass().getMethod(method, (Class[]) null).
                invoke(dmd, (Object[]) null);
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Invoke the given method on the given object.
     */
    private int invoke(DatabaseMetaData dmd, String method, int def) {
        // Method.invoke boxes the primitive int result into an Integer, which is unboxed here. A
        // driver method returning another type fails the cast and yields def.
        try {
            return ((Integer) dmd.getClass().getMethod(method, (Class[]) null).
                invoke(dmd, (Object[]) null)).intValue();
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Invoke the given method on the given object.
     */
    private boolean invoke(DatabaseMetaData dmd, String method, boolean def) {
        // Same reflective path as the other helpers; the boolean result arrives boxed as a
        // Boolean. Any failure, including a cast failure, yields def, so a missing capability
        // method reads as false when def is false.
        try {
            return ((Boolean) dmd.getClass().getMethod(method, (Class[]) null).
                invoke(dmd, (Object[]) null)).booleanValue();
        } catch (Throwable t) {
            return def;
        }
    }

    /**
     * Create map of preferred column type names for SQL types.
     */
    private void createTypeMap(DatabaseMetaData dmd)
        throws SQLException {
        // Each getTypeInfo row gives the native type name in column 1 (TYPE_NAME) and the
        // java.sql.Types code in column 2 (DATA_TYPE). Rows are read in the order the driver
        // returns them, and that order decides which name wins in _stdTypeMap.
        ResultSet rs = dmd.getTypeInfo();
        Integer sqlType;
        String dbType;
        Set s;
        while (rs.next()) {
            // getInt returns 0 for an SQL NULL, so a row with a missing DATA_TYPE is recorded
            // under code 0 rather than skipped.
            sqlType = new Integer(rs.getInt(2));
            dbType = rs.getString(1);
            // The containsKey check keeps the first name seen for a code. If a driver lists
            // "VARCHAR" and then "VARCHAR2" for code 12, getPreferredTypeName(12) returns
            // "VARCHAR". A row with a null name is skipped in both maps.
            if (sqlType != null && dbType != null && !_stdTypeMap.containsKey
                (sqlType))
                _stdTypeMap.put(sqlType, dbType);

            // Unlike the forward map, every row is recorded here, so one name that several codes
            // share collects all of them. If "NUMBER" is listed for codes 2 and 3, its set becomes
            // {2, 3}.
            if (sqlType != null && dbType != null) {
                s = (Set) _reverseTypeMap.get(dbType);
                if (s == null) {
                    s = new HashSet();
                    _reverseTypeMap.put(dbType, s);
                }
                s.add(sqlType);
            }
        }
    }

    /**
     * Return a dbms-preferred column type to use for the given jdbc type.
     */
    public String getPreferredTypeName(int sqlType) {
        // The native name recorded for this code, if the driver's type info listed one.
        String name = (String) _stdTypeMap.get(new Integer(sqlType));
        if (name != null)
            return name;
        // With no driver-listed name, for example when the type map could not be built, the name
        // comes from Schemas.getJDBCName for the code.
        return Schemas.getJDBCName(sqlType);
    }

    /**
     * Return an SQL type that matches the given native type. Return the type
     * for {@link Types#OTHER} if there is no known matching type.
     */
    public int getSQLType(String dbType) {
        // Lookup is by exact, case-sensitive match on the name as the driver reported it, so
        // "varchar" does not find "VARCHAR". A name never listed, or a null name, gives
        // Types.OTHER.
        Set s = (Set) _reverseTypeMap.get(dbType);
        if (s == null)
            return Types.OTHER;
        Integer type = null;
        // Prefers a code whose preferred name is this same dbType. If "NUMBER" maps to {2, 3} and
        // getPreferredTypeName(3) is "NUMBER", then 3 is returned. HashSet order is unspecified,
        // so when several codes match, which one comes first is not fixed.
        for (Iterator i = s.iterator(); i.hasNext();) {
            type = (Integer) i.next();
            if (dbType.equals(getPreferredTypeName(type.intValue())))
                return type.intValue();
        }
        // When no code in the set names dbType as its preferred type, the last code the iterator
        // produced is returned. Because stored sets are never empty, type is non-null at this
        // point whenever the set was found.
        if (type != null)
            return type.intValue();
        return Types.OTHER;
    }

    /**
     * Return true if the given name is an SQL-92, JDBC, or DB-specific
     * reserved word; case-insensitive.
     */
    public boolean isReserved(String name) {
        // The driver keyword list is parsed only on the first call and cached in _keywords, so a
        // later change to sqlKeywords would have no effect. Each entry is trimmed and upper-cased
        // so that "limit , offset" matches a lookup of "LIMIT".
        if (_keywords == null) {
            _keywords = new HashSet();
            String[] dbKeywords = Strings.split(sqlKeywords, ",", 0);
            for (int i = 0; i < dbKeywords.length; i++)
                _keywords.add(dbKeywords[i].trim().toUpperCase());
        }
        // Upper-casing the name makes the check case-insensitive against the driver keywords. For
        // the SQL-92 set, a match also needs the resource entry to be upper-case, since those
        // entries are stored as read. A null name throws NullPointerException here.
        name = name.toUpperCase();
        return _sql92Keywords.contains(name) || _keywords.contains(name);
    }

    /**
     * Helper for the static initializer. A missing class becomes a NoClassDefFoundError carrying
     * only the original message, so the lookup failure is raised as an Error rather than a checked
     * exception.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
