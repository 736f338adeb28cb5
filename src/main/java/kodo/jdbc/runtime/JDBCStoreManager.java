package kodo.jdbc.runtime;

import com.belridex.jdbc.DelegatingConnection;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import javax.jdo.JDOException;
import javax.jdo.spi.PersistenceCapable;
import javax.sql.DataSource;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.meta.ClassIndicator;
import kodo.jdbc.meta.ClassMapping;
import kodo.jdbc.meta.FieldMapping;
import kodo.jdbc.meta.MappingRepository;
import kodo.jdbc.meta.VersionIndicator;
import kodo.jdbc.query.JDBCQuery;
import kodo.jdbc.query.SQLQuery;
import kodo.jdbc.schema.SequenceFactory;
import kodo.jdbc.sql.AbstractSelect;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.SQLExceptions;
import kodo.jdbc.sql.Select;
import kodo.jdbc.sql.SelectResult;
import kodo.meta.ClassMetaData;
import kodo.query.KodoQuery;
import kodo.runtime.FetchConfiguration;
import kodo.runtime.JDOState;
import kodo.runtime.KodoExtent;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.runtime.SequenceGenerator;
import kodo.runtime.StoreManager;
import kodo.util.FatalException;
import kodo.util.Id;
import kodo.util.ImplHelper;
import kodo.util.ObjectNotFoundException;
import kodo.util.UnsupportedOptionException;

import serp.util.Localizer;

/**
 * The JDBC implementation of {@link StoreManager}.
 *
 * @nojavadoc
 */
