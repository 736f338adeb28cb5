package kodo.jdbc.migration.toplink;

import java.sql.Types;

import kodo.jdbc.meta.FieldMappingInfo;
import kodo.jdbc.schema.Column;

import org.w3c.dom.Element;

import serp.util.Localizer;

/**
 * <p>
 * Translate from the TopLink to Kodo mapping configuration format.
 * </p>
 *
 */
class BlobTranslater extends FieldMapTranslater {
    private static final Localizer _loc = Localizer.forPackage
        (BlobTranslater.class);

    /**
     * <p>
     * The type() should be directtofield or direct to serialized.
     * </p>
     */
    public boolean translate(String type, Element node, FieldDescriptor fd) {
        Column col = null;
        // A directtofield mapping becomes a blob only when its data column can hold Types.BLOB;
        // any other type string except one containing "serial" is declined so another translater
        // can try.
        if (type.indexOf("directtofield") >= 0) {
            col = getDataColumn(fd);
            if (!col.isCompatible(Types.BLOB, 0))
                return false;
        } else if (type.indexOf("serial") < 0)
            return false;

        FieldMappingInfo info = fd.getInfo();
        fd.getFMD();
        info.setMappingType("blob");

        // Both branches reach this point, so a serialized mapping with no column also fails here
        // rather than producing a blob without one.
        if (fd.getColumn() == null)
            throw new MigrationException(_loc.get("no-field-col"));

        info.addAttribute("column", fd.getColumn());
        return true;
    }
}
