package kodo.jdbc.meta;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Provides an abstract interface for metadata mapping information, allowing
 * it to be read from and written to a persistent datastore.
 *
 */
public class MappingInfo {

    private String _mappingType = null;
    /**
     * A TreeMap keeps getAttributeNames in sorted order. Under natural ordering a null name cannot
     * be stored: put with null throws NullPointerException.
     */
    private final Map _attributes = new TreeMap();
    /**
     * Created lazily by addField; getField and getFields treat null as having no fields.
     */
    private Map _fields = null;

    /**
     * Get the type of mapping.
     */
    public String getMappingType() {
        return _mappingType;
    }

    /**
     * Set the type of mapping.
     */
    public void setMappingType(String mappingType) {
        _mappingType = mappingType;
    }

    /**
     * Get the specified attribute, or null if not found.
     */
    public String getAttribute(String name) {
        String val = (String) _attributes.get(name);
        // An exact lookup runs first; the case-insensitive scan is a linear pass taken only on a
        // miss. If several names differ only in case, the first in sorted order wins. A stored
        // null value reads the same as a missing one.
        if (val == null && name != null) {
            // search case-insensitively
            for (Iterator itr = _attributes.entrySet().iterator();
                itr.hasNext();) {
                Map.Entry entry = (Map.Entry) itr.next();
                if (name.equalsIgnoreCase((String) entry.getKey()))
                    return (String) entry.getValue();
            }
        }
        return val;
    }

    /**
     * Add the specified attribute.
     */
    public void addAttribute(String name, String value) {
        _attributes.put(name, value);
    }

    /**
     * Remove an attribute.
     */
    public String removeAttribute(String name) {
        return (String) _attributes.remove(name);
    }

    /**
     * Clear all attributes.
     */
    public void removeAllAttributes() {
        _attributes.clear();
    }

    /**
     * Get the defined attributes.
     */
    public String[] getAttributeNames() {
        Collection keys = _attributes.keySet();
        return (String[]) keys.toArray(new String[keys.size()]);
    }

    /**
     * Return the field with the given name, if any.
     */
    public FieldMappingInfo getField(String name) {
        if (_fields == null)
            return null;
        return (FieldMappingInfo) _fields.get(name);
    }

    /**
     * Set the given field data.
     */
    public void addField(FieldMappingInfo value) {
        if (_fields == null)
            _fields = new TreeMap();
        // Keyed by field name, so adding a field with an existing name replaces the earlier one.
        _fields.put(value.getName(), value);
    }

    /**
     * Return a *copy* of the defined field data.
     */
    public FieldMappingInfo[] getFields() {
        // The array is new on each call, but its elements are the stored objects themselves.
        if (_fields == null)
            return new FieldMappingInfo[0];
        Collection fields = _fields.values();
        return (FieldMappingInfo[]) fields.toArray
            (new FieldMappingInfo[fields.size()]);
    }
}
