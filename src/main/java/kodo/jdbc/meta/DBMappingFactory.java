/*
 * Persists object-relational mapping documents as XML text in a database table, one row per class
 * name, or one row under a fixed key when single-row mode is on. Configuration must finish before
 * any other call: setConfiguration obtains the log, parser and data source, and endConfiguration
 * defines the key, current-mapping and backup columns that every statement is built from. Mappings
 * are serialized and written with the prior text kept in the backup column, then read back and
 * parsed into a repository, or reverted or deleted by key. The command-line entry points create or
 * drop the table, or delete rows whose classes no longer load.
 */
package kodo.jdbc.meta;

import com.belridex.conf.Configurable;
import com.belridex.conf.Configuration;
import com.belridex.conf.Configurations;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.SchemaTool;
import kodo.jdbc.schema.Schemas;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.util.FatalInternalException;

import org.apache.commons.logging.Log;

import serp.util.Localizer;
import serp.util.Options;

/**
 * Mapping factory that stores all mapping information in a database
 * table.
 *
 */
public class DBMappingFactory
    implements MappingFactory, Configurable
{
    /**
     * Flag for mapping refresher to create the mapping database table.
     */
    public static final String ACTION_ADD = "add";

    /**
     * Flag for mapping refresher to drop the mapping database table.
     */
    public static final String ACTION_DROP = "drop";

    /**
     * Flag for mapping refresher to remove stored mappings whose classes
     * cannot be loaded.
     */
    public static final String ACTION_CLEAN = "clean";

    /**
     * Key of the only row used in single-row mode, where all classes share one serialized
     * document.
     */
    private static final String SINGLE_PK = "all";
    private static final Localizer _loc = Localizer.forPackage
        (DBMappingFactory.class);

    private JDBCConfiguration _conf = null;
    private DataSource _ds = null;
    private Log _log = null;
    /**
     * Default table name, used unless setTableName is called before endConfiguration builds the
     * table definition.
     */
    private String _table = "JDO_MAPPING";
    private Column _pkColumn = null;
    private Column _mappingColumn = null;
    private Column _bkColumn = null;
    private MappingInfoParser _parser = null;
    /**
     * Set once the first failed write has tried to create the table, so later failures retry the
     * write without recreating it; guarded by the class lock in storeMapping.
     */
    private boolean _refreshedTable = false;
    /**
     * Limits the read-failure warning to once per instance, so a missing table does not log on
     * every class lookup.
     */
    private boolean _readWarned = false;
    private boolean _singleRow = false;

    public boolean isSingleRow() {
        return _singleRow;
    }

    public void setSingleRow(boolean singleRow) {
        _singleRow = singleRow;
    }

    public String getTableName() {
        return _table;
    }

    public void setTableName(String name) {
        _table = name;
    }

    public JDBCConfiguration getConfiguration() {
        return _conf;
    }

    /**
     * The cast requires a JDBCConfiguration; the data source obtained here is the one every
     * getConnection call draws from.
     */
    public void setConfiguration(Configuration conf) {
        _conf = (JDBCConfiguration) conf;
        _log = _conf.getLog("kodo.MetaData");
        _parser = new XMLMappingInfoParser(_conf);
        _ds = _conf.getDataSource2(null);
    }

    public void startConfiguration() {
    }

    /**
     * Column fields stay null until this runs, so every query, write and table operation depends
     * on configuration having ended first.
     */
    public void endConfiguration() {
        buildTable();
    }

    public Column getPKColumn() {
        return _pkColumn;
    }

    public Column getMappingColumn() {
        return _mappingColumn;
    }

    public Column getBKColumn() {
        return _bkColumn;
    }

    /**
     * Reports the same flag as isSingleRow: in single-row mode all mappings are stored and removed
     * as one unit.
     */
    public boolean isSingleOperation() {
        return _singleRow;
    }

    /**
     * Synchronized because every read shares the single _parser instance, whose target repository
     * is reset on each call.
     */
    public synchronized void readMapping(ClassMetaData type,
        MappingInfoRepository repos) {
        readMapping(type.getDescribedType().getName(), repos);
    }

    /**
     * Read the persisted mapping for the given class name into the
     * given repository, if one is stored.
     */
    private void readMapping(String clsName, MappingInfoRepository repos) {
        String mapping = null;
        try {
            // Example: with single-row mode off, class a.b.Person is looked up under key
            // "a.b.Person"; with it on, under "all", and the whole stored document is parsed.
            String pk = (_singleRow) ? SINGLE_PK : clsName;
            mapping = readMappingColumn(pk);
        } catch (SQLException se) {
            // A failed read is logged at most once, with the stack trace only when debug is
            // enabled, and is then treated as having no stored mapping.
            if (!_readWarned && _log.isWarnEnabled()) {
                if (_log.isDebugEnabled())
                    _log.warn(_loc.get("bad-map-read", se), se);
                else
                    _log.warn(_loc.get("bad-map-read", se));
                _readWarned = true;
            }
        }

        // no mapping stored or read
        if (mapping == null || mapping.length() == 0)
            return;

        // parse the mapping
        _parser.setRepository(repos);
        try {
            // The class name is passed to the parser along with the text; the parsed infos are
            // added to the repository set just above.
            _parser.parse(new StringReader(mapping), clsName);
        } catch (IOException ioe) {
            throw new FatalInternalException(ioe.toString(), ioe);
        }
    }

    public void storeMappings(MappingInfoRepository mappings,
        JDOMetaDataRepository repos) {
        MappingInfoSerializer ser = new XMLMappingInfoSerializer(_conf);
        Writer writer = new StringWriter();
        try {
            // Per-class mode gives every class its own row, so one class can later be reverted or
            // deleted without touching the others.
            if (!_singleRow) {
                // serialize one at a time and save to db
                ClassMappingInfo[] infos = mappings.getMappingInfos();
                for (int i = 0; i < infos.length; i++) {
                    ser.getRepository().addMappingInfo(infos[i]);
                    // After each class is written the serializer is cleared and a fresh writer
                    // created, so each row holds only that class's mapping.
                    ser.serialize(writer, false);
                    storeMapping(infos[i].getClassName(), writer.toString());
                    ser.clear();
                    writer = new StringWriter();
                }
            } else {
                // serialize all mappings in one row
                ser.setRepository(mappings);
                ser.serialize(writer, false);
                // Single-row mode writes the whole repository as one document, replacing
                // everything previously stored under the shared key.
                storeMapping(SINGLE_PK, writer.toString());
            }
        } catch (IOException ioe) {
            throw new FatalInternalException(ioe.toString(), ioe);
        }
    }

    /**
     * Store a new mapping for the given class name.
     */
    private void storeMapping(String pk, String mappingStr) {
        String lastMappingStr;
        boolean insert;
        try {
            // try the curent mapping
            lastMappingStr = readMappingColumn(pk);
            // No existing row means an INSERT, and the backup column then receives the new text
            // too; otherwise the backup receives the previously stored text.
            insert = lastMappingStr == null;
            if (insert)
                lastMappingStr = mappingStr;
            else if (lastMappingStr.equalsIgnoreCase(mappingStr))
                return;
            writeMappingColumn(pk, mappingStr, lastMappingStr, insert);
        } catch (SQLException se) {
            if (_log.isWarnEnabled())
                _log.warn(_loc.get("bad-map-write-1", se));

            // On a failed read or write, the first failure tries to create the table (errors
            // ignored), then the read-compare-write sequence is retried once under the class lock.
            synchronized (DBMappingFactory.class) {
                if (!_refreshedTable) {
                    _refreshedTable = true;
                    try {
                        refreshTable();
                    } catch (Exception e) {
                        if (_log.isWarnEnabled())
                            _log.warn(_loc.get("bad-map-ref", e));
                    }
                }

                try {
                    lastMappingStr = readMappingColumn(pk);
                    insert = lastMappingStr == null;
                    if (insert)
                        lastMappingStr = mappingStr;
                    else if (lastMappingStr.equalsIgnoreCase(mappingStr))
                        return;

                    writeMappingColumn(pk, mappingStr, lastMappingStr,
                        insert);
                } catch (Exception e) {
                    if (_log.isWarnEnabled())
                        _log.warn(_loc.get("bad-map-write-2"));
                    // If the retry also fails, the first SQLException, not the retry's, is
                    // converted to a fatal datastore exception.
                    throw SQLExceptions.getFatalDataStore(se);
                }
            }
        }
    }

    public boolean revertMappings(ClassMetaData[] types) {
        if (types.length == 0)
            return true;

        // Copies the backup column into the current column for each key, restoring the text stored
        // before the last change; after an insert both columns are equal, so the row stays as it
        // is.
        String sql = "UPDATE "
            + _conf.getDBDictionaryInstance().getFullName(_pkColumn.getTable())
            + " SET " + _mappingColumn + " = " + _bkColumn + " WHERE "
            + _pkColumn + " = ?";
        return updateMappings(types, sql);
    }

    public boolean dropMappings(ClassMetaData[] types) {
        return dropMappings((Object[]) types);
    }

    private boolean dropMappings(Object[] names) {
        if (names.length == 0)
            return true;

        // Per-class mode deletes rows by key, using each element's toString() as the key value.
        if (!_singleRow) {
            String sql = "DELETE FROM "
                + _conf.getDBDictionaryInstance().getFullName
                (_pkColumn.getTable())
                + " WHERE " + _pkColumn + " = ?";
            return updateMappings(names, sql);
        } else {
            // remove the mappings from the single stored row and store
            // the rest again
            MappingInfoRepository infos = new MappingInfoRepository(_conf);
            // In single-row mode readMapping ignores the given name and loads the whole shared
            // document; the named classes are removed from it and the remainder is written back.
            readMapping(names[0].toString(), infos);
            for (int i = 0; i < names.length; i++)
                infos.removeMappingInfo(names[i].toString());
            storeMappings(infos, null);
            return true;
        }
    }

    /**
     * Update mappings with the given SQL.
     */
    private boolean updateMappings(Object[] types, String sql) {
        Connection conn = null;
        PreparedStatement stmnt = null;
        try {
            DBDictionary dict = _conf.getDBDictionaryInstance();
            conn = getConnection();
            // Single-row mode issues the statement once against the shared key, whatever the
            // number of types.
            int max = (_singleRow) ? 1 : types.length;
            for (int i = 0; i < max; i++) {
                String pk = (_singleRow) ? SINGLE_PK : types[i].toString();
                stmnt = conn.prepareStatement(sql);
                dict.setString(stmnt, 1, pk);
                // An update count other than one, such as zero for a key with no row, is logged as
                // a warning but does not make the method return false.
                if (stmnt.executeUpdate() != 1)
                    _log.warn(_loc.get("no-map-update", types[i]));
                stmnt.close();
                stmnt = null;
            }
            return true;
        } catch (SQLException se) {
            if (_log.isWarnEnabled())
                _log.warn(se.toString());
            return false;
        } finally {
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (Exception e) {
                }
            }
            if (conn != null) {
                try {
                    // Rollback and close errors are swallowed so cleanup cannot mask the result
                    // already being returned.
                    conn.rollback();
                } catch (SQLException se) {
                }
                try {
                    conn.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public void refreshTable()
        throws SQLException {
        if (_log.isInfoEnabled())
            _log.info(_loc.get("make-map-table"));

        SchemaTool tool = new SchemaTool(_conf);
        // Errors are ignored, so running the add action against a table that already exists does
        // not abort.
        tool.setIgnoreErrors(true);
        tool.createTable(_pkColumn.getTable());
    }

    public void dropTable()
        throws SQLException {
        if (_log.isInfoEnabled())
            _log.info(_loc.get("drop-map-table"));

        SchemaTool tool = new SchemaTool(_conf);
        tool.setIgnoreErrors(true);
        tool.dropTable(_pkColumn.getTable());
    }

    /**
     * Return the stored mapping for the given class, or null if none.
     */
    public String readMappingColumn(String clsName)
        throws SQLException {
        DBDictionary dict = _conf.getDBDictionaryInstance();

        // Builds a select of the current mapping column filtered by key equal to the given value,
        // using the dictionary's SQL syntax.
        SQLBuffer sel = new SQLBuffer(dict).append(_mappingColumn);
        SQLBuffer where = new SQLBuffer(dict).append(_pkColumn)
            .append(" = ").appendValue(clsName);
        SQLBuffer tables = new SQLBuffer(dict).append(_pkColumn.getTable());
        SQLBuffer select = dict.toSelect(sel, tables, where, null, false,
            false);
        Connection conn = getConnection();
        PreparedStatement stmnt = null;
        ResultSet rs = null;
        String mapping = null;
        try {
            stmnt = select.prepareStatement(conn,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stmnt.executeQuery();
            // Only the first row is read; if no row exists the result stays null, which
            // storeMapping treats as needing an INSERT.
            if (rs.next()) {
                mapping = (_mappingColumn.getType() == Types.CLOB) ?
                    dict.getClobString(rs, 1) : dict.getString(rs, 1);
            }
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException se) {
                }
            if (stmnt != null)
                try {
                    stmnt.close();
                } catch (SQLException se) {
                }
            try {
                conn.rollback();
            } catch (SQLException se) {
            }
            try {
                conn.close();
            } catch (SQLException se) {
            }
        }

        return mapping;
    }

    /**
     * Write the new mapping.
     */
    public void writeMappingColumn(String clsName, String mapping,
        String lastMapping, boolean insert)
        throws SQLException {
        DBDictionary dict = _conf.getDBDictionaryInstance();
        String update;
        if (insert) {
            // INSERT and UPDATE list their parameters in the same order (mapping, backup, key), so
            // one set of bindings below serves both statements.
            update = "INSERT INTO " + dict.getFullName(_pkColumn.getTable())
                + " (" + _mappingColumn + ", " + _bkColumn + ", "
                + _pkColumn + " ) VALUES (?, ?, ?)";
        } else {
            update = "UPDATE " + dict.getFullName(_pkColumn.getTable())
                + " SET " + _mappingColumn + " = ?, " + _bkColumn + " = ? "
                + "WHERE " + _pkColumn + " = ?";
        }

        Connection conn = getConnection();
        PreparedStatement stmnt = null;
        try {
            stmnt = conn.prepareStatement(update);
            // A null value is bound with setNull of the column's type; CLOB columns use the
            // dictionary's CLOB setter and other types use a plain string.
            if (mapping == null)
                dict.setNull(stmnt, 1, _mappingColumn.getType());
            else if (_mappingColumn.getType() == Types.CLOB)
                dict.setClobString(stmnt, 1, mapping);
            else
                dict.setString(stmnt, 1, mapping);

            if (lastMapping == null)
                dict.setNull(stmnt, 2, _bkColumn.getType());
            else if (_bkColumn.getType() == Types.CLOB)
                dict.setClobString(stmnt, 2, lastMapping);
            else
                dict.setString(stmnt, 2, lastMapping);

            dict.setString(stmnt, 3, clsName);
            stmnt.executeUpdate();
        } finally {
            if (stmnt != null)
                try {
                    stmnt.close();
                } catch (SQLException se) {
                }
            try {
                // A commit is attempted in the finally block even when the update threw; a failure
                // here is ignored and the original exception still propagates.
                conn.commit();
            } catch (SQLException se) {
            }
            try {
                conn.close();
            } catch (SQLException se) {
            }
        }
    }

    public void clean(ClassLoader loader)
        throws
        SQLException {
        // remove all mappings whose classes can't be loaded
        if (loader == null)
            loader = Thread.currentThread().getContextClassLoader();
        DBDictionary dict = _conf.getDBDictionaryInstance();
        SQLBuffer sel = new SQLBuffer(dict);
        SQLBuffer tables = new SQLBuffer(dict).append(_pkColumn.getTable());
        SQLBuffer where = null;
        // Single-row mode reads the shared document so class names can be taken from its parsed
        // infos; per-class mode just reads every key.
        if (_singleRow) {
            sel.append(_mappingColumn);
            where = new SQLBuffer(dict).append(_pkColumn)
                .append(" = ").appendValue(SINGLE_PK);
        } else
            sel.append(_pkColumn);
        SQLBuffer select = dict.toSelect(sel, tables, where, null, false,
            false);
        Collection clsNames = new HashSet();
        Connection conn = getConnection();
        PreparedStatement stmnt = null;
        ResultSet rs = null;
        try {
            stmnt = select.prepareStatement(conn,
                ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            rs = stmnt.executeQuery();
            // Names are collected into a set, so a class listed more than once is checked and
            // removed only once.
            if (!_singleRow) {
                while (rs.next())
                    clsNames.add(dict.getString(rs, 1));
            } else if (rs.next()) {
                MappingInfoParser parser = new XMLMappingInfoParser(_conf);
                parser.parse(new StringReader(dict.getString(rs, 1)),
                    SINGLE_PK);
                MappingInfoRepository repos = parser.getRepository();
                ClassMappingInfo[] infos = repos.getMappingInfos();
                for (int i = 0; i < infos.length; i++)
                    clsNames.add(infos[i].getClassName());
            }
        } catch (IOException ioe) {
            throw new SQLException(ioe.toString());
        } finally {
            if (rs != null)
                try {
                    rs.close();
                } catch (SQLException se) {
                }
            if (stmnt != null)
                try {
                    stmnt.close();
                } catch (SQLException se) {
                }
            try {
                conn.rollback();
            } catch (SQLException se) {
            }
            try {
                conn.close();
            } catch (SQLException se) {
            }
        }

        // Every name whose class loads and initializes is dropped from the set; any Throwable,
        // such as a missing class or failed initializer, keeps the name for deletion.
        for (Iterator itr = clsNames.iterator(); itr.hasNext();) {
            try {
                Class.forName(itr.next().toString(), true, loader);
                itr.remove();
            } catch (Throwable t) {
            }
        }

        // Deletes the stored mappings of classes that could not be loaded; an empty set does
        // nothing and returns true.
        dropMappings(clsNames.toArray());
    }

    /**
     * Return a connection to use for datastore operations.
     */
    protected Connection getConnection()
        throws SQLException {
        Connection conn = _ds.getConnection();
        // Autocommit is switched on for each connection, so every statement takes effect on its
        // own without an explicit commit.
        conn.setAutoCommit(true);
        return conn;
    }

    /**
     * Construct the mapping table info.
     */
    private void buildTable() {
        DBDictionary dict = _conf.getDBDictionaryInstance();
        SchemaGroup group = new SchemaGroup();
        // The table goes into the schema chosen from the configured schemas list; the dictionary
        // may adjust each column name to make it valid for the database.
        String schemaName = Schemas.getNewTableSchema(_conf.getSchemasList());
        Schema schema = group.addSchema(schemaName);
        Table table = schema.addTable(getTableName());
        PrimaryKey pk = table.addPrimaryKey();

        _mappingColumn = table.addColumn(dict.getValidColumnName("mappings",
            table));
        // Both mapping columns use the database's preferred type for CLOB, which decides whether
        // reads and writes use the CLOB or plain string accessors.
        _mappingColumn.setType(dict.getPreferredType(Types.CLOB));

        _bkColumn = table.addColumn(dict.getValidColumnName("lastMappings",
            table));
        _bkColumn.setType(dict.getPreferredType(Types.CLOB));

        // The key column is the table's primary key, sized to the dictionary's maximum character
        // field length, so each class name or "all" occupies at most one row.
        _pkColumn = table.addColumn(dict.getValidColumnName("pk", table));
        _pkColumn.setType(dict.getPreferredType(Types.VARCHAR));
        _pkColumn.setSize(dict.getMaxCharacterFieldLength());
        pk.addColumn(_pkColumn);
    }

    /**
     * Main method; handles mapping table and mapping clean.
     */
    public static void main(String[] args)
        throws IOException, SQLException {
        Options opts = new Options();
        args = opts.setFromCmdLine(args);
        if (opts.containsKey("help") || opts.containsKey("-help")) {
            System.out.println(_loc.get("dbmap-usage"));
            return;
        }

        // The action may be given as "action" or "a"; it is removed before the remaining options
        // populate the configuration.
        String action = opts.removeProperty("action", "a", null);

        JDBCConfiguration conf = new JDBCConfigurationImpl();
        try {
            Configurations.populateConfiguration(conf, opts);
            ClassLoader loader = conf.getClassResolverInstance()
                .getClassLoader(DBMappingFactory.class, null);

            // A false result means an unknown or missing action, in which case usage is printed to
            // standard error.
            if (!run(conf, action, loader))
                System.err.println(_loc.get("dbmap-usage"));
        } finally {
            conf.close();
        }
    }

    /**
     * Run the mapping refresher.
     */
    public static boolean run(JDBCConfiguration conf, String action,
        ClassLoader loader)
        throws SQLException {
        // The license check runs before any factory is configured or any table is touched.
        conf.getLicense().assertCapabilities(512);

        DBMappingFactory factory = new DBMappingFactory();
        String props = Configurations.getProperties(conf.getMappingFactory());
        // The factory takes the properties configured for the mapping factory, such as table name
        // or single-row mode, so it addresses the same table the runtime uses.
        Configurations.configureInstance(factory, conf, props);
        // The dictionary may hand back a replacement factory; the result is cast, so it must be a
        // DBMappingFactory.
        factory = (DBMappingFactory)
            conf.getDBDictionaryInstance().replaceMappingFactory(factory);

        if (ACTION_DROP.equals(action))
            factory.dropTable();
        else if (ACTION_ADD.equals(action))
            factory.refreshTable();
        else if (ACTION_CLEAN.equals(action))
            factory.clean(loader);
        else
            return false;
        return true;
    }
}
