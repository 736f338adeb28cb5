/*
 * Turns a TopLink direct-to-field mapping whose data column is a CLOB into a Kodo clob field
 * mapping, and returns false to decline any other mapping type or column type.
 */
package kodo.jdbc.migration.toplink;

import java.sql.Types;

import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.schema.Column;
import kodo.meta.FieldMetaData;

import org.w3c.dom.Element;

import serp.util.Localizer;

/**
 * <p>
 * Translate from the TopLink to Kodo mapping configuration format.
 * </p>
 *
 */
class ClobTranslater extends FieldMapTranslater {
    private static final Localizer _loc = Localizer.forPackage
        (ClobTranslater.class);

    /**
     * <p>
     * The type() should be directtofield.
     * </p>
     */
    public boolean translate(String type, Element node, FieldDescriptor fd) {
        Column col = null;
        if (type.indexOf("directtofield") >= 0) {
            col = getDataColumn(fd);
            // A non-CLOB column declines the mapping, while a missing column passes this check and
            // fails just below.
            if (col != null && col.getType() != Types.CLOB)
                return false;
        } else
            return false;
        if (col == null)
            throw new MigrationException(_loc.get("no-field-col"));
        FieldMappingInfo info = fd.getInfo();
        FieldMetaData fmd = fd.getFMD();

        // Only String-typed fields get a jdbc-size extension of -1; other field types are left
        // unchanged.
        if (String.class.getName().equals(fmd.getType().getName()))
            fmd.addExtension("jdbc-size", "-1");

        info.setMappingType("clob");
        info.addAttribute("column", fd.getColumn());
        return true;
    }
}
