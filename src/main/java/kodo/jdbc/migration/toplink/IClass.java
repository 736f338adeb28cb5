/*
 * Mutable record of a class name, its super type, its persistent super type and a set of IField
 * objects. getField scans the set linearly and returns null for a null name or no match. hashCode
 * uses only _type, so _type must be set before the object is hashed.
 */
package kodo.jdbc.migration.toplink;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class IClass {

    private String _type;
    private String _superType;
    private String _pcSuperType;
    private Set _fields = new HashSet();

    public String getType() {
        return _type;
    }

    public void setType(String val) {
        _type = val;
    }

    public String getSuperType() {
        return _superType;
    }

    public void setSuperType(String val) {
        _superType = val;
    }

    public String getPCSuperType() {
        return _pcSuperType;
    }

    public void setPCSuperType(String val) {
        _pcSuperType = val;
    }

    /**
     * Returns a new array on each call, in the set's iteration order.
     */
    public IField[] getFields() {
        return (IField[])_fields.toArray(new IField[_fields.size()]);
    }

    public IField getField(String name) {
        if (name == null) {
            return null;
        }
        IField field;
        for (Iterator i = _fields.iterator(); i.hasNext();) {
            field = (IField)i.next();
            if (name.equals(field.getName())) {
                return field;
            }
        }
        return null;
    }

    /**
     * The set hashes by IField's name and, since IField does not override equals, compares by
     * identity, so only the same object is stored once.
     */
    public void addField(IField f) {
        _fields.add(f);
    }

    public void removeField(IField f) {
        _fields.remove(f);
    }

    public int hashCode() {
        return _type.hashCode();
    }

}
