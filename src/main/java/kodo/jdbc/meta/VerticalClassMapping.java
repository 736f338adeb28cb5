/*
 * Maps a persistent subclass whose fields live in a separate table, joined to its superclass's
 * table by a foreign key. That key's local columns also act as the subclass table's primary key.
 * The key is central state: fromMappingInfo() looks it up, map() creates it together with a new
 * table, or reverse mapping supplies it. It then defines the table, the primary key columns, the
 * superclass join and the row conditions used by insert, update and delete. Version and class
 * indicators are delegated to the superclass mapping. resolve() must run before
 * getJoinableMapping(), because it builds the map from foreign-key columns to joinable mappings
 * that wrap the superclass's.
 */
package kodo.jdbc.meta;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kodo.jdbc.schema.Column;
import kodo.jdbc.schema.ForeignKey;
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
 * Mapping information for a subclass whose fields are mapped to a
 * separate table.
 */
public class VerticalClassMapping
    extends ClassMapping {

    public static final String TYPE = "vertical";

    /**
     * Stays null until fromMappingInfo(), map() or setRefForeignKey() runs. getTable(),
     * getPrimaryKeyColumns() and the row methods dereference it.
     */
    private ForeignKey _fk = null;
    private Column[] _pks = null;
    /**
     * A value of -1 means not yet computed. It is filled lazily from Mappings.isForeignKeyObjectId
     * inside the synchronized isPrimaryKeyObjectId().
     */
    private int _fkOid = -1;
    /**
     * Built by resolve(). Its keys are subclass-table columns and its values are
     * DelegatingJoinableMapping wrappers.
     */
    private Map _fkJoins = null;

    public VerticalClassMapping(ClassMetaData meta) {
        super(meta);
    }

    /**
     * The foreign key to the table that holds the primary key.
     */
    public ForeignKey getRefForeignKey() {
	return _fk;
    }

    public void setRefForeignKey(ForeignKey fk) {
        _fk = fk;
    }

    /**
     * Versioning is defined on a single superclass only; all subclasses use
     * its indicator.
     */
    public VersionIndicator getVersionIndicator() {
        // Both the getter and the setter act on the superclass mapping, so a value set here is
        // shared with it.
        return getPCSuperclassMapping().getVersionIndicator();
    }

    public void setVersionIndicator(VersionIndicator version) {
        getPCSuperclassMapping().setVersionIndicator(version);
    }

    /**
     * The class indicator is defined on a single superclass only; all
     * subclasses use its indicator.
     */
    public ClassIndicator getClassIndicator() {
        return getPCSuperclassMapping().getClassIndicator();
    }

    public void setClassIndicator(ClassIndicator cls) {
        getPCSuperclassMapping().setClassIndicator(cls);
    }

    public JoinableMapping getJoinableMapping(Column col) {
        assertResolved();
        // assertResolved() comes first because _fkJoins is null before resolve(). Columns that are
        // not in the map fall back to the superclass lookup.
        JoinableMapping join = (JoinableMapping) _fkJoins.get(col);
        return (join == null) ? super.getJoinableMapping(col) : join;
    }

    public Table getTable() {
	return _fk.getTable();
    }

    public Column[] getPrimaryKeyColumns() {
        return _fk.getColumns();
    }

    public synchronized boolean isPrimaryKeyObjectId(boolean hasAll) {
        // Example: a result of 0 gives true whatever hasAll is, a result of 1 gives true only when
        // hasAll is false, and any other value gives false.
        if (_fkOid == -1)
            _fkOid = Mappings.isForeignKeyObjectId
                (getPCSuperclassMapping(), _fk);
        return _fkOid == 0 || (_fkOid == 1 && !hasAll);
    }

    public String getMappingType() {
        return TYPE;
    }

    public void toMappingInfo(MappingInfo info) {
	// Writes the table name and the foreign key under "ref-column", which are the attributes
	// fromMappingInfo() reads back.
	info.addAttribute("table", getTable().getFullName());
	Mappings.setForeignKey(info, "ref-column", _fk);
    }

    public void fromMappingInfo(MappingInfo info, boolean adapt) {
	// must be a subclass
        if (getPCSuperclass() == null)
            throw Mappings.invalidMapping("not-subclass", this,
			verticalClassMappingClass == null ? (verticalClassMappingClass = loadClass("kodo.jdbc.meta.VerticalClassMapping")) 
			: verticalClassMappingClass);
    
	// get table
        SchemaGroup schema = getMappingRepository().getSchemaGroup();
	Table table = schema.findTable(info.getAttribute("table"));
	if (table == null)
	    throw Mappings.invalidMapping("no-vert-table", this, verticalClassMappingClass == null ? (verticalClassMappingClass = loadClass("kodo.jdbc.meta.VerticalClassMapping")) 
			: verticalClassMappingClass);

	// get join to superclass table
	ForeignKey fk = Mappings.getForeignKey(info, "ref-column", table,
	    getPCSuperclassMapping().getTable());
	// The key must join the named table to the superclass mapping's table.
	if (fk == null)
	    throw Mappings.invalidMapping("no-vert-fk", this, verticalClassMappingClass == null ? (verticalClassMappingClass = loadClass("kodo.jdbc.meta.VerticalClassMapping")) 
			: verticalClassMappingClass);

        // set delete action if necessary
        if (adapt && getRefDeleteAction() != 0) {
            fk.setDeleteAction(getRefDeleteAction());
            fk.setDeferred(isRefDeleteActionDeferred());
        }

        // set primary key on table if it doesn't yet exist
        if (table.getPrimaryKey() == null) {
            // When the table lacks a primary key, a logical one is added over the foreign key's
            // columns.
            PrimaryKey pk = table.addPrimaryKey();
            pk.setLogical(true);
            pk.setColumns(fk.getColumns());
        }

	// The key is stored only after every check above has passed.
	setRefForeignKey(fk);
    }

    public boolean map() {
	// can't map if not subclass
	if (getPCSuperclass() == null)
	    return false;

	Table superTable = getPCSuperclassMapping().getTable();
	// The new table is created in the same schema as the superclass table.
	Table table = Mappings.createTable(this, superTable.getSchema());

	// add the columns pointed to by the foreign key to the subclass
	// table
	Column[] superPKCols = getPCSuperclassMapping().
	    getPrimaryKeyColumns();
	// Each superclass primary key column is imported. The primary key is then set over all columns
	// the table has at this point, which include the imported ones.
	for (int i = 0; i < superPKCols.length; i++)
	    table.importColumn(superPKCols[i]);
	table.addPrimaryKey().setColumns(table.getColumns());
	Column[] cols = table.getPrimaryKey().getColumns();

	// add foreign key to superclass table
	DBDictionary dict = getDBDictionary();
	// The name is the superclass table name plus "_ref", passed to the dictionary to obtain a
	// valid foreign key name.
	ForeignKey fk = table.addForeignKey
	    (dict.getValidForeignKeyName (superTable.getName () + "_ref",
					  table, superTable));
	// Local columns and superclass key columns are paired by position.
	fk.setJoins(cols, superPKCols);

	int deleteAction = getRefDeleteAction();
	if (deleteAction != 0)
	    fk.setDeleteAction(deleteAction);
	_fk = fk;

	return true;
    }

    public void reverseMap(SchemaGroup schema, ReverseMappingTool tool) {
        // Vertical subclasses are found only through a customizer; without one, nothing is mapped.
        if (tool.getCustomizer() == null)
            return;

        Schema[] schemas = schema.getSchemas();
        for (int i = 0; i < schemas.length; i++) {
            Table[] tabs = schemas[i].getTables();
            for (int j = 0; j < tabs.length; j++) {
                PrimaryKey pk = tabs[j].getPrimaryKey();
                // Tables without a primary key, or whose primary key is already referenced, are
                // skipped.
                if (pk == null || pk.getRefCount() > 0)
                    continue;

                // let the customizer decide whether this is a subclass table
                if (!tool.getCustomizer().isSubclassTable(tabs[j]))
                    continue;

                ForeignKey[] fks = tabs[j].getForeignKeys();
                for (int k = 0; k < fks.length; k++)
                    if (pk.columnsMatch(fks[k].getColumns())) {
                        ClassMapping mapping = tool.getClassMapping
                            (fks[k].getPrimaryKeyTable());
                        if (mapping != null && mapping.getClassIndicator()
                            != null) {
                            reverseMap(tabs[j], fks[k], mapping, tool);
                            break;
                        }
                    }
            }
        }
    }

    /**
     * Reverse map the given table and join as a vertical subclass of
     * the given mapping.
     */
    private void reverseMap(Table table, ForeignKey fk, ClassMapping parent,
        ReverseMappingTool tool) {
        // create class meta data
        String name = tool.getClassName(table);
	// The generated class extends the parent's type, and the identity type is inherited from the
	// parent.
	Class cls = tool.generateClass(name, parent.getDescribedType());
        ClassMetaData meta = tool.newClassMetaData(cls,
            parent.getDescribedType(), parent.getIdentityType());

        // create mapping
	VerticalClassMapping mapping = new VerticalClassMapping(meta);
	mapping.setRefForeignKey(fk);
        mapping.setPCSuperclassMapping(parent);

        // add to repository
        tool.addClassMapping(mapping);
    }

    public void refSchemaComponents() {
	// Marks the foreign key, the table's primary key and its columns as referenced.
	_fk.ref();

	PrimaryKey pk = _fk.getTable().getPrimaryKey();
	pk.ref();
	pk.refColumns();
    }

    public void joinSuperclass(Joins joins) {
	joins.join(_fk, false, false);
    }

    public void insert(KodoStateManager sm, RowManager rowManager)
	throws SQLException {
	// The insert row carries both the primary key values and the foreign key values from the state
	// manager.
	Row row = rowManager.getRow(getTable(), Row.ACTION_INSERT, sm, true);
	row.setPrimaryKey(sm);
	row.setForeignKey(_fk, sm);
    }

    public void update(KodoStateManager sm, RowManager rowManager)
	throws SQLException {
	Row row = rowManager.getRow(getTable(), Row.ACTION_UPDATE, sm, false);
	// getRow may return null here, and then no conditions are added.
	if (row != null) {
	    row.wherePrimaryKey(sm);
	    row.whereForeignKey(_fk, sm);
	}
    }

    public void delete(KodoStateManager sm, RowManager rowManager)
	throws SQLException {
	Row row = rowManager.getRow(getTable(), Row.ACTION_DELETE, sm, true);
	row.wherePrimaryKey(sm);
	row.whereForeignKey(_fk, sm);
    }

    public void resolve() {
        // Returning early makes resolve() safe to call more than once.
        if (isResolved())
            return;
        super.resolve();

        ClassMapping sup = getPCSuperclassMapping();
        Column[] cols = _fk.getColumns();
        _fkJoins = new HashMap();
        for (int i = 0; i < cols.length; i++) {
            // A column may already be registered by an earlier multi-column join mapping, so it is
            // skipped.
            if (_fkJoins.containsKey(cols[i]))
                continue;

            // Each subclass column is translated to the superclass key column it references. The
            // superclass's mapping for that column is wrapped with _fk and registered under every
            // column the wrapper reports. When the superclass returns null, the column stays
            // unregistered.
            JoinableMapping join = sup.getJoinableMapping
                (_fk.getPrimaryKeyColumn(cols[i]));
            if (join != null) {
                join = new DelegatingJoinableMapping(join, _fk);
                Column[] joinCols = join.getColumns();
                for (int j = 0; j < joinCols.length; j++)
                    _fkJoins.put(joinCols[j], join);
            }
        }
    }
    /**
     * Holds the VerticalClassMapping class once loadClass has filled it for the invalid-mapping
     * errors.
     */
    static Class verticalClassMappingClass;
    /**
     * A ClassNotFoundException is rethrown as NoClassDefFoundError.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage()) ;
        }
    }
}
