/*
 * Maps an embedded class whose fields are stored as extra columns in the table of the field that
 * embeds it. Identity and primary key questions go to the owning field's class mapping. Getters
 * for the version and class indicators return null, and their setters throw. Each persistent
 * superclass gets its own embedded mapping that shares the same owner field. Insert, update, null
 * and delete actions are handed to each field mapping in turn, and isCustom combines the fields'
 * answers. The row-manager insert and update wrap rows in OwnerRowManager and OwnerRow, which swap
 * the embedded state manager for its outermost owner.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;

import kodo.jdbc.runtime.JDBCFetchConfiguration;
import kodo.jdbc.runtime.JDBCStoreManager;
import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
import kodo.jdbc.schema.Table;
import kodo.jdbc.sql.DelegatingRow;
import kodo.jdbc.sql.DelegatingRowManager;
import kodo.jdbc.sql.Joins;
import kodo.jdbc.sql.Result;
import kodo.jdbc.sql.Row;
import kodo.jdbc.sql.RowManager;
import kodo.meta.ClassMetaData;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;
import kodo.runtime.KodoStateManager;
import kodo.util.FatalInternalException;

/**
 * <p>Mapping of an embedded class, whose fields are stored in the table
 * of the owning field.</p>
 */
class EmbeddedClassMapping
    extends ClassMapping {

    /**
     * Action codes for isCustom, selecting which per-field custom check it calls; any other value
     * falls into the delete check.
     */
    private static final int INSERT = 0;
    private static final int UPDATE = 1;
    private static final int NULL = 2;
    private static final int DELETE = 3;

    /**
     * Embedding field mapping, the source of this mapping's table and identity data.
     */
    private final FieldMapping _owner;

    /**
     * Constructor.
     *
     * @param meta the metadata
     * @param owner the field mapping for the embedded owner
     */
    public EmbeddedClassMapping(ClassMetaData meta, FieldMapping owner) {
        super(meta);
        _owner = owner;
        // Builds the superclass chain eagerly: each level wraps the same owner field, so every
        // level resolves to the owner's table.
        if (meta.getPCSuperclass() != null) {
            setPCSuperclassMapping(new EmbeddedClassMapping
                (meta.getPCSuperclassMetaData(), owner));
        }
    }

    public String getMappingType() {
        return "embedded";
    }

    /**
     * The superclass mappings built in the constructor get the repository only through this call.
     */
    public void setRepository(JDOMetaDataRepository repos) {
        super.setRepository(repos);
        if (getPCSuperclassMapping() != null)
            getPCSuperclassMapping().setRepository(repos);
    }

    public Table getTable() {
        return _owner.getTable();
    }

    /**
     * An embedded row has no key of its own, so the key columns are those of the class that owns
     * the embedding field.
     */
    public Column[] getPrimaryKeyColumns() {
        return _owner.getOwnerMapping().getPrimaryKeyColumns();
    }

    public boolean isPrimaryKeyObjectId(boolean hasAll) {
        return _owner.getOwnerMapping().isPrimaryKeyObjectId(hasAll);
    }

    public int getIdentityType() {
        return _owner.getOwnerMapping().getIdentityType();
    }

    public Class getObjectIdClass() {
        return _owner.getOwnerMapping().getObjectIdClass();
    }

    public FieldMetaData[] getPrimaryKeyFields() {
        return _owner.getOwnerMapping().getPrimaryKeyFields();
    }

    public FieldMapping[] getPrimaryKeyFieldMappings() {
        return _owner.getOwnerMapping().getPrimaryKeyFieldMappings();
    }

    /**
     * Embedded mappings never carry a version or class indicator; the setters below throw, so
     * callers must not assign one.
     */
    public VersionIndicator getVersionIndicator() {
        return null;
    }

    public void setVersionIndicator(VersionIndicator version) {
        throw new FatalInternalException();
    }

    public ClassIndicator getClassIndicator() {
        return null;
    }

    public void setClassIndicator(ClassIndicator cls) {
        throw new FatalInternalException();
    }

    /**
     * The owner's mapping is asked first; the inherited lookup runs only when the owner returns
     * null.
     */
    public JoinableMapping getJoinableMapping(Column col) {
        JoinableMapping join = _owner.getOwnerMapping().getJoinableMapping
            (col);
        return (join == null) ? super.getJoinableMapping(col) : join;
    }

    public FieldMapping getEmbeddingMapping() {
        return _owner;
    }

    /**
     * Writes one FieldMappingInfo per field, named and typed from its mapping, and adds no
     * class-level data to info.
     */
    public void toMappingInfo(MappingInfo info) {
        FieldMapping[] mappings = getFieldMappings();
        for (int i = 0; i < mappings.length; i++) {
            FieldMappingInfo field =
                new FieldMappingInfo(mappings[i].getName());
            field.setMappingType(mappings[i].getMappingType());
            mappings[i].toMappingInfo(field);
            info.addField(field);
        }
    }

    /**
     * Neither info nor adapt is read; the stored layout follows from the owner field.
     */
    public void fromMappingInfo(MappingInfo info, boolean adapt) {
        // just need to cause resolution of the correct fields
        resolve();
    }

    /**
     * Always reports success, so a caller that tries candidate mappings in order stops at this
     * one.
     */
    public boolean map() {
        // just need to cause resolution of the correct fields
        resolve();
        return true;
    }

    public void refSchemaComponents() {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            fields[i].refSchemaComponents();
    }

    public void joinSuperclass(Joins joins) {
        // embedded fields share the owner's table; nothing to join
    }

    public void loadEmbeddedFields(KodoStateManager sm,
        JDBCStoreManager store, JDBCFetchConfiguration fetch, Result res)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            fields[i].load(sm, store, fetch, res);
    }

    public Boolean isCustomInsert(KodoStateManager sm) {
        return isCustom(INSERT, sm);
    }

    public void insert(KodoStateManager sm, RowManager rm)
        throws SQLException {
        // Rows that fields request from the wrapped manager are keyed by the outermost owner, not
        // by the embedded instance.
        rm = new OwnerRowManager(rm);

        FieldMapping[] fields = getFieldMappings();
        // Fields answering TRUE are left to the store-based insert; FALSE or null run here. A null
        // answer therefore runs in both passes.
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomInsert(sm) != Boolean.TRUE)
                fields[i].insert(sm, rm);
    }

    public void insert(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomInsert(sm) != Boolean.FALSE)
                fields[i].insert(sm, store);
    }

    public Boolean isCustomUpdate(KodoStateManager sm) {
        return isCustom(UPDATE, sm);
    }

    public void update(KodoStateManager sm, RowManager rm)
        throws SQLException {
        rm = new OwnerRowManager(rm);

        FieldMapping[] fields = getFieldMappings();
        // The i-th field mapping is checked against bit i of the state manager's dirty and flushed
        // sets, so only fields changed and not yet written are updated.
        for (int i = 0; i < fields.length; i++)
            if (sm.getDirty().get(i) && !sm.getFlushed().get(i)
                && fields[i].isCustomUpdate(sm) != Boolean.TRUE)
                fields[i].update(sm, rm);
    }

    public void update(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (sm.getDirty().get(i) && !sm.getFlushed().get(i)
                && fields[i].isCustomUpdate(sm) != Boolean.FALSE)
                fields[i].update(sm, store);
    }

    /**
     * An embedded object has no row of its own to delete; removal goes through deleteEmbedded
     * instead.
     */
    public void delete(KodoStateManager sm, RowManager rm) {
        throw new FatalInternalException();
    }

    public Boolean isCustomNullEmbedded(KodoStateManager sm) {
        return isCustom(NULL, sm);
    }

    /**
     * Same split as insert: fields answering TRUE wait for the store-based variant.
     */
    public void nullEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomNullEmbedded(sm) != Boolean.TRUE)
                fields[i].nullEmbedded(sm, rm);
    }

    public void nullEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomNullEmbedded(sm) != Boolean.FALSE)
                fields[i].nullEmbedded(sm, store);
    }

    public Boolean isCustomDeleteEmbedded(KodoStateManager sm) {
        return isCustom(DELETE, sm);
    }

    public void deleteEmbedded(KodoStateManager sm, RowManager rm)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomDeleteEmbedded(sm) != Boolean.TRUE)
                fields[i].deleteEmbedded(sm, rm);
    }

    public void deleteEmbedded(KodoStateManager sm, JDBCStoreManager store)
        throws SQLException {
        FieldMapping[] fields = getFieldMappings();
        for (int i = 0; i < fields.length; i++)
            if (fields[i].isCustomDeleteEmbedded(sm) != Boolean.FALSE)
                fields[i].deleteEmbedded(sm, store);
    }

    /**
     * Return TRUE if all fields handle the given action in a custom way,
     * FALSE if none do, and null if they are mixed.
     */
    private Boolean isCustom(int action, KodoStateManager sm) {
        FieldMapping[] fields = getFieldMappings();
        Boolean custom;
        boolean hasCustom = false;
        boolean hasStd = false;
        // A null answer sets both flags below, so any null field makes the result null. Example:
        // answers TRUE and FALSE set hasCustom and hasStd, giving null; all TRUE gives TRUE; no
        // fields at all gives FALSE.
        for (int i = 0; i < fields.length; i++) {
            switch (action) {
                case INSERT:
                    custom = fields[i].isCustomInsert(sm);
                    break;
                case UPDATE:
                    custom = fields[i].isCustomUpdate(sm);
                    break;
                case NULL:
                    custom = fields[i].isCustomNullEmbedded(sm);
                    break;
                default:
                    custom = fields[i].isCustomDeleteEmbedded(sm);
            }
            if (custom != Boolean.FALSE)
                hasCustom = true;
            if (custom != Boolean.TRUE)
                hasStd = true;
        }

        // not all custom and not all standard?
        if (hasStd && hasCustom)
            return null;
        return (hasCustom) ? Boolean.TRUE : Boolean.FALSE;
    }

    /**
     * The superclass chain is resolved before this level.
     */
    public void resolve() {
        ClassMapping superMapping = getPCSuperclassMapping();
        if (superMapping != null)
            superMapping.resolve();
        super.resolve();
    }

    private static class OwnerRowManager
        extends DelegatingRowManager {

        public OwnerRowManager(RowManager delegate) {
            super(delegate);
        }

        /**
         * Walks to the outermost state manager. For A embedding B embedding C, C's state manager
         * becomes A's, so the row fetched is A's row. The result is wrapped so key setters
         * translate too.
         */
        public Row getRow(Table table, int action, KodoStateManager sm,
            boolean create) {
            // translate state manager from embedded to owner
            while (sm != null && sm.getOwner() != null)
                sm = sm.getOwner();
            return new OwnerRow(super.getRow(table, action, sm, create));
        }

        public Row getSecondaryRow(Table table, int action) {
            return new OwnerRow(super.getSecondaryRow(table, action));
        }

        /**
         * The delegate only knows the rows it created, so the OwnerRow wrapper is removed first.
         * The cast requires a row returned by this manager.
         */
        public void flushSecondaryRow(Row row)
            throws SQLException {
            super.flushSecondaryRow(((OwnerRow) row).getDelegate());
        }

        public Row getAllRows(Table table, int action) {
            return new OwnerRow(super.getAllRows(table, action));
        }

        public void flushAllRows(Row row)
            throws SQLException {
            super.flushAllRows(((OwnerRow) row).getDelegate());
        }
    }

    /**
     * Wraps a row so primary and foreign key values and conditions are taken from the outermost
     * owner, the only object with an identity in the table.
     */
    private static class OwnerRow
        extends DelegatingRow {

        public OwnerRow(Row delegate) {
            super(delegate);
        }

        public void setPrimaryKey(KodoStateManager sm)
            throws SQLException {
            super.setPrimaryKey(getOwner(sm));
        }

        public void wherePrimaryKey(KodoStateManager sm)
            throws SQLException {
            super.wherePrimaryKey(getOwner(sm));
        }

        public void setForeignKey(ForeignKey fk, KodoStateManager sm)
            throws SQLException {
            super.setForeignKey(fk, getOwner(sm));
        }

        public void whereForeignKey(ForeignKey fk, KodoStateManager sm)
            throws SQLException {
            super.whereForeignKey(fk, getOwner(sm));
        }

        /**
         * Same walk as OwnerRowManager.getRow; a null state manager comes back as null.
         */
        private KodoStateManager getOwner(KodoStateManager sm) {
            while (sm != null && sm.getOwner() != null)
                sm = sm.getOwner();
            return sm;
        }
    }
}
