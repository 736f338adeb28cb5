/*
 * Holds one attribute mapping element from a class descriptor. The constructor reads the required
 * attribute-name and the optional column name. resolve builds the field metadata, flags primary
 * keys, adds the field to the class unless the persistent superclass declares it, creates the
 * mapping info and hands the element to FieldMapTranslater. getFMD and getInfo return null until
 * resolve has run.
 */
package kodo.jdbc.migration.toplink;

import java.util.Set;

import kodo.jdbc.meta.FieldMappingInfo;
import kodo.meta.FieldMetaData;
import kodo.meta.FieldMetaDataImpl;

import org.apache.commons.logging.Log;
import org.w3c.dom.Element;

import serp.util.Localizer;
import serp.util.Strings;

class FieldDescriptor {
    private static final Localizer _loc = Localizer.forPackage(
        FieldDescriptor.class);

    private final ClassDescriptor _class;
    private final String _name;
    private final Log _log;
    private String _col;

    /**
     * Kept only until resolve has translated it; resolve sets it to null at its end.
     */
    private Element _root;
    private FieldMetaData _fmd;
    private FieldMappingInfo _info;

    /**
     * Construct a field descriptor from an XML structure.
     */
    FieldDescriptor(ClassDescriptor classDesc, Element root) {
        _class = classDesc;
        _log = _class.getMigrator().getLog();
        _root = root;
        _name = DOMHelper.getElementValueReq(_root, "attribute-name",
            _loc.get("no-field-name", _class.getDescribedType()));

        handleColumn();
    }

    private void handleColumn() {
        String col;
        col = DOMHelper.getElementValue(_root, "field-name");
        if (col != null) {
            // Keeps the part after the last dot in upper case, e.g. "EMP.EMP_ID" becomes "EMP_ID";
            // with no field-name element the column stays null.
            _col = Strings.getClassName(col).toUpperCase();
        }
    }

    TopLinkMigrator getMigrator() {
        return _class.getMigrator();
    }

    ClassDescriptor getClassDescriptor() {
        return _class;
    }

    FieldMappingInfo getInfo() {
        return _info;
    }

    FieldMetaData getFMD() {
        return _fmd;
    }

    public String getName() {
        return _name;
    }

    public String getColumn() {
        return _col;
    }

    public Log getLog() {
        return _log;
    }

    /**
     * Resolve this field; all fields in the class and all supers have been
     * analyzed.
     */
    void resolve() {
        // create the field meta data
        _fmd = new FieldMetaDataImpl(_name, getMigrator().getClassHelper().
            getFieldType(_class.getDescribedType(), _name));

        // if column is in primary keys, make primary key
        Set pks = _class.getPrimaryKeys();
        // The test uses the upper-cased column from handleColumn.
        if (pks.contains(_col)) {
            _fmd.setPrimaryKey(true);
        }

        // add the field to the class, if it is a new field
        Class superclass = _class.getMeta().getPCSuperclass();
        // getDeclaredField sees only fields declared directly on the persistent superclass, not on
        // classes above it. When it finds the name, the field is not added again, but its mapping
        // info is still built below.
        boolean addField = true;
        if (superclass != null) {
            try {
                superclass.getDeclaredField(_name);
                addField = false;
            } catch (NoSuchFieldException nsfe) {
            }
        }

        if (addField) {
            _class.getMeta().addDeclaredField(_fmd);
        }

        // The info and the metadata must exist before translation because translaters read them
        // through fd.getInfo() and fd.getFMD().
        _info = new FieldMappingInfo(_name);
        FieldMapTranslater.translate(_root, this);
        _class.getInfo().addField(_info);
        _root = null;
    }

}
