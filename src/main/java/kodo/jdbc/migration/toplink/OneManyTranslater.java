package kodo.jdbc.migration.toplink;

import java.util.ArrayList;
import java.util.List;

import kodo.jdbc.meta.FieldMappingInfo;
import kodo.meta.FieldMetaData;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * This class is responsible for translating One to Many relationships
 * specified in TopLink configuration files.
 *
 */
class OneManyTranslater
    extends FieldMapTranslater {

    private static final Localizer _loc = Localizer.forPackage
        (OneManyTranslater.class);

    /**
     * Translates the given information into a Kodo JDBC mapping
     * @param type the type of mapping
     * @param node the DOM node to parse for the relationship
     * @param fd the FieldDescriptor of the field this relationship links to
     * @return true if the mapping was translated, false if the type
     * is not a one to many mapping
     */
    public boolean translate(String type, Element node,
                             FieldDescriptor fd) {
        // Any type string containing "onetomany" is accepted; returning false lets another
        // translater try this node.
        if (type.indexOf("onetomany") < 0) {
            return false;
        }

        String target = 
            DOMHelper.getElementValueReq(node, "reference-class",
                                         _loc.get("no-field-ref"));
        FieldMappingInfo info = fd.getInfo();
        FieldMetaData fmd = fd.getFMD();

        info.setMappingType("one-many");

        String partner = DOMHelper.getElementValueReq(node,
                                                      "relationship-partner-attribute-name",
                                                      _loc.get("no-inverse"));

        // Declared element type 
        fmd.setDeclaredElementType(fd.getMigrator().getClassHelper()
                                   .getClass(target));

        // Source and target key fields are matched pairwise and
        // stored as attributes.
        NodeList srcs = DOMHelper.getElement(node, "source-key-fields")
            .getElementsByTagName("field");
        NodeList targets = DOMHelper.getElement(node, "target-foreign-key-fields")
            .getElementsByTagName("field");

        // Source and target key fields pair up by position, so both lists must be the same length
        // and non-empty or the mapping cannot be built.
        if (srcs.getLength() != targets.getLength() ||
            srcs.getLength() == 0)
        {
            throw new MigrationException(_loc.get("inv-ref-cnt"));
        }
                
        // 1x Many can use a foreign key in the target table
        List refs = new ArrayList();
        String table = null;
        for (int i = 0; i < srcs.getLength(); ++i) {
            Element src = (Element)srcs.item(i);
            Element tgt = (Element)targets.item(i);

            // Target values are read as TABLE.COLUMN, and the part before the last dot is the
            // table. Only the last pair's table is kept.
            table = Strings.getPackageName(DOMHelper.getValue(tgt))
                .toUpperCase();
            // For example, source "EMP.ID" with target "PHONE.EMP_ID" gives attribute
            // "ref-column.ID" = "EMP_ID" and table "PHONE".
            info.addAttribute
                ("ref-column." + Strings.getClassName(DOMHelper.getValue(src))
                 .toUpperCase(),
                 Strings.getClassName(DOMHelper.getValue(tgt))
                 .toUpperCase());
        }
        
        // The partner attribute on the target class is the inverse owner of this relationship.
        fd.getFMD().setInverseOwner(partner);

        if (table == null) {
            throw new MigrationException(_loc.get("no-table"));
        }

        info.addAttribute("table", table);

        return true;
    }
}
