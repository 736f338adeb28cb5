package kodo.jdbc.meta;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.PrimaryKey;
import kodo.jdbc.schema.Schema;
import kodo.jdbc.schema.SchemaGroup;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DBDictionary;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.runtime.KodoStateManager;

/**
 * Class mapping for a base class, stored in its own table.
 */
public class BaseClassMapping
    extends ClassMapping {

    public static final String TYPE = "base";

    private Table _table = null;
    private Column[] _pkCols = null;
    private VersionIndicator _versionInd = null;
    private ClassIndicator _classInd = null;

    public BaseClassMapping(ClassMetaData meta) {
        super(meta);
    }

    /**
     * Method to set the {@link kodo.jdbc.schema.Table table}
     * that this mapping is attached to.
     *
     * @param table the {@link kodo.jdbc.schema.Table table}
     * related to this mapping
     */
    public void setTable(Table table) {
        _table = table;
    }

    /**
     * Method to set the {@link kodo.jdbc.schema.Column Columns}
     * that make up the primary key for this mapping.
     *
     * @param pkCols the {@link kodo.jdbc.schema.Column
     * Columns} that serve as primary key
     */
    public void setPrimaryKeyColumns(Column[] pkCols) {
        _pkCols = pkCols;
    }

    /**
     * Method to return the version indicator for this mapping if the
     * indicator has been defined.
     *
     * @return the current version indicator or null if no version indicator
     * has been defined
     */
    public VersionIndicator getVersionIndicator() {
        return _versionInd;
    }

    /**
     * Method to set the version indicator for the mapping to data.
     *
     * @param version the {@link kodo.jdbc.meta.VersionIndicator versionIndicator}
     * used to version the data.
     */
    public void setVersionIndicator(VersionIndicator version) {
        if (version != null)
            version.setOwnerMapping(this);
        _versionInd = version;
    }

    /**
     * Method to return the class indicator for this mapping if the
     * indicator has been defined.
     *
     * @return the current class indicator or null if no class indicator
     * has been defined
     */
    public ClassIndicator getClassIndicator() {
        return _classInd;
    }

    /**
     * Method to set the class indicator for the mapping to data.
     *
     * @param cls the {@link kodo.jdbc.meta.ClassIndicator ClassIndicator}
     * used to assign a cls to the data.
     */
    public void setClassIndicator(ClassIndicator cls) {
        if (cls != null)
            cls.setOwnerMapping(this);
        _classInd = cls;
    }

    @Override
    public Table getTable() {
        return _table;
    }

    @Override
    public Column[] getPrimaryKeyColumns() {
        // For application identity the key columns are built lazily from the primary key fields in
        // field order and then cached until invalidateResolve clears them.
        if (_pkCols == null && getIdentityType() == ClassMetaData.ID_APPLICATION) {
            // app id
            FieldMapping[] pks = getPrimaryKeyFieldMappings();
            Collection cols = new ArrayList(pks.length);
            Column[] fieldCols;
            for (int i = 0; i < pks.length; i++) {
                fieldCols = pks[i].getColumns();
                for (int j = 0; j < fieldCols.length; j++)
                    cols.add(fieldCols[j]);
            }
            _pkCols = (Column[]) cols.toArray(new Column[cols.size()]);
        }
        return _pkCols;
    }

    public boolean isPrimaryKeyObjectId(boolean hasAll) {
        // Rows of this mapping are always identified by this class's own primary key.
        return true;
    }

    @Override
    public String getMappingType() {
        return TYPE;
    }

    @Override
    public void toMappingInfo(MappingInfo info) {
        info.addAttribute("table", _table.getFullName());
        if (getIdentityType() == ClassMetaData.ID_DATASTORE)
            info.addAttribute("pk-column", getPrimaryKeyColumns()[0].getName());
    }

    @Override
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // get primary table
        if (getPCSuperclass() != null)
            throw Mappings.invalidMapping("not-base", this, BaseClassMapping.class);
        SchemaGroup schema = getMappingRepository().getSchemaGroup();
        Table table = schema.findTable(info.getAttribute("table"));
        if (table == null)
            throw Mappings.invalidMapping("bad-prim-table", this, BaseClassMapping.class);

        // get primary key if any
        Column pkCol = null;
        // A table without a declared primary key gets a logical one, so key columns can be tracked
        // without changing the real schema.
        if (table.getPrimaryKey() == null)
            table.addPrimaryKey().setLogical(true);
        if (getIdentityType() == ClassMetaData.ID_DATASTORE) {
            pkCol = table.getColumn(info.getAttribute("pk-column"));
            if (pkCol == null)
                throw Mappings.invalidMapping("no-pk", this, BaseClassMapping.class);
            // The datastore id column must be able to hold a BIGINT value.
            if (!pkCol.isCompatible(Types.BIGINT, 0))
                throw Mappings.invalidMapping("bad-pk", this, BaseClassMapping.class);
            // Columns are added only to a logical key; a real primary key from the schema is left
            // as it is.
            if (table.getPrimaryKey().isLogical())
                table.getPrimaryKey().addColumn(pkCol);
            if (isAutoIncrement())
                pkCol.setAutoIncrement(true);
            _pkCols = new Column[]{pkCol};
        }
        _table = table;
    }

    @Override
    public boolean map() {
        if (getPCSuperclass() != null)
            return false;
        Table table = Mappings.createTable(this, null);

        // datastore identity: add one column for the id
        if (getIdentityType() == ClassMetaData.ID_DATASTORE) {
            DBDictionary dict = getDBDictionary();
            Column pkCol = table.addColumn(dict.getValidColumnName("jdoId", table));
            // a long column
            pkCol.setType(dict.getJDBCType(JDBCTypes.TYPE_LONG, false));
            pkCol.setNotNull(true);
            table.getPrimaryKey().addColumn(pkCol);
            if (isAutoIncrement())
                pkCol.setAutoIncrement(true);
            _pkCols = new Column[]{pkCol};
        }
        _table = table;
        return true;
    }

    @Override
    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        Schema[] schemas = schema.getSchemas();
        Table[] tabs;
        for (int i = 0; i < schemas.length; i++) {
            tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                // A table becomes a base class only when it has a primary key that nothing
                // references, is not a collection or join table, and the customizer does not claim
                // it as a subclass table.
                if (tabs[j].getPrimaryKey() != null
                    && tabs[j].getPrimaryKey().getRefCount() == 0
                    && !CollectionFieldMapping.isCollectionTable(tabs[j], tool)
                    && !ManyToManyFieldMapping.isJoinTable(tabs[j], tool)
                    && (tool.getCustomizer() == null
                    || !tool.getCustomizer().isSubclassTable(tabs[j])))
                    reverseMap(tabs[j], tool);
            }
        }
    }

    private void reverseMap(Table table, ReverseMappingTool tool) {
        String name = tool.getClassName(table);
        Class cls = tool.generateClass(name, null);
        int idType = ClassMetaData.ID_APPLICATION;

        // if the pk is a single identity value, make this type datastore
        // identity
        PrimaryKey pk = table.getPrimaryKey();
        // A single BIGINT-compatible key column can serve as a datastore id, but only when the
        // tool is set to use datastore identity.
        if (tool.getUseDatastoreIdentity() && pk.getColumns().length == 1
            && pk.getColumns()[0].isCompatible(Types.BIGINT, 0))
            idType = ClassMetaData.ID_DATASTORE;

        ClassMetaData meta = tool.newClassMetaData(cls, null, idType);
        BaseClassMapping mapping = new BaseClassMapping(meta);
        mapping.setTable(table);
        mapping.setPrimaryKeyColumns(pk.getColumns());
        tool.addClassMapping(mapping);
    }

    public void refSchemaComponents() {
        // Only datastore identity marks the key columns as referenced, because with application
        // identity the field mappings own those columns.
        _table.getPrimaryKey().ref();
        if (getIdentityType() == ClassMetaData.ID_DATASTORE)
            _table.getPrimaryKey().refColumns();
    }

    public void joinSuperclass(Joins joins) {
        // no impl
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // The datastore id is written to the insert row only for datastore identity; with
        // application identity the primary key fields supply it.
        Row row = rm.getRow(_table, Row.ACTION_INSERT, sm, true);
        if (getIdentityType() == ClassMetaData.ID_DATASTORE)
            row.setPrimaryKey(sm);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = rm.getRow(_table, Row.ACTION_UPDATE, sm, false);
        // A null row means nothing in this table changed, so no update is issued.
        if (row != null)
            row.wherePrimaryKey(sm);
    }

    public void delete(KodoStateManager sm, RowManager rm)
        throws SQLException {
        Row row = rm.getRow(_table, Row.ACTION_DELETE, sm, true);
        row.wherePrimaryKey(sm);
    }

    public void invalidateResolve() {
        super.invalidateResolve();
        // Application identity key columns come from field mappings that may be re-resolved, so
        // the cache is cleared; datastore key columns are kept.
        if (getIdentityType() == ClassMetaData.ID_APPLICATION)
            _pkCols = null;
    }

    public void resolve() {
        super.resolve();
        // Called so the key column cache is rebuilt right after resolving.
        getPrimaryKeyColumns();
    }
}
