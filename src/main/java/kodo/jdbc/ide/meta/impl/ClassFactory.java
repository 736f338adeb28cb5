/*
 * Supplies the mapping editors offered for a persistent class's metadata. The constructor builds
 * one column selector and one table selector over the given schema provider and dialog owner, and
 * groups the editors into two arrays made once. available chooses between the arrays by the
 * class's persistent superclass.
 */
package kodo.jdbc.ide.meta.impl;

import java.awt.Component;
import java.util.Collection;
import java.util.LinkedList;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.SchemaSelector;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.map.BaseClassEditor;
import kodo.jdbc.ide.meta.map.FlatClassEditor;
import kodo.jdbc.ide.meta.map.VerticalClassEditor;
import kodo.jdbc.ide.schema.SchemaProvider;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Type editor factory for {@link ClassMetaData}s. See the individual
 * editors for mapping structure descriptions.
 *
 */
class ClassFactory implements TypeEditorFactory {
    private static final Localizer _loc = Localizer.forPackage
        (ClassFactory.class);

    private TypeEditor[] _subs;
    private TypeEditor[] _base;
    private ColumnSelector[] _cols;
    private TableSelector[] _tables;

    /**
     * Create a ClassFactory using the given schema provider and
     * dialog owner.
     */
    public ClassFactory(SchemaProvider provider, Component owner) {
        // The vertical and base editors get the same selector arrays, so both pick columns and
        // tables through one provider and owner.
        _cols = new ColumnSelector[]{
            new SchemaSelector(provider, owner, SchemaSelector.COLUMN, 
            _loc.get("class-label")),
        };

        _tables = new TableSelector[]{
            new SchemaSelector(provider, owner, SchemaSelector.TABLE, 
            _loc.get("class-label")),
        };

        Collection avail = new LinkedList();
        avail.add(new VerticalClassEditor(_tables, _cols));
        avail.add(new FlatClassEditor());
        // Subclass choices keep insertion order: vertical editor first, then flat.
        _subs = (TypeEditor[])avail.toArray(new TypeEditor[avail.size()]);

        avail = new LinkedList();
        avail.add(new BaseClassEditor(_tables, _cols));
        _base = (TypeEditor[])avail.toArray(new TypeEditor[avail.size()]);
    }

    /**
     * uo must be a ClassMetaData or the cast throws ClassCastException; info is not read. A
     * superclass of null or Object gets the base editor alone, while any other superclass gets
     * vertical and flat. The same array instance is returned on every call.
     */
    public TypeEditor[] available(Object uo, MappingInfo info) {
        ClassMetaData meta = (ClassMetaData)uo;
        Class superClass = meta.getPCSuperclass();
        if (superClass == null || Object.class.equals(superClass))
            return _base;
        return _subs;
    }
}
