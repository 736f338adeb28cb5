/*
 * Chooses which field mapping editors to offer based on a field's Java type, which is passed in as
 * the user object. The editor arrays are built once in the static initializer before the singleton
 * is created, and available returns one of them directly. The type checks run in order: unknown
 * type, primitive, String, Collection or array, Map, then every other type.
 */
package kodo.jdbc.integration;

import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.map.BlobEditor;
import kodo.jdbc.ide.meta.map.ClobEditor;
import kodo.jdbc.ide.meta.map.CollectionEditor;
import kodo.jdbc.ide.meta.map.ManyManyEditor;
import kodo.jdbc.ide.meta.map.ManyManyMapEditor;
import kodo.jdbc.ide.meta.map.ManyNMapEditor;
import kodo.jdbc.ide.meta.map.MapEditor;
import kodo.jdbc.ide.meta.map.NManyMapEditor;
import kodo.jdbc.ide.meta.map.OneManyEditor;
import kodo.jdbc.ide.meta.map.OneOneEditor;
import kodo.jdbc.ide.meta.map.TransactionalNoneEditor;
import kodo.jdbc.ide.meta.map.ValueEditor;
import kodo.jdbc.meta.MappingInfo;

public class SimpleFieldFactory
        implements TypeEditorFactory {
    private static TypeEditor[] _prims;
    private static TypeEditor[] _strings;
    private static TypeEditor[] _values;
    private static TypeEditor[] _collections;
    private static TypeEditor[] _maps;
    private static TypeEditor[] _all;

    private static SimpleFieldFactory _instance;

    static {
        initializeEditors();
        _instance = new SimpleFieldFactory();
    }

    /**
     * Access singleton instance.
     */
    public static SimpleFieldFactory getInstance() {
        return _instance;
    }

    public TypeEditor[] available(Object userObject, MappingInfo info) {
        // A null user object means the field type is unknown, so every editor is offered.
        if (userObject == null)
            return _all;

        // Any non-null user object must be a Class, otherwise this cast throws ClassCastException.
        Class type = (Class) userObject;
        if (type.isPrimitive())
            return _prims;

        // Compares class names. For example, a java.lang.String field gets the value, blob and
        // transactional-none editors, followed by the clob editor.
        if ((stringClass == null ? stringClass = 
            classForName("java.lang.String") : stringClass).getName()
            .equals(type.getName()))
            return _strings;

        // Arrays count as collections; for example, int[] returns _collections because isPrimitive
        // is false for every array type.
        if ((collectionClass == null ? collectionClass = 
            classForName("java.util.Collection") : collectionClass).
            isAssignableFrom(type) || type.isArray())
            return _collections;

        if ((mapClass == null ? mapClass = classForName("java.util.Map")
            : mapClass).isAssignableFrom(type))
            return _maps;

        // Any other type, such as a user entity class, falls through to _values, whose first
        // choice is the one-to-one editor.
        return _values;
    }

    private static void initializeEditors() {
        _prims = new TypeEditor[] {
            new ValueEditor(null),
            new BlobEditor(null),
            new TransactionalNoneEditor()
        };
        // _strings is _prims with a clob editor appended last, so primitives and strings share the
        // same three editor objects.
        _strings = new TypeEditor[_prims.length + 1];
        System.arraycopy(_prims, 0, _strings, 0, _prims.length);
        _strings[_prims.length] = new ClobEditor(null);

        _values = new TypeEditor[] {
            new OneOneEditor(null, null),
            new BlobEditor(null),
            new TransactionalNoneEditor()
        };

        _collections = new TypeEditor[] {
            new OneManyEditor(null, null),
            new CollectionEditor(null, null),
            new ManyManyEditor(null, null),
            new BlobEditor(null),
            new TransactionalNoneEditor()
        };

        _maps = new TypeEditor[] {
            new MapEditor(null, null),
            new ManyManyMapEditor(null, null),
            new NManyMapEditor(null, null),
            new ManyNMapEditor(null, null),
            new BlobEditor(null),
            new TransactionalNoneEditor()
        };

        // _all builds its own editor objects rather than reusing those in the narrower arrays.
        _all = new TypeEditor[] {
            new ValueEditor(null),
            new ClobEditor(null),
            new OneOneEditor(null, null),
            new OneManyEditor(null, null),
            new CollectionEditor(null, null),
            new ManyManyEditor(null, null),
            new TransactionalNoneEditor(),
            new MapEditor(null, null),
            new ManyManyMapEditor(null, null),
            new NManyMapEditor(null, null),
            new ManyNMapEditor(null, null),
            new BlobEditor(null),
            new TransactionalNoneEditor()
        };
    }

    /**
     * Class lookups cached on first use inside available.
     */
    static Class stringClass;
    static Class collectionClass;
    static Class mapClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
