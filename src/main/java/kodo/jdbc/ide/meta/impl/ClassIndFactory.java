/*
 * Supplies the editors offered for a class indicator. A class with no persistent superclass, or
 * with Object as one, may choose an in-class-name indicator kept in a chosen column, or none. Any
 * other class is limited to none.
 */
package kodo.jdbc.ide.meta.impl;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedList;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.NoneEditor;
import kodo.jdbc.ide.meta.SchemaSelector;
import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.map.InClassNameIndEditor;
import kodo.jdbc.ide.schema.SchemaProvider;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Type editor factory for class indicators of {@link ClassMetaData}s.
 * See the individual editors for mapping structure descriptions.
 *
 */
class ClassIndFactory implements TypeEditorFactory {
    private static final Localizer _loc = Localizer.forPackage
        (ClassIndFactory.class);
    /**
     * Static, so every instance of this factory hands out the same none editor.
     */
    private static final TypeEditor _none = new NoneEditor();
    private ColumnSelector _col;
    private TypeEditor[] _avail;

    public ClassIndFactory(SchemaProvider provider, Component owner) {
        _col = new SchemaSelector(provider, owner, SchemaSelector.COLUMN,
            _loc.get("classind-label"));

        ColumnSelector[] cols = new ColumnSelector[]{
            _col,
        };

        Collection avail = new LinkedList();
        avail.add(new InClassNameIndEditor(cols));
        // Order of choices: the column-based indicator editor first, none second.
        avail.add(_none);
        _avail = (TypeEditor[])avail.toArray(new TypeEditor[avail.size()]);
    }

    public TypeEditor[] available(Object uo, MappingInfo info) {
        ClassMetaData meta = (ClassMetaData)uo;
        Class superClass = meta.getPCSuperclass();
        if (superClass == null || Object.class.equals(superClass))
            return _avail;
        // Subclasses get a new one-element array on each call, holding the shared none editor.
        return new TypeEditor[]{ _none };
    }
}
