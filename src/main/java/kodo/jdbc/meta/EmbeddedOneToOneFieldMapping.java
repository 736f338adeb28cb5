package kodo.jdbc.meta;

import java.sql.SQLException;

import javax.jdo.JDOHelper;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.jdbc.sql.SQLBuffer;
import kodo.jdbc.sql.Select;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.runtime.KodoPersistenceManager;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * <p>An embedded one-to-one field mapping.</p>
 */
public class EmbeddedOneToOneFieldMapping
    extends ReferenceFieldMapping {

    /**
     * Extension key for the null-indicator column name.
     */
    public static final String NULL_IND = "jdbc-null-ind";
    /**
     * Embedded field type.
     */
    public static final String TYPE = "embedded";

    private static final String SYNTHETIC = "synthetic";

    private EmbeddedClassMapping _embed = null;
    private Column _nullInd = null;
    private boolean _synthetic = false;

    public EmbeddedOneToOneFieldMapping(FieldMetaData meta) {
        super(meta);
    }

    /**
     * The null indicator column.
     */
    public Column getNullIndicatorColumn() {
        return _nullInd;
    }

    public void setNullIndicatorColumn(Column nullInd) {
        _nullInd = nullInd;
    }

    /**
     * Return true if the {@link #getNullIndicatorColumn null indicator}
     * column is synthetic, false if mapped to a real field.
     */
    public boolean isSynthetic() {
        return _synthetic;
    }

    public void setSynthetic(boolean synthetic) {
        _synthetic = synthetic;
    }

    /**
     * Return the embedded class mapping for the embedded class.
     */
    public EmbeddedClassMapping getEmbeddedMapping() {
        return _embed;
    }

    public void setEmbeddedMapping(EmbeddedClassMapping mapping) {
        _embed = mapping;
    }

    /**
     * Return the name of the field that always has a null value
     * iff the related object is null, or the special string "synthetic".
     * Null if unknown.
     */
    public String getNullIndicator() {
        return getStringExtension(NULL_IND);
    }

    /**
     * Set the name of the field that always has a null value
     * iff the related object is null, or the special string "synthetic".
     * Set to null to remove.
     */
    public void setNullIndicator(String nullInd) {
        // Any old value is removed first so a new one replaces it and null just clears it.
        removeExtension(NULL_IND);
        if (nullInd != null)
            addExtension(NULL_IND, nullInd);
    }

    public ClassMetaData getTypeMetaData() {
        return _embed;
    }

    public ClassMapping getTypeMapping() {
        return _embed;
    }

    public ClassMetaData getDeclaredTypeMetaData() {
        return _embed;
    }

    public ClassMapping getDeclaredTypeMapping() {
        return _embed;
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
        super.toMappingInfo(info);
        // Assumes _nullInd is set, as it is after a successful map() or fromMappingInfo.
        info.addAttribute("null-ind-column", _nullInd.getName());
        if (_synthetic)
            info.addAttribute(SYNTHETIC, "true");
        _embed.toMappingInfo(info);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        if (!isEmbeddedOneToOne())
            throw Mappings.invalidMapping("not-embedded", this,
                embeddedClass == null?(embeddedClass=classFor("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")):embeddedClass);

        super.fromMappingInfo(info, adapt, false);
        _embed = new EmbeddedClassMapping(getDelegate().getTypeMetaData(),
            this);
        _embed.setRepository(getMappingRepository());
        _embed.fromMappingInfo(info, adapt);

        // init indicator column
        Table table = getTable();
        String nullColName = info.getAttribute("null-ind-column");
        _nullInd = table.getColumn(nullColName);
        _synthetic = "true".equals(info.getAttribute(SYNTHETIC));
        String nullIndStr = getNullIndicator();
        if (adapt) {
            // if user asked for a synthetic indicator, add column as needed
            if (SYNTHETIC.equals(nullIndStr) && !_synthetic) {
                Mappings.log("syn-mismatch", this,
                embeddedClass == null?(embeddedClass=classFor("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")):embeddedClass);
                _nullInd = createNullIndicatorColumn(null);
                _synthetic = true;
            }
            // if user named an indicator field, get its column as needed
            else if (nullIndStr != null && !SYNTHETIC.equals(nullIndStr)
                && _synthetic) {
                Mappings.log("syn-mismatch", this,
                embeddedClass == null?(embeddedClass=classFor("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")):embeddedClass);
                _nullInd = getNullIndicatorColumn(nullIndStr);
                _synthetic = false;
            }
            // create column if it wasn't explicitly reverse mapped
            else if (_nullInd == null) {
                Mappings.log("no-null-col", this,
                embeddedClass == null?(embeddedClass=classFor("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")):embeddedClass);
                if (_synthetic)
                    _nullInd = createNullIndicatorColumn(nullColName);
            }
        } else if (nullIndStr != null && SYNTHETIC.equals(nullIndStr)
            != _synthetic)
            throw Mappings.invalidMapping("syn-mismatch", this,
            embeddedClass == null?(embeddedClass=classFor("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")):embeddedClass);

        // validate that we've got a null indicator column
        if (_nullInd == null)
            throw Mappings.invalidMapping("no-null-ind", this,
            embeddedClass == null?(embeddedClass=classFor("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")):embeddedClass);

        // check column type for consistency
        if (_synthetic && !_nullInd.isCompatible(-6, 0))
            throw Mappings.invalidMapping("bad-null-col", this,
            embeddedClass == null?(embeddedClass=classFor("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")):embeddedClass);
    }

    public boolean map() {
        // if we're not embedded, this is really a normal object field
        if (!isEmbeddedOneToOne())
            return false;

        // map embedded fields
        ClassMetaData relMeta = getDelegate().getTypeMetaData();
        _embed = new EmbeddedClassMapping(relMeta, this);
        _embed.setRepository(getMappingRepository());
        if (!_embed.map())
            return false;

        // create null indicator column if needed
        String nullIndStr = getNullIndicator();
        // With no null-ind extension a synthetic column is the default, so only an explicit field
        // name uses an existing embedded column.
        _synthetic = nullIndStr == null || SYNTHETIC.equals(nullIndStr);
        if (_synthetic)
            _nullInd = createNullIndicatorColumn(null);
        else
            _nullInd = getNullIndicatorColumn(nullIndStr);
        // A named indicator field that is missing, has no columns, or sits in another table gives
        // null here, which fails the whole mapping.
        return _nullInd != null;
    }

    /**
     * Create the column we'll use to indicate that the persistent object
     * being embedded in this field is null.
     */
    private Column createNullIndicatorColumn(String name) {
        if (name == null)
            name = getName() + "_null";

        DBDictionary dict = getDBDictionary();
        Column nullCol = getTable().addColumn
            (dict.getValidColumnName(name, getTable()));
        nullCol.setType(dict.getJDBCType(TYPE_BYTE, false));
        return nullCol;
    }

    /**
     * Return the column to use as the null indicator for the
     * embedded object.
     */
    private Column getNullIndicatorColumn(String fieldName) {
        // get the field from the embedded object
        FieldMapping field = _embed.getFieldMapping(fieldName);
        if (field == null) {
            Mappings.log("no-null-field", this,
            embeddedClass == null?(embeddedClass=classFor("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")):embeddedClass);
            return null;
        }

        // get the first column and validate
        Column[] cols = field.getColumns();
        // Only the first column of the named field is used, and it must be in this field's table
        // so it can be read in the same row.
        if (cols.length == 0 || cols[0].getTable() != getTable()) {
            Mappings.log("bad-null-field", this,
            embeddedClass == null?(embeddedClass=classFor("kodo.jdbc.meta.EmbeddedOneToOneFieldMapping")):embeddedClass);
            return null;
        }
        return cols[0];
    }

    /**
     * Return true if this field is an embedded one-to-one.
     */
    private boolean isEmbeddedOneToOne() {
        // embedding is turned off if the type of the field and the class
        // declaring the field are assignable to each other, to avoid cycles
        Class owner = getOwner().getDescribedType();
        // Embedding is refused when the field type and the owning class are assignable either way,
        // since embedding one in the other could recurse without end. Returning false here makes
        // map() give up and fromMappingInfo throw.
        return getTypeCode() == TYPE_FCO && isEmbedded()
            && !getType().isAssignableFrom(owner)
            && !owner.isAssignableFrom(getType());
    }

    public void refSchemaComponents() {
        super.refSchemaComponents();
        // Only a synthetic indicator column is referenced here; a named one belongs to an embedded
        // field, which the embedded mapping references itself.
        if (_nullInd != null && _synthetic)
            _nullInd.ref();
        _embed.refSchemaComponents();
    }

    //////////////////////////////////////
    // ReferenceFieldMapping overrides //
    //////////////////////////////////////

    public Column[] getColumns() {
        // An embedded field has no columns of its own; its values live in the embedded mapping's
        // columns and the null indicator.
        return Mappings.EMPTY_COLUMNS;
    }

    public void appendIsNull(SQLBuffer sql, Joins joins) {
        join(joins);
        sql.append(joins.getColumnAlias(_nullInd)).append(" IS ").
            appendValue(null);
    }

    public void appendIsNotNull(SQLBuffer sql, Joins joins) {
        join(joins);
        sql.append(joins.getColumnAlias(_nullInd)).append(" IS NOT ").
            appendValue(null);
    }

    public void join(Joins joins) {
        super.join(joins, false);
    }

    public Object getDataStoreValue(Object val) {
        ClassMapping typeMapping = getTypeMapping();
        return typeMapping.getDataStoreValue(val,
            typeMapping.getPrimaryKeyColumns());
    }

    ///////////////////////////////////////
    // ReferenceFieldMapping abstract impl //
    ///////////////////////////////////////

    public int select(Select sel, KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, int eager) {
        Joins joins = super.getSelectJoins(sel);
        // A named indicator column is already selected as part of the embedded fields, so only a
        // synthetic one is added here.
        if (_synthetic)
            sel.select(_nullInd, joins);
        // Eager loading of the embedded class is capped at EAGER_FETCH_SINGLE, and this field always reports 1 to
        // the caller.
        eager = Math.min(eager, JDBCFetchConfiguration.EAGER_FETCH_SINGLE);
        sel.select(_embed, Select.SUBS_EXACT, fetch,
            eager, joins);
        return 1;
    }

    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res) throws SQLException {
        // If the indicator column was not part of this select, the field is left untouched instead
        // of being stored as null.
        if (!res.contains(_nullInd))
            return;

        // A null indicator value means the whole embedded object is null, so its own columns are
        // not read at all. Any other value builds a fresh embedded state manager and loads its
        // fields from the same result.
        if (res.getObject(_nullInd, TYPE_JDBC_DEFAULT, null) == null)
            sm.storeObject(getIndex(), null);
        else {
            KodoPersistenceManager pm = sm.getPersistenceManager();
            KodoStateManager embed = pm.makeEmbedded(null, sm, getIndex());
            _embed.loadEmbeddedFields(embed, store, fetch, res);
            sm.storeObject(getIndex(), embed.getPersistenceCapable());
        }
    }

    /**
     * Nothing to load lazily: all embedded data comes in through the Result-based load.
     */
    public void load(KodoStateManager sm, JDBCStoreManager store,
        JDBCFetchConfiguration fetch)
        throws SQLException {
    }

    public Object loadProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        // Embedded fields cannot be loaded as a projection; reaching here is an internal error.
        throw new FatalInternalException();
    }

    public Object loadKeyProjection(JDBCStoreManager store,
        JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        throw new FatalInternalException();
    }

    public Boolean isCustomInsert(KodoStateManager sm) {
        // try to fetch the embedded object; if that fails then this field
        // is null and so doesn't really have custom insert
        KodoStateManager embed = sm.getPersistenceManager().
            getState(JDOHelper.getObjectId(sm.fetchObject(getIndex())));
        // A null object id gives no state manager, meaning the field is null, so there is nothing
        // custom to insert.
        if (embed == null)
            return Boolean.FALSE;

        Boolean custom = _embed.isCustomInsert(embed);
        // A synthetic indicator column needs its own write beyond the embedded fields, so a fully
        // custom embedded write is downgraded to null (neither custom nor plain) for the indicator
        // row to be written too. The same rule applies to the other isCustom methods.
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic)
            return null;
        return custom;
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // insert the embedded object and get the null indicator row
        KodoStateManager embed = sm.getPersistenceManager().
            getState(JDOHelper.getObjectId(sm.fetchObject(getIndex())));
        if (embed != null)
            _embed.insert(embed, rm);
        Row row = null;
        if (_synthetic) {
            // Rows fetched with action 1 here and 0 in update and nullEmbedded. The indicator is
            // set to 1 when an object exists and to SQL null when it does not.
            row = rm.getRow(getTable(), Row.ACTION_INSERT, sm, true);
            if (embed == null)
                row.setNull(_nullInd);
            else
                row.setInt(_nullInd, 1);
        }

        // The reference foreign key must be written even when there is no synthetic indicator, so
        // a row is fetched here if the block above did not get one.
        if (getRefForeignKey() != null) {
            if (row == null)
                row = rm.getRow(getTable(), Row.ACTION_INSERT, sm, true);
            super.setRefForeignKey(sm, row);
        }
    }

    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        // insert the embedded object
        KodoStateManager embed = sm.getPersistenceManager().
            getState(JDOHelper.getObjectId(sm.fetchObject(getIndex())));
        _embed.insert(embed, store);
    }

    public Boolean isCustomUpdate(KodoStateManager sm) {
        KodoStateManager embed = sm.getPersistenceManager().
            getState(JDOHelper.getObjectId(sm.fetchObject(getIndex())));
        // A null embedded object is handled as a null-out, so its custom status comes from the
        // null path.
        if (embed == null)
            return isCustomNullEmbedded(sm);

        Boolean custom = _embed.isCustomUpdate(embed);
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic)
            return null;
        return custom;
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // update embedded columns
        KodoStateManager embed = sm.getPersistenceManager().
            getState(JDOHelper.getObjectId(sm.fetchObject(getIndex())));
        // A null object clears the embedded columns; otherwise they are updated from the embedded
        // state.
        if (embed == null)
            _embed.nullEmbedded(sm, rm);
        else
            _embed.update(embed, rm);

        // update the null indicator column
        Row row = null;
        if (_synthetic) {
            row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            if (embed == null)
                row.setNull(_nullInd);
            else
                row.setInt(_nullInd, 1);
        }

        if (getRefForeignKey() != null) {
            if (row == null)
                row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            super.whereRefForeignKey(sm, row);
        }
    }

    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        // update the embedded object, or null it out if missing
        KodoStateManager embed = sm.getPersistenceManager().
            getState(JDOHelper.getObjectId(sm.fetchObject(getIndex())));
        if (embed != null)
            _embed.update(embed, store);
        else
            _embed.nullEmbedded(sm, store);
    }

    public Boolean isCustomDelete(KodoStateManager sm) {
        return isCustomDeleteEmbedded(sm);
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        deleteEmbedded(sm, rm);
    }

    public void delete(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        deleteEmbedded(sm, store);
    }

    public Boolean isCustomNullEmbedded(KodoStateManager sm) {
        Boolean custom = _embed.isCustomNullEmbedded(sm);
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic)
            return null;
        return custom;
    }

    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // null the embedded columns first
        _embed.nullEmbedded(sm, rm);

        // null the indicator column
        Row row = null;
        if (_synthetic) {
            row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            row.setNull(_nullInd);
        }

        if (getRefForeignKey() != null) {
            if (row == null)
                row = rm.getRow(getTable(), Row.ACTION_UPDATE, sm, true);
            super.whereRefForeignKey(sm, row);
        }
    }

    public void nullEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        _embed.nullEmbedded(sm, store);
    }

    public Boolean isCustomDeleteEmbedded(KodoStateManager sm) {
        Boolean custom = _embed.isCustomDeleteEmbedded(sm);
        if (custom == Boolean.TRUE && _nullInd != null && _synthetic)
            return null;
        return custom;
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // delete embedded object columns first
        _embed.deleteEmbedded(sm, rm);
        // Embedded columns are handled first, then the superclass delete for this field.
        super.delete(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        _embed.deleteEmbedded(sm, store);
    }

	/**
	 * Looks up a class by name, turning a missing class into NoClassDefFoundError. Used to fill
	 * embeddedClass on first use.
	 */
	static Class classFor(String className) {
		try {
			return Class.forName(className);
		}
		catch (ClassNotFoundException cnfe){
			throw new NoClassDefFoundError(cnfe.getMessage());
		}		
	}
	static Class embeddedClass;
}