public class JDBCStoreManager
    implements StoreManager {

    private static final Localizer _loc =
        Localizer.forPackage((JDBCStoreManager.jdbcStoreManagerClass == null)
            ? (JDBCStoreManager.jdbcStoreManagerClass = JDBCStoreManager.classForName("kodo.jdbc.runtime.JDBCStoreManager"))
            : JDBCStoreManager.jdbcStoreManagerClass);

    private KodoPersistenceManager _pm = null;
    private JDBCConfiguration _conf = null;
    private DataSource _ds = null;
    private DataSource _ds2 = null;
    private UpdateManager _update = null;

    // the connection through which this pm does all its database work
    private RefCountConnection _conn = null;

    // flags
    private boolean _active = false;
    private boolean _lock = false;

    public KodoPersistenceManager getPersistenceManager() {
        return _pm;
    }

    public void setPersistenceManager(KodoPersistenceManager pm) {
        _pm = pm;
        _conf = (JDBCConfiguration) _pm.getConfiguration();
        _ds = _conf.getDataSource(pm);
        _update = _conf.getUpdateManagerInstance();

        // if mode is to retain connection then acquire it now
        if (_pm.getConnectionRetainMode() == 2) {
            connect(false);
            _conn.setRetain(true);
        }
    }

    public JDBCConfiguration getConfiguration() {
        return _conf;
    }

    public void beginOptimistic() {
        // if mode is to retain then acquire a connection now so that
        // we retain the same connection for the whole transaction
        if (_pm.getConnectionRetainMode() == 1) {
            connect(false);
            _conn.setRetain(true);
        }
    }

    public void begin(boolean lock) {
        connect(false);
        _conn.setRetain(true);
        _active = true;
        _lock = lock;

        try {
            // Autocommit is left alone when a managed, enlisted data source owns the transaction,
            // or when it is already off.
            if ((_pm.isManaged() && _conf.isDataSourceModeEnlisted()) || 
                !_conn.getAutoCommit()) {

                return;
            }

            _conn.setAutoCommit(false);
        } catch (SQLException se) {
            // Leaving the active state before rethrowing releases the retained connection so a
            // failed begin does not hold it.
            end();
            throw SQLExceptions.getFatalDataStore(se);
        }
    }

    public void commit() {
        // an optimistic transaction that never flushed holds no connection
        if (!_active)
            return;
        try {
            if (!_pm.isManaged() || !_conf.isDataSourceModeEnlisted())
                _conn.commit();
        } catch (SQLException se) {
            // Rollback failure is swallowed so the original commit exception is the one reported.
            try {
                _conn.rollback();
            } catch (SQLException se2) {
            }
            throw SQLExceptions.getFatalDataStore(se);
        } finally {
            end();
        }
    }

    public void rollback() {
        // Rollback outside a transaction does nothing, so it is safe to call after commit or a
        // failed begin.
        if (!_active)
            return;

        try {
            if (!_pm.isManaged() || !_conf.isDataSourceModeEnlisted())
                _conn.rollback();
        } catch (SQLException se) {
            throw SQLExceptions.getFatalDataStore(se);
        } finally {
            end();
        }
    }

    /**
     * Leave the active state, releasing the retained connection unless
     * the connection is always retained.
     * @see #rollback
     * @see #commit
     */
    private void end() {
        if (!_active)
            return;

        // In retain mode 2 the connection must outlive the transaction, so retain is only cleared
        // for the other modes.
        if (_pm.getConnectionRetainMode() != 2)
            _conn.setRetain(false);
        _active = false;
        _lock = false;
    }

    public boolean isActive() {
        return _active;
    }

    public boolean isLocking() {
        return _lock;
    }

    public Object getConnection() {
        return new ClientConnection(getJDBCConnection());
    }

    public boolean hasConnection() {
        return _conn != null && _conn.getRetain();
    }

    public void closeConnection(Object conn) {
        try {
            ((Connection) conn).close();
        } catch (SQLException se) {
        }
    }

    public boolean exists(KodoStateManager sm, Object connection) {
        Select sel = newSelect();
        ClassMapping mapping = (ClassMapping) sm.getMetaData();
        // The primary key is expressed through the base mapping, since the object id is read
        // there.
        while (mapping.getPCSuperclass() != null)
            mapping = mapping.getPCSuperclassMapping();
        sel.wherePrimaryKey(sm.getObjectId(true, true), mapping);
        try {
            return getCount(sel) != 0;
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    public boolean synchVersion(KodoStateManager sm, Object connection) {
        ClassMapping mapping = (ClassMapping) sm.getMetaData();
        VersionIndicator vers = mapping.getVersionIndicator();
        if (vers == null)
            return false;

        try {
            return vers.synchVersion(sm, this);
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    public Serializable detachVersion(KodoStateManager state) {
        ClassMapping mapping = (ClassMapping) state.getMetaData();
        VersionIndicator vers = mapping.getVersionIndicator();
        return (vers == null) ? null : vers.detachVersion(state.getVersion());
    }

    public Object attachVersion(KodoStateManager state, Serializable version) {
        ClassMapping mapping = (ClassMapping) state.getMetaData();
        VersionIndicator vers = mapping.getVersionIndicator();
        return (vers == null) ? null : vers.attachVersion(version);
    }

    public int compareVersion(KodoStateManager state, Object v1, Object v2) {
        ClassMapping mapping = (ClassMapping) state.getMetaData();
        VersionIndicator vers = mapping.getVersionIndicator();
        // Without a version indicator, 3 is returned as the comparison result for every pair of
        // versions.
        if (vers == null)
            return 3;
        return vers.compareVersion(v1, v2);
    }

    public boolean initialize(KodoStateManager sm, JDOState state,
        FetchConfiguration fetch, Object connection) {
        ConnectionInfo info = (ConnectionInfo) connection;
        JDBCFetchConfiguration jfetch = (JDBCFetchConfiguration) fetch;
        Result res = null;
        try {
            ClassMapping mapping = (ClassMapping) sm.getMetaData();

            // we might have loaded versioning data and field data into the
            // state manager if this result was from getObjectById
            if (info != null && info.result != null) {
                res = info.result;
                info.sm = sm;
            } else {
                // get this class mapping's fields first in case the class
                // provides optimized loading
                if (mapping.load(sm, this, state, jfetch)) {
                    // A mapping that loads itself but leaves no instance means the record was not
                    // found.
                    if (sm.getPersistenceCapable() == null)
                        return false;

                    if (mapping.getVersionIndicator() != null)
                        mapping.getVersionIndicator().postLoad(sm, this);
                    return true;
                }

                // select mapping
                Select sel = newSelect();
                // Subclass mode 3 selects the data of this mapping and its subclasses without
                // adding class conditions; a false return means only optional data was selected,
                // so a plain existence check decides instead.
                if (selectMappings(sel, mapping, 3, sm, null,
                    jfetch, 1)) {
                    sel.wherePrimaryKey(sm.getObjectId(true, true), mapping);
                    res = getResult(sel, jfetch);
                    if (!res.next())
                        return false;
                } else if (!exists(sm, null)) {
                    return false;
                }
            }

            // get a hollow instance of the value for the class indicator
            // and initialize the state manager with it
            ClassIndicator cls = mapping.getClassIndicator();
            Class type;
            if (cls == null || res == null)
                type = mapping.getDescribedType();
            else
                type = cls.getClass(this, res);
            sm.initialize(ImplHelper.getJDOHelper().newInstance(type, sm,
                sm.getObjectId(false, false)), state);

            // if we have the result set, load fields (class indicator 
            // requires that we at the very least load those fields we used to
            // determine the class)
            if (res != null) {
                // Metadata is reread because initialize may have replaced it with the subclass
                // mapping.
                mapping = (ClassMapping) sm.getMetaData();
                load(mapping, sm, jfetch, res);
                if (mapping.getVersionIndicator() != null)
                    mapping.getVersionIndicator().postLoad(sm, this);
            }

            return true;
        } catch (ClassNotFoundException cnfe) {
            throw new FatalException(cnfe.toString(), cnfe);
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        } finally {
            // A result owned by the caller's ConnectionInfo is left open for the caller to keep
            // iterating.
            if (res != null && (info == null || res != info.result))
                res.close();
        }
    }

    /**
     * Load the given fields.
     */
    public boolean load(KodoStateManager sm, Collection fields,
        FetchConfiguration fetch, Object connection) {
        JDBCFetchConfiguration jfetch = (JDBCFetchConfiguration) fetch;
        ConnectionInfo info = (ConnectionInfo) connection;
        Result res = null;

        // we might have loaded versioning data and/or field data into the
        // state manager if this result was from getObjectById
        if (info != null) {
            // The passed result is applied only if initialize did not already load it into this
            // state manager; clearing sm means the row is used at most once.
            if (info.sm != sm)
                res = info.result;
            info.sm = null;
        }

        try {
            // load what we have from a getObjectById result first
            ClassMapping mapping = (ClassMapping) sm.getMetaData();
            if (res != null) {
                load(mapping, sm, jfetch, res);
                fields = removeLoadedFields(sm, fields);
            }

            // let the class mapping load nothing-yet-loaded instances itself
            if (sm.getLoaded().length() == 0
                && mapping.load(sm, this, null, jfetch)) {
                fields = removeLoadedFields(sm, fields);
            }

            // select fields and load them
            Select sel = newSelect();
            // Subclass mode 4 with the fields restricts the select to what is still missing.
            if (selectMappings(sel, mapping, 4, sm, fields,
                jfetch, 1)) {
                sel.wherePrimaryKey(sm.getObjectId(true, true), mapping);
                res = getResult(sel, jfetch);
                try {
                    if (!res.next())
                        return false;
                    load(mapping, sm, jfetch, res);
                } finally {
                    res.close();
                }
            }

            // load any unloaded, unselected fields
            Iterator itr = fields.iterator();
            while (itr.hasNext()) {
                FieldMapping field = (FieldMapping) itr.next();
                // Fields the select could not cover, such as those needing separate queries, are
                // loaded one by one.
                if (!sm.getLoaded().get(field.getIndex()))
                    field.load(sm, this, jfetch);
            }

            // call postLoad method of version indicator
            if (mapping.getVersionIndicator() != null)
                mapping.getVersionIndicator().postLoad(sm, this);

            return true;
        } catch (ClassNotFoundException cnfe) {
            throw new FatalException(cnfe.toString(), cnfe);
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        }
    }

    public Collection loadAll(Collection sms, JDOState state, int load,
        FetchConfiguration fetch, Object context) {
        // simple implementation that doesn't take advantage of batch loading
        Collection failed = null;
        Iterator itr = sms.iterator();
        while (itr.hasNext()) {
            KodoStateManager sm = (KodoStateManager) itr.next();
            if (sm.getPersistenceCapable() == null) {
                if (!initialize(sm, state, fetch, context))
                    failed = addFailedObjectId(sm, failed);
            } else if (load == FORCE_LOAD_NONE) {
                // With FORCE_LOAD_NONE a hollow instance loads its unloaded fields, while any other
                // state only verifies the record still exists.
                if (sm.getJDOState() == JDOState.HOLLOW) {
                    if (!load(sm, sm.getUnloadedFields(null), fetch,
                        context))
                        failed = addFailedObjectId(sm, failed);
                } else {
                    if (!exists(sm, context))
                        failed = addFailedObjectId(sm, failed);
                }
            } else {
                // FORCE_LOAD_DFG limits unloaded fields to the fetch configuration; other modes pass
                // null for all unloaded fields.
                FetchConfiguration fc = (load == FORCE_LOAD_DFG)
                    ? fetch : null;
                if (!load(sm, sm.getUnloadedFields(fc), fetch, context))
                    failed = addFailedObjectId(sm, failed);
            }
        }
        // The failed list is created lazily, so an empty shared list is returned when every object
        // loaded.
        return (failed == null) ? Collections.EMPTY_LIST : failed;
    }

    private Collection addFailedObjectId(KodoStateManager sm, Collection c) {
        if (c == null)
            c = new ArrayList();
        c.add(sm.getObjectId(false, true));
        return c;
    }

    public void changeJDOState(KodoStateManager sm, JDOState fromState,
        JDOState toState) {
        // no extra database work necessary
    }

    /**
     * Remove fields that have already been loaded.
     */
    private Collection removeLoadedFields(KodoStateManager sm, Collection fields) {
        Collection newFields = null;
        Iterator itr = fields.iterator();
        FieldMapping field;
        while (itr.hasNext()) {
            field = (FieldMapping) itr.next();
            if (sm.getLoaded().get(field.getIndex())) {
                // The collection is copied on first removal, so the caller's collection is never
                // modified.
                if (newFields == null)
                    newFields = new HashSet(fields);
                newFields.remove(field);
            }
        }
        return (newFields == null) ? fields : newFields;
    }

    public Collection flush(Collection states) {
        // an optimistic transaction writes in a datastore transaction
        if (!_active)
            begin(false);
        try {
            return _update.flush(states, this);
        } catch (SQLException se) {
            throw SQLExceptions.getFatalDataStore(se);
        }
    }

    public Class getPersistenceCapableClass(Object oid) {
        if (oid instanceof Id)
            return ((Id) oid).type;
        return null;
    }

    public Class getDataStoreIdClass(ClassMetaData meta) {
        return (JDBCStoreManager.idClass == null) 
            ? (JDBCStoreManager.idClass = JDBCStoreManager.classForName("kodo.util.Id"))
            : JDBCStoreManager.idClass;
    }

    public Object copyDataStoreId(Object oid, ClassMetaData meta) {
        Id id = (Id) oid;
        return new Id(id.id, id.type);
    }

    public Object newDataStoreId(PersistenceCapable pc, ClassMetaData meta) {
        long id = newDataStoreId(meta);
        // Ids are typed by the base persistent class so one id matches every class in the
        // hierarchy.
        while (meta.getPCSuperclass() != null)
            meta = meta.getPCSuperclassMetaData();
        return new Id(id, meta.getDescribedType());
    }

    /**
     * Lazy-load the secondary data source and use it to
     * generate a new unique id.
     */
    private long newDataStoreId(ClassMetaData meta) {
        // The secondary data source is fetched lazily and used for sequences, keeping id
        // generation apart from the transaction connection.
        if (_ds2 == null)
            _ds2 = _conf.getDataSource2(_pm);

        SequenceFactory seq = ((ClassMapping) meta).getSequenceFactoryInstance();
        if (seq == null)
            seq = _conf.getSequenceFactoryInstance();
        try {
            return seq.getNext((ClassMapping) meta, _ds2);
        } catch (JDOException je) {
            throw je;
        } catch (Exception e) {
            throw SQLExceptions.getFatalDataStore(e);
        }
    }

    public Object newDataStoreId(String str, ClassMetaData meta) {
        while (meta.getPCSuperclass() != null)
            meta = meta.getPCSuperclassMetaData();
        return new Id(str, meta.getDescribedType());
    }

    public KodoExtent newExtent(Class cls, boolean subclasses) {
        return new JDBCExtent(cls, subclasses, this);
    }

    public KodoQuery newQuery(String language, Object compiled) {
        if ("javax.jdo.query.JDOQL".equals(language))
            return new JDBCQuery(this, compiled);
        else if ("kodo.jdbc.SQL".equals(language))
            return new SQLQuery(_pm, compiled);
        else
            throw new UnsupportedOptionException(language);
    }

    public void close() {
        if (_conn != null)
            _conn.free();
    }

    public Connection getJDBCConnection() {
        // Adds a reference; the returned connection must be closed to release it, otherwise the
        // delegate stays open after retain is cleared.
        connect(true);
        return _conn;
    }

    public SequenceGenerator getSequenceGenerator(Class forClass) {
        JDBCConfiguration conf = getConfiguration();
        MappingRepository repos = conf.getMappingRepository();
        final ClassMapping mapping = repos.getMapping(forClass, _pm.getClassLoader(), true);
        return new SequenceGenerator() {

            public Number getNext() {
                return new Long(newDataStoreId(mapping));
            }
        };
    }

    /**
     * Acquire the datastore connection if necessary, optionally adding
     * a reference to it.
     */
    private void connect(boolean ref) {
        // Acquiring and reference counting happen under the persistence manager lock, matching the
        // lock taken in RefCountConnection.close, so a concurrent close cannot free the delegate
        // between creation and ref.
        _pm.lock();
        try {
            if (_conn == null)
                _conn = new RefCountConnection(_ds.getConnection());

            if (ref)
                _conn.ref();
        } catch (SQLException se) {
            throw SQLExceptions.getDataStore(se);
        } finally {
            _pm.unlock();
        }
    }

    /**
     * Given an opened query result and mapping, return the instance
     * described by the mapping and result, or null if none.
     */
    public Object load(ClassMapping mapping, JDBCFetchConfiguration fetch,
        Result result)
        throws SQLException {

        // the object id is read through the base mapping
        while (mapping.getPCSuperclass() != null)
            mapping = mapping.getPCSuperclassMapping();

        Object oid = mapping.getObjectId(result, null);
        if (oid == null)
            return null;

        // The open result is handed through getObjectById so initialize and load can take field
        // data from it instead of querying again.
        ConnectionInfo info = new ConnectionInfo();
        info.result = result;
        try {
            return _pm.getObjectById(oid, fetch, info);
        } catch (ObjectNotFoundException onfe) {
            return null;
        }
    }

    /**
     * Get an instance of the object with the given id, or null if the id
     * no longer corresponds to a persistent object.
     */
    public Object load(Object oid, JDBCFetchConfiguration fetch) {
        try {
            return _pm.getObjectById(oid, fetch, null);
        } catch (ObjectNotFoundException onfe) {
            return null;
        }
    }

    /**
     * Load the current record of the given result into the given state manager.
     */
    private void load(ClassMapping mapping, KodoStateManager sm,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // allow the mapping to load from the result; if that returns false,
        // then perform the actual manual loading, looking first at super
        // mappings and then at this mapping's declared fields

        if (mapping.load(sm, this, fetch, res))
            return;

        ClassMapping parent = mapping.getPCSuperclassMapping();
        if (parent != null)
            load(parent, sm, fetch, res);
        else if (mapping.getVersionIndicator() != null && sm.getVersion() == null)
            mapping.getVersionIndicator().load(sm, this, res);

        FieldMapping[] fields = mapping.getDeclaredFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (!fields[i].isPrimaryKey() && !sm.getLoaded().get(fields[i].getIndex()))
                fields[i].load(sm, this, fetch, res);
    }

    public int getCount(Select sel)
        throws SQLException {
        boolean count = sel.isSelectCount();
        boolean upd = sel.isForUpdate();
        // Count and lock flags are switched temporarily and restored in finally, so the caller's
        // select is unchanged; a count never locks rows.
        sel.setSelectCount(true);
        sel.setForUpdate(false);

        Connection conn = null;
        PreparedStatement stmnt = null;
        ResultSet rs = null;
        try {
            SQLBuffer sql = sel.toSelect();
            conn = getJDBCConnection();
            stmnt = sql.prepareStatement(conn);
            rs = stmnt.executeQuery();
            // A count query always returns one row, so next() is not checked.
            rs.next();
            return rs.getInt(1);
        } finally {
            sel.setSelectCount(count);
            sel.setForUpdate(upd);
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException se) {
                }
            }
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (SQLException se) {
                }
            }
            if (conn != null) {
                try {
                    // Closing releases the reference taken by getJDBCConnection.
                    conn.close();
                } catch (SQLException se) {
                }
            }
        }
    }

    public SelectResult getResult(Select sel)
        throws SQLException {
        return getResultInternal(sel, null);
    }

    public SelectResult getResult(Select sel, JDBCFetchConfiguration fetch)
        throws SQLException {
        if (fetch == null)
            fetch = (JDBCFetchConfiguration) _pm.getFetchConfiguration();
        return getResultInternal(sel, fetch);
    }

    private SelectResult getResultInternal(Select sel,
        JDBCFetchConfiguration fetch)
        throws SQLException {
        int type = sel.getResultSetType();
        // The select's own type wins; the fetch configuration is used only when it is unset, with
        // forward-only as the last fallback.
        if (type == -1 && fetch != null)
            type = fetch.getResultSetType();
        else if (type == -1)
            type = ResultSet.TYPE_FORWARD_ONLY;

        int concur = sel.getResultSetConcurrency();
        if (concur == -1)
            concur = ResultSet.CONCUR_READ_ONLY;

        SQLBuffer sql = sel.toSelect();
        Connection conn = getJDBCConnection();
        PreparedStatement stmnt = null;
        ResultSet rs = null;
        try {
            // The plain prepare is used for the default type and concurrency, which any driver
            // supports.
            if (type == ResultSet.TYPE_FORWARD_ONLY
                && concur == ResultSet.CONCUR_READ_ONLY)
                stmnt = sql.prepareStatement(conn);
            else
                stmnt = sql.prepareStatement(conn, type, concur);
            if (fetch != null && fetch.getFetchBatchSize() > 0)
                stmnt.setFetchSize(fetch.getFetchBatchSize());
            // Fetch direction is only set for scrollable results, since forward-only results allow
            // only forward fetching.
            if (type != ResultSet.TYPE_FORWARD_ONLY
                && fetch != null && fetch.getFetchDirection() != ResultSet.FETCH_FORWARD)
                stmnt.setFetchDirection(fetch.getFetchDirection());
            rs = stmnt.executeQuery();
        } catch (SQLException se) {
            // if there's a problem, don't forget to close the prepared
            // statement and release the connection
            if (stmnt != null) {
                try {
                    stmnt.close();
                } catch (SQLException se2) {
                }
            }
            try {
                // On failure the connection reference is released here, because no SelectResult
                // exists yet to do it.
                conn.close();
            } catch (SQLException se2) {
            }
            throw se;
        }

        // create the result that will close all these resources when done
        SelectResult res = new SelectResult(sel, conn, stmnt, rs,
            _conf.getDBDictionaryInstance());

        // add batched eager results
        try {
            Collection keys = sel.getBatchedKeys();
            Iterator itr = keys.iterator();
            while (itr.hasNext()) {
                Object key = itr.next();
                Select batch = sel.getBatchedSelect(key);
                // A batch that is the select itself shares this result instead of running the
                // query twice.
                if (batch == sel)
                    res.addBatchedResult(key, res);
                else
                    res.addBatchedResult(key, getResult(batch, fetch));
            }
        } catch (SQLException se) {
            // Closing the main result also releases the connection and statement if a batched
            // query fails.
            res.close();
            throw se;
        }
        return res;
    }

    public Select newSelect() {
        SelectImpl sel = new SelectImpl(this);
        // New selects lock rows when the transaction is a locking one.
        sel.setForUpdate(isLocking());
        _conf.getDBDictionaryInstance().setup(sel);
        return sel;
    }

    /**
     * Select the data of the given mapping and, depending on the subclass
     * mode, of its subclasses. Returns false if nothing was selected for
     * the base mappings, or if only optional data was selected.
     */
    private boolean selectMappings(Select sel, ClassMapping mapping,
        int subs, KodoStateManager sm, Collection fields,
        JDBCFetchConfiguration fetch, int lres) {
        boolean joinSupers = false;

        // restrict subclasses
        if ((sm == null || sm.getJDOState() == JDOState.TRANSIENT) &&
            (subs == Select.SUBS_TRUE || subs == Select.SUBS_FALSE))
            joinSupers = addClassConditions(sel, mapping, subs == Select.SUBS_TRUE);

        // the fetch configuration may lower the requested eager mode
        lres = Math.min(lres, fetch.getEagerFetchMode());

        // always add all batched types, even if
        // discrim conditions normally wouldn't let us select subclasses
        sel.addBatchedType(mapping);

        if (lres == FetchConfiguration.EAGER_FETCH_MULTIPLE)
            selectEagerMappings(sel, mapping, sm, fields, fetch);
        int seld = selectBaseMappings(sel, mapping, sm, fields, fetch,
            lres, joinSupers);
        // Negative means nothing was selected for the base mappings, so there is no row to read.
        if (seld < 0)
            return false;

        // select subclass mappings
        if (subs == Select.SUBS_TRUE || subs == Select.SUBS_ANY)
            selectSubclassMappings(sel, mapping, sm, fetch);

        return seld > 0;
    }

    /**
     * Restrict select based on the class indicator.
     *
     * @return false if the mapping has no class indicator, true otherwise
     */
    private boolean addClassConditions(Select sel, ClassMapping mapping,
        boolean subs) {
        loadSubclasses(mapping);
        ClassIndicator cls = mapping.getClassIndicator();
        if (cls == null)
            return false;

        // join up the superclass chain wherever the tables differ
        ClassMapping from = mapping;
        ClassMapping sup = mapping.getPCSuperclassMapping();
        while (sup != null) {
            // A join is only needed where a class uses a table different from its superclass.
            if (from.getTable() != sup.getTable()) {
                Joins joins = sel.newJoins();
                from.joinSuperclass(joins);
                sel.where(joins);
            }
            from = sup;
            sup = from.getPCSuperclassMapping();
        }
        cls.addClassConditions(this, sel, mapping, subs);
        return true;
    }

    /**
     * Select eager data for the given fields, or for the fetch group
     * fields of the mapping if no fields are given.
     */
    private void selectEagerMappings(Select sel, ClassMapping mapping,
        KodoStateManager sm, Collection fields, JDBCFetchConfiguration fetch) {
        FieldMapping[] fms;
        if (fields != null) {
            Iterator itr = fields.iterator();
            while (itr.hasNext())
                ((FieldMapping) itr.next()).selectEager(sel, sm, this, fetch);
        } else {
            fms = mapping.getFieldMappings();
            for (int i = 0; i < fms.length; i++)
                if (fms[i].isInDefaultFetchGroup() ||
                    fetch.hasFetchGroup(fms[i].getFetchGroup()))
                    fms[i].selectEager(sel, sm, this, fetch);
        }
    }

    /**
     * Select the given fields for this mapping and its superclass mappings.
     * Returns negative if nothing was selected, 0 if only optional data
     * was selected, and positive otherwise.
     */
    private int selectBaseMappings(Select sel, ClassMapping mapping,
        KodoStateManager sm, Collection fields, JDBCFetchConfiguration fetch,
        int eager, boolean joined) {
        ClassMapping parent = mapping.getPCSuperclassMapping();
        int seld = -1;
        int pseld = -1;
        if (parent == null) {
            // handle primary key fields and super stuff
            if (sm == null) {
                // base mapping primary key fields are never in the state
                // manager, but we rely on their values for loading
                sel.select(mapping.getPrimaryKeyColumns());
                seld = 1;
            }
            if ((sm == null || sm.getJDOState() == JDOState.TRANSIENT) &&
                mapping.getClassIndicator() != null)
                seld = (mapping.getClassIndicator().select(sel)) ? 1 : seld;
            if ((sm == null || sm.getVersion() == null) &&
                mapping.getVersionIndicator() != null)
                seld = (mapping.getVersionIndicator().select(sel)) ? 1 : seld;
        } else {
            if (!joined)
                sel.reserveTableAlias(mapping.getTable());
            pseld = selectBaseMappings(sel, parent, sm, fields, fetch, eager,
                joined);
        }

        // select fields
        int fseld;
        FieldMapping fm;
        if (fields != null) {
            Iterator itr = fields.iterator();
            while (itr.hasNext()) {
                fm = (FieldMapping) itr.next();
                if (fm.getOwner() == mapping) {
                    fseld = fm.select(sel, sm, this, fetch, eager);
                    // The strongest selection result wins; optionally selected fields can at most
                    // raise a negative result to 0.
                    seld = Math.max(fseld, seld);
                } else if (optSelect(fm, sm)) {
                    fseld = fm.select(sel, sm, this, fetch,
                        FetchConfiguration.EAGER_FETCH_NONE);
                    if (fseld >= 0 && seld < 0)
                        seld = 0;
                }
            }
        } else {
            FieldMapping[] fms = mapping.getDeclaredFieldMappings();
            for (int i = 0; i < fms.length; i++) {
                // fetch group fields declared in this class are always
                // selected; others only when they can be optionally selected
                if (fms[i].isInDefaultFetchGroup() ||
                    fetch.hasFetchGroup(fms[i].getFetchGroup())) {
                    fseld = fms[i].select(sel, sm, this, fetch, eager);
                    seld = Math.max(fseld, seld);
                } else if (optSelect(fms[i], sm)) {
                    fseld = fms[i].select(sel, sm, this, fetch,
                        FetchConfiguration.EAGER_FETCH_NONE);
                    if (fseld >= 0 && seld < 0)
                        seld = 0;
                }
            }
        }

        // join to the superclass table
        if (!joined && pseld >= 0 && parent.getTable() != mapping.getTable()) {
            Joins joins = sel.newJoins();
            mapping.joinSuperclass(joins);
            sel.where(joins);
        }
        return Math.max(pseld, seld);
    }

    /**
     * Whether we can perform the two part select optimization for the given
     * field: the field must support two-part select, must not have explicit
     * default fetch group membership, and must not be loaded already.
     */
    private static boolean optSelect(FieldMapping fm, KodoStateManager sm) {
        // Transient instances have no loaded fields yet, so their loaded bits are not consulted.
        return fm.supportsTwoPartSelect() && !fm.isDefaultFetchGroupExplicit()
            && (sm == null || (sm.getJDOState() == JDOState.TRANSIENT
            || !sm.getLoaded().get(fm.getIndex())));
    }

    /**
     * Select fetch group and two-part select fields of subclass mappings
     * whose tables are already in the select.
     */
    private void selectSubclassMappings(Select sel, ClassMapping mapping,
        KodoStateManager sm, JDBCFetchConfiguration fetch) {
        loadSubclasses(mapping);
        ClassMapping[] subMappings = mapping.getPCSubclassMappings();
        for (int i = 0; i < subMappings.length; i++) {
            FieldMapping[] fields = subMappings[i].getDeclaredFieldMappings();
            for (int j = 0; j < fields.length; j++)
                if (fields[j].containsSelectTables(sel) 
                    && (fields[j].isInDefaultFetchGroup()
                    || fetch.hasFetchGroup(fields[j].getFetchGroup())
                    || (fields[j].supportsTwoPartSelect()
                    && !fields[j].isDefaultFetchGroupExplicit()))) {
                    fields[j].select(sel, null, this, fetch,
                        FetchConfiguration.EAGER_FETCH_NONE);
                }
        }
    }

    /**
     * Loads the subclasses for the given mapping into
     * its class indicator. This is done lazily.
     */
    public void loadSubclasses(ClassMapping mapping) {
        ClassIndicator cls = mapping.getClassIndicator();
        // Subclasses are loaded once; the flag is set only after success so a failed load is
        // retried.
        if (cls != null && !cls.subclassesLoaded()) {
            try {
                cls.loadSubclasses(this);
                cls.setSubclassesLoaded(true);
            } catch (ClassNotFoundException cnfe) {
                throw new FatalException(cnfe.toString(), cnfe);
            } catch (SQLException se) {
                throw SQLExceptions.getDataStore(se);
            }
        }
    }

    static Class jdbcStoreManagerClass;
    static Class idClass;


    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    private static class SelectImpl
        extends AbstractSelect {

        private final JDBCStoreManager manager;

        public SelectImpl(JDBCStoreManager manager) {
            super(manager.getConfiguration());
            this.manager = manager;
        }

        protected void selectInternal(ClassMapping mapping, int subclasses,
            JDBCFetchConfiguration fetch, int batch) {
            manager.selectMappings(this, mapping, subclasses, null, null,
                fetch, batch);
        }

        protected AbstractSelect newSelect() {
            return (AbstractSelect) manager.newSelect();
        }

    }

    /**
     * Only lets close requests through when we decide to really close the
     * connection; we do this by ref counting the total number of pending
     * requests to close the connection.
     */
    private class RefCountConnection
        extends DelegatingConnection {

        private boolean _retain = false;
        private int _refs = 0;

        public RefCountConnection(Connection conn) {
            super(conn);
        }

        public boolean getRetain() {
            return _retain;
        }

        /**
         * Set whether the connection should be kept open even when no
         * references to it remain.
         */
        public void setRetain(boolean retain) {
            // if the connection stops being retained and no current work
            // is being performed with the delegate, free the delegate
            if (_retain && !retain && _refs <= 0)
                free();

            _retain = retain;
        }

        public void ref() {
            _refs++;
        }

        /**
         * Each close drops one reference; the delegate is freed only when no references remain and
         * the connection is not retained, so callers of getJDBCConnection must close exactly once
         * per call.
         */
        public void close()
            throws SQLException {
            JDBCStoreManager.this._pm.lock();
            try {
                // see if we should really close connection
                _refs--;
                if (_refs <= 0 && !_retain)
                    free();
            } finally {
                JDBCStoreManager.this._pm.unlock();
            }
        }

        /**
         * Free data store connection.
         */
        public void free() {
            try {
                getDelegate().close();
            } catch (SQLException se) {
            }
            // Clearing the field makes the next connect open a fresh delegate, so a freed wrapper
            // is never handed out again.
            JDBCStoreManager.this._conn = null;
        }
    }

    /**
     * Connection handed out to users; closes itself when finalized if
     * the user did not close it.
     */
    private static class ClientConnection
        extends DelegatingConnection {

        private boolean _closed = false;

        public ClientConnection(Connection conn) {
            super(conn);
        }

        public void close()
            throws SQLException {
            if (_closed)
                return;
            _closed = true;
            super.close();
        }

        /**
         * An unclosed user connection is closed on finalization so its reference is still
         * released.
         */
        protected void finalize()
            throws SQLException {
            if (!_closed)
                close();
        }
    }

}
