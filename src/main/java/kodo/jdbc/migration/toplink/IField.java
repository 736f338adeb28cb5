/*
 * Mutable record of a field's name, type name, element type name and modifier bits. hashCode uses
 * only the name, so the name must be set before the field is hashed, and changing it while held in
 * IClass's set affects later removal.
 */
package kodo.jdbc.migration.toplink;

class IField {

    private String _name;
    private String _type;
    private String _elementType;
    private int _modifiers;

    public String getName() {
        return _name;
    }

    public void setName(String val) {
        _name = val;
    }

    public String getType() {
        return _type;
    }

    public void setType(String type) {
        _type = type;
    }

    public int getModifiers() {
        return _modifiers;
    }

    public void setModifiers(int val) {
        _modifiers = val;
    }

    public String getElementType() {
        return _elementType;
    }

    public void setElementType(String type) {
        _elementType = type;
    }

    public int hashCode() {
        return _name.hashCode();
    }

}
