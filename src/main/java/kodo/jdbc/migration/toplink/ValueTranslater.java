/*
 * Handles TopLink mapping types containing "directtofield" by making the Kodo field a "value"
 * mapping stored in the descriptor's column. For any other type it returns false and leaves the
 * field unchanged.
 */
package kodo.jdbc.migration.toplink;

import kodo.jdbc.meta.FieldMappingInfo;

import org.w3c.dom.Element;

import serp.util.Localizer;

/**
 * Translates TopLink direct-to-field mappings.
 */
class ValueTranslater extends FieldMapTranslater {
  private static final Localizer _loc = Localizer.forPackage(ValueTranslater.valueTranslaterClass
      == null ? (ValueTranslater.valueTranslaterClass = classForName("kodo.jdbc.migration.toplink.ValueTranslater"))
      : ValueTranslater.valueTranslaterClass);

  static Class valueTranslaterClass;
  public boolean translate(String type, Element node, FieldDescriptor fd) {
    // Substring test, so a type such as "directtofieldmapping" also matches.
    if (type.indexOf("directtofield") < 0)
      return false;

    FieldMappingInfo field = fd.getInfo();
    fd.getFMD();
    field.setMappingType("value");

    // columns
    if (fd.getColumn() == null)
      throw new MigrationException(_loc.get("no-field-col"));
    field.addAttribute("column", fd.getColumn());

    return true;
  }

  /**
   * Helper method to return a Class for a given class name.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException cnfe) {
      throw new NoClassDefFoundError(cnfe.getMessage());
    }
  }
}
