/*
 * Translates a TopLink one-to-one relationship element into a Kodo field mapping, returning false
 * untouched unless the type names a one-to-one. It reads the target class, the table of the
 * foreign key fields and the optional partner attribute, then turns each key association into a
 * Reference of upper-cased column names. Those pairs are written as "column." attributes when the
 * key sits in this class's own table, and otherwise as "ref-column." attributes along with the
 * target class's table.
 */
package kodo.jdbc.migration.toplink;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import kodo.jdbc.meta.FieldMappingInfo;
import kodo.meta.FieldMetaData;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * This class is responsible for translating One to One relationships
 * specified in TopLink configuration files.
 *
 */
class OneOneTranslater
    extends FieldMapTranslater {

    private static final Localizer _loc = Localizer.forPackage
        (OneOneTranslater.class);

    /**
     * Implementation of FieldMapTranslater#translate(String, Element, FieldDescriptor)
     */
    public boolean translate(String type, Element node, FieldDescriptor fd) {
        // The match is a case-sensitive substring test, so any type string that contains
        // "onetoone" is handled here.
        if (type.indexOf("onetoone") < 0) {
            return false;
        }

        String target = 
            DOMHelper.getElementValueReq(node, "reference-class",
                                         _loc.get("no-field-ref"));
        FieldMappingInfo info = fd.getInfo();
        FieldMetaData fmd = fd.getFMD();

        info.setMappingType("one-one");

        // Find the table of the foreign-key fields.
        String table = null;
        // Looks for a field element nested under foreign-key-fields; without one, table stays null
        // and the branch below relies on the partner alone.
        Element tableEl = DOMHelper.getElement(node,
                                               new String[]{ "foreign-key-fields",
                                               "field" });
        if (tableEl != null) {
            // Keeps the text before the last dot, so "EMP.MANAGER_ID" yields table "EMP".
            table = Strings.getPackageName
                (DOMHelper.getValueReq(tableEl, _loc.get("no-field-col")))
                .toUpperCase();
        }

        // Optional; a null partner means the relationship has no inverse side.
        String partner = DOMHelper.getElementValue(node,
                                                   "relationship-partner-attribute-name");

        Element assocNode = DOMHelper.getElement(node, 
                                                 "source-to-target-key-field-associations");
        NodeList assocs = assocNode.getElementsByTagName("association");

        Collection refs = new ArrayList();
        for (int i = 0; i < assocs.getLength(); ++i) {
            Element assoc = (Element)assocs.item(i);
            // Key and value are each cut to the part after the last dot and upper-cased, so key
            // "EMP.MANAGER_ID" with value "EMP.ID" gives Reference("MANAGER_ID", "ID"); a missing
            // key or value raises the inv-ref-cnt error.
            Reference ref = 
                new Reference
                (Strings.getClassName
                 (DOMHelper.getElementValueReq
                  (assoc, "association-key", 
                   _loc.get("inv-ref-cnt"))).toUpperCase(), 
                 Strings.getClassName
                 (DOMHelper.getElementValueReq
                  (assoc, "association-value", 
                   _loc.get("inv-ref-cnt"))).toUpperCase())
                ;
            refs.add(ref);
        }

        // The foreign key lives in this class's table when there is no partner, or when the
        // foreign key fields' table equals the owning class's table; otherwise the columns are in
        // the target's table.
        if (partner == null ||
            (table != null && table.equals
             (fd.getClassDescriptor().getTable())))
        {
            ClassDescriptor cd = 
                fd.getMigrator().getDescriptor(target);
            Iterator i = refs.iterator();
            Reference ref = null;
            while (i.hasNext()) {
                ref = (Reference) i.next();
                // For the pair above this writes "column.ID" = "MANAGER_ID", naming the local
                // column that joins each target column.
                info.addAttribute("column." + ref.getTarget(),
                                  ref.getSrc());
            }
        }
        else {
            Iterator i = refs.iterator();
            Reference ref = null;
            while (i.hasNext()) {
                ref = (Reference) i.next();
                // Here the pair is read the other way: "ref-column.MANAGER_ID" = "ID", and the
                // "table" attribute is taken from the target class's descriptor.
                info.addAttribute("ref-column." + ref.getSrc(),
                                  ref.getTarget());
                info.addAttribute("table", fd.getMigrator().getDescriptor
                                  (target).getTable());
            }
        }

        return true;
    }
}
