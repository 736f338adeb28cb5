/*
 * Offers the version indicator editors for class metadata: number and date editors that share one
 * column selector, a state image editor, and a none editor. The array is built once in the
 * constructor and reused. Classes whose persistent superclass is null or Object get all four
 * editors; any subclass gets only the none editor.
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
import kodo.jdbc.ide.meta.map.StateImageIndEditor;
import kodo.jdbc.ide.meta.map.VersionDateEditor;
import kodo.jdbc.ide.meta.map.VersionNumberEditor;
import kodo.jdbc.ide.schema.SchemaProvider;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Factory for version indicator type editors of class metadata.
 */
class VersionIndFactory
    implements TypeEditorFactory {

    private static final Localizer _loc =
        Localizer.forPackage (ClassIndFactory.class);

    private static final TypeEditor _none = new NoneEditor ();

    private TypeEditor[] _avail;

    private ColumnSelector _col;

    public VersionIndFactory (SchemaProvider provider, Component owner) {
        _col = new SchemaSelector (provider,
            owner,
            SchemaSelector.COLUMN,
            _loc.get ("classind-label"));

        ColumnSelector[] cols = new ColumnSelector[] { _col };
        Collection avail = new LinkedList ();
        avail.add (new VersionNumberEditor (cols));
        avail.add (new VersionDateEditor (cols));
        avail.add (new StateImageIndEditor ());
        // The same _none instance is also returned alone for subclasses.
        avail.add (_none);
        _avail = (TypeEditor[]) avail.toArray (new TypeEditor[avail.size ()]);
    }

    public TypeEditor[] available (Object uo, MappingInfo info) {
        // Throws ClassCastException if uo is not ClassMetaData; info is ignored.
        ClassMetaData meta = (ClassMetaData) uo;
        Class superClass = meta.getPCSuperclass ();
        if ((superClass == null)
            || Object.class.equals (superClass)) {
            // The same array instance is returned on every call for a base class.
            return _avail;
        }
        return new TypeEditor[] { _none };
    }
}
