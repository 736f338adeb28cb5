/*
 * Handles mapping types containing "manytomany". It marks the field many-many, sets the element
 * type from reference-class and the join table from relation-table. It pairs source key columns
 * with join-table columns as "ref-column." attributes and target key columns with join-table
 * columns as "element-column." attributes. A partner attribute on a read-only mapping becomes the
 * inverse owner.
 */
package kodo.jdbc.migration.toplink;

import kodo.jdbc.meta.FieldMappingInfo;
import kodo.meta.FieldMetaData;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import serp.util.Localizer;
import serp.util.Strings;

class ManyManyTranslater
    extends FieldMapTranslater {

    private static final Localizer _loc = Localizer.forPackage(
        ManyManyTranslater.class);

    public boolean translate(String type, Element node, FieldDescriptor fd) {
        // A substring test, so any type name that contains "manytomany" is accepted.
        if (type.indexOf("manytomany") < 0) {
            return false;
        }
        String target = DOMHelper.getElementValueReq(node, "reference-class", _loc.get(
            "no-field-ref"));
        FieldMappingInfo info = fd.getInfo();
        FieldMetaData fmd = fd.getFMD();
        info.setMappingType("many-many");

        // get inverse from relationship-partner-attribute if read-only
        String partner = DOMHelper.getElementValue(node, "relationship-partner-attribute-name");
        // read-only is demanded only when a partner name exists; the short-circuit skips that
        // lookup otherwise.
        if ((partner != null) &&
            ("true".equals(DOMHelper.getElementValueReq(node, "read-only", _loc.get(
            "no-read-only"))))) {
            fmd.setInverseOwner(partner);
        }

        fmd.setDeclaredElementType(fd.getMigrator().getClassHelper().getClass(
            target));

        info.addAttribute("table", DOMHelper.getElementValueReq(node,
            "relation-table", _loc.get("no-rel-table")));

        // source/element columns
        NodeList
            srcsrcs = DOMHelper.getElement(node, "source-key-fields").getElementsByTagName(
            "field"),
            srctgts = DOMHelper.getElement(node, "source-relation-key-fields").getElementsByTagName(
                "field"),
            tgtsrcs = DOMHelper.getElement(node, "target-key-fields").getElementsByTagName(
                "field"),
            tgttgts = DOMHelper.getElement(node, "target-relation-key-fields").getElementsByTagName(
                "field");

        // Source and target lists must each pair one to one, and neither side may be empty; e.g.
        // two source key fields need exactly two source relation key fields.
        if ((srcsrcs.getLength() != srctgts.getLength()) ||
            (tgtsrcs.getLength() != tgttgts.getLength()) ||
            (srcsrcs.getLength() == 0) || (tgttgts.getLength() == 0)) {
            throw new MigrationException(_loc.get("inv-ref-cnt"));
        }

        Element pk, fk;
        // Pairs are matched by position, so the i-th key field goes with the i-th relation key
        // field.
        for (int i = 0; i < srcsrcs.getLength(); i++) {
            pk = (Element) srcsrcs.item(i);
            fk = (Element) srctgts.item(i);
            // Each source key column maps to its join-table column, for example "EMP.ID" to
            // "EMP_PROJ.EMP_ID" gives "ref-column.ID" = "EMP_ID".
            info.addAttribute("ref-column."
                + Strings.getClassName(DOMHelper.getValue(pk)).toUpperCase(),
                Strings.getClassName(DOMHelper.getValue(fk)).toUpperCase());
        }

        fd.getMigrator().getDescriptor(target);
        for (int i = 0; i < tgttgts.getLength(); i++) {
            pk = (Element) tgtsrcs.item(i);
            fk = (Element) tgttgts.item(i);
            // For example, target key "PROJ.ID" with relation key "EMP_PROJ.PROJ_ID" gives
            // "element-column.ID" = "PROJ_ID".
            info.addAttribute("element-column."
                + Strings.getClassName(DOMHelper.getValue(pk)).toUpperCase(),
                Strings.getClassName(DOMHelper.getValue(fk)).toUpperCase());
        }

        return true;
    }

}
