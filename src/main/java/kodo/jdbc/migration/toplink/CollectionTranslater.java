/*
 * Translates a TopLink direct-collection mapping into a Kodo collection mapping. It takes the
 * element type from the parsed source class's field, and the element column and table from the
 * node. It then pairs source-key and reference-key fields in order into ref-column join
 * attributes. A missing class, field or key list, or unequal key counts, throw MigrationException;
 * non-directcollection types return false.
 */
package kodo.jdbc.migration.toplink;

import kodo.jdbc.meta.FieldMappingInfo;
import kodo.meta.FieldMetaData;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * <p>
 * Translate from the TopLink to Kodo mapping configuration format.
 * </p>
 *
 */
class CollectionTranslater extends FieldMapTranslater {
    private static final Localizer _loc = Localizer.forPackage
        (CollectionTranslater.class);

    /**
     * <p>
     * The type() should be directcollection.
     * </p>
     */
    public boolean translate(String type, Element node, FieldDescriptor fd) {
        if (type.indexOf("directcollection") < 0)
            return false;

        FieldMappingInfo info = fd.getInfo();
        FieldMetaData fmd = fd.getFMD();

        // get the type of this collection.
        ClassHelper helper = fd.getMigrator().getClassHelper();
        // The element type is read from the owning class's parsed field declaration, looked up by
        // the field's name; a missing class or field aborts the migration.
        IClass iclass = helper.getParser().getClass(fd.getClassDescriptor().
            getDescribedType());
        if (iclass == null)
            throw new MigrationException(_loc.get("collection-noelement-type"));
        IField ifield = iclass.getField(fd.getName());
        if (ifield == null)
            throw new MigrationException(_loc.get("no-field", fd.getName()));
        fmd.setDeclaredElementType(helper.getClass(ifield.getElementType()));

        info.setMappingType("collection");
        // Strings.getClassName drops any table qualifier, so a direct-field such as EMP.NAME
        // becomes element column NAME.
        info.addAttribute("element-column", Strings.getClassName(DOMHelper.
            getElementValueReq(node, "direct-field", _loc.get("el-col"))).toUpperCase());

        // The reference table name is kept as written, unlike the column names, which are
        // upper-cased.
        String table = DOMHelper.getElementValueReq(node,
            "reference-table", _loc.get("no-ref-table"));
        info.addAttribute("table", table);

        // get the joins
        // try to diagnose a source key and a ref key
        Element srcNode = DOMHelper.getElement(node, "source-key-fields");
        Element tgtNode = DOMHelper.getElement(node, "reference-key-fields");

        if (srcNode == null || tgtNode == null)
            throw new MigrationException(_loc.get("direct-collection-fks"));

        NodeList srcs = srcNode.getElementsByTagName("field");
        NodeList tgts = tgtNode.getElementsByTagName("field");

        // Keys are paired by position, so both lists must be non-empty and equal in length; for
        // example, two source fields with one reference field throws.
        if (srcs.getLength() != tgts.getLength() || srcs.getLength() == 0)
            throw new MigrationException(_loc.get("direct-collection-fks"));

        Element src;
        Element tgt;
        for (int i = 0; i < srcs.getLength(); i++) {
            src = (Element) srcs.item(i);
            tgt = (Element) tgts.item(i);

            // Each pair adds an attribute such as "ref-column.ID" = "EMP_ID", after dropping table
            // qualifiers and upper-casing.
            info.addAttribute("ref-column." + Strings.getClassName(DOMHelper.
                getValue(src)).toUpperCase(),
                Strings.getClassName(DOMHelper.getValue(tgt)).toUpperCase());
        }
        
        return true;
    }
}
