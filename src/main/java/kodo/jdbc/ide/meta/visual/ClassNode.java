/*
 * Wraps one class and an optional mapping as a graph node. The constructor scans the class once
 * and keeps its non-static fields, leaving out any whose name starts with "jdo", in a set ordered
 * by name. That set is never rebuilt, so setMapping replaces only the mapping and leaves the field
 * list as it was first computed. getFields hands out a fresh array in name order.
 */
package kodo.jdbc.ide.meta.visual;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Comparator;
import java.util.SortedSet;
import java.util.TreeSet;

import kodo.jdbc.meta.ClassMapping;

/**
 * A node in the class graph tree.  Holds some information about
 * a given class:  The class, the class mapping, and the non-static
 * declared fields of the class, sorted by name.
 *
 */
public class ClassNode {

    private Class _reference;
    private ClassMapping _mapping;
    /**
     * The comparator looks only at names, so iteration and getFields return the fields
     * alphabetically.
     */
    private SortedSet _fields = new TreeSet(new FieldComparator());

    public ClassNode(Class reference) {
        // With the one-argument form the mapping stays null until setMapping is called.
        this(reference, null);
    }

    public ClassNode(Class reference, ClassMapping mapping) {
        _reference = reference;
        _mapping = mapping;
        buildFields();
    }

    public Class getReference() {
        return _reference;
    }

    public ClassMapping getMapping() {
        return _mapping;
    }

    public void setMapping(ClassMapping mapping) {
        _mapping = mapping;
    }

    public int getFieldCount() {
        return _fields.size();
    }

    public Field[] getFields() {
        return (Field[]) _fields.toArray(new Field[_fields.size()]);
    }

    private void buildFields() {
        // getDeclaredFields returns only the fields declared on this class, so inherited fields
        // never appear.
        Field[] fields = _reference.getDeclaredFields();
        for (int i = 0; i < fields.length; i++)
            if (!Modifier.isStatic(fields[i].getModifiers()) && !fields[i].
                getName().startsWith("jdo"))
                _fields.add(fields[i]);
    }
    
    private static class FieldComparator implements Comparator {
        public int compare(Object from, Object to) {
            return ((Field) from).getName().compareTo(((Field) to).getName());
        }
    }
}
