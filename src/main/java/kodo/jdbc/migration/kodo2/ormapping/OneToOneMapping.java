package kodo.jdbc.migration.kodo2.ormapping;

import kodo.jdbc.migration.kodo2.conf.JDBCConfiguration;
import kodo.jdbc.migration.kodo2.meta.ClassMetaData;
import kodo.jdbc.migration.kodo2.meta.FieldMetaData;
import kodo.jdbc.migration.kodo2.schema.Column;
import kodo.jdbc.migration.kodo2.schema.DBDictionary;
import kodo.jdbc.migration.kodo2.schema.Table;
import kodo.jdbc.migration.kodo2.util.ClassResolver;
import kodo.jdbc.migration.kodo2.util.UserException;

/**
 * Maps a single valued PC field.
 *
 */
public class OneToOneMapping
    extends FieldMapping
    implements Relation, PrimaryTable
{
    /**
     * False until installOneToOneMapping runs; set only when an inverse extension names a field
     * that isValidInverse accepts.
     */
    private boolean _inverse = false;
    private Column[] _pkColumns = null;
    private Column[] _relPKColumns = null;

    /**
     * Whether this mapping spans an inverse relation.
     */
    public boolean isInverse () {
        return _inverse;
    }

    public Column[] getPKColumns () {
        return _pkColumns;
    }

    public void setPKColumns (Column[] val) {
        _pkColumns = val;
    }

    public Class getRelationType () {
        return getMetaData().getType();
    }

    public Column[] getRelationPKColumns () {
        return _relPKColumns;
    }

    public void setRelationPKColumns (Column[] columns) {
        _relPKColumns = columns;
    }

    protected boolean canMap(FieldMetaData fmd, ClassResolver resolver) {
        // type code TYPE_FCO marks a persistence-capable field
        return fmd.getTypeCode() == FieldMetaData.TYPE_FCO;
    }

    /**
     * Final so the base install always runs before the subclass hook, which relies on the owner
     * and related mappings it sets up.
     */
    protected final void install (FieldMetaData fmd, JDBCConfiguration conf,
        ClassResolver resolver, DBDictionary dict) {
        super.install(fmd, conf, resolver, dict);
        installOneToOneMapping(fmd, conf, resolver, dict);
    }

    /**
     * Extension point for subclasses to actually complete the mapping.
     * Base implementation handles normal one-to-one relations.
     */
    protected void installOneToOneMapping (FieldMetaData fmd,
        JDBCConfiguration conf, ClassResolver resolver, DBDictionary dict) {
        // find the inverse field if any and verify that it is another pc
        FieldMetaData imd = getInverse (fmd, resolver);
        // Inverse means this side reuses the other end's columns instead of creating its own.
        _inverse = isValidInverse (fmd, imd);

        // collect the primary key columns of the related type
        ClassMetaData relMeta = ClassMetaData.getInstance(fmd.getType(), resolver);
        ClassMapping relCM = Mapping.createMapping(relMeta, conf,
            resolver, dict);
        // Null here if the related class mapping has no primary key columns yet.
        setRelationPKColumns(relCM.getPKColumns());

        // if the inverse, then we get our columns from the related type's
        // mapping; else create the columns ourself
        ClassMapping cm = Mapping.createMapping(fmd.getOwner(), conf,
            resolver, dict);
        Table table = cm.getPrimaryTable(fmd);
        // An inverse field shares the data columns of the field it points to, so both ends map
        // onto one set of columns.
        if (isInverse ()) {
            FieldMapping fm = Mapping.createMapping(imd, conf, resolver, dict);
            setDataColumns(fm.getDataColumns());
        } else {
            // From this class, the data columns are the PK columns of the related type.
            setDataColumns(FieldMapping.addPKColumns(relMeta, fmd, conf,
                    table, "data-column", fmd.getName(), resolver, dict));
        }

        // for the default behavior of joins, our PK is the same as that of the
        // owner class
        setPKColumns(cm.getPKColumns());
    }

    /**
     * Tell if the given inverse field is valid.
     */
    protected boolean isValidInverse (FieldMetaData fmd, 
        FieldMetaData imd) {
        // Only another persistence-capable field (type code TYPE_FCO) can serve as the inverse.
        if (imd == null || imd.getTypeCode () != FieldMetaData.TYPE_FCO)
            return false;

        String inverseName = Relation.INVERSE;
        String readOnlyName = Relation.READ_ONLY;

        String inverse = Mapping.checkExtension(imd, inverseName, null);
        String readOnly = Mapping.checkExtension(fmd, readOnlyName, null);

        // A non-inverse is definitely valid inverse.
        if (inverse == null)
            return true;

        // See who is the read-only owner if not explicitly specified.
        boolean ro = "true".equals(readOnly);
        // With no explicit read-only setting, the side whose owner-type-plus-field-name string
        // sorts later is treated as read-only. Both ends run the same comparison, so exactly one
        // side owns the columns unless the two names are equal.
        if (readOnly == null) {
            String name1 = fmd.getOwner().getDescribedType() + fmd.getName();
            String name2 = imd.getOwner().getDescribedType() + imd.getName();
            ro = name1.compareTo(name2) > 0;
        }

        // If the field is read-only, then the other end is not a valid
        // inverse.
        if (ro)
            return false;

        return true;
    }

    /**
     * Return the inverse field, if any.
     */
    FieldMetaData getInverse (FieldMetaData fmd, ClassResolver resolver) {
        // Returns null when no inverse is named; throws when the named field does not exist on the
        // related type.
        String inverse = Mapping.checkExtension(fmd, Relation.INVERSE, null);
        if (inverse == null)
            return null;

        // make sure the inverse exist.
        Class relatedType = fmd.getType();
        FieldMetaData imd = null;
        ClassMetaData meta = ClassMetaData.getInstance(relatedType, resolver);
        if (meta != null)
            imd = meta.getField(inverse);
        if (imd == null)
            throw new UserException(_loc.get("bad-inverse",
                new Object[]{ inverse, fmd.getName(), relatedType }));
        return imd;
    }

    public Column[] getColumns() {
        return getDataColumns();
    }
}
