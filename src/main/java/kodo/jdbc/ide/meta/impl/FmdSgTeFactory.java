/*
 * Builds the list of mapping type editors offered for a persistent field. The constructor creates
 * one column selector and one table selector over the repository. It then reflectively calls a
 * static getInstallFactory method on each listed editor class, passing the repository delegate and
 * both selector arrays, and keeps the returned install factories. available asks every factory, in
 * list order, to add its editors for the given field to one shared collection, so the result order
 * follows the class list.
 */
package kodo.jdbc.ide.meta.impl;

import com.belridex.ide.Ide;
import com.belridex.ide.IdeException;

import java.awt.Frame;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedList;

import kodo.jdbc.ide.meta.ColumnSelector;
import kodo.jdbc.ide.meta.SchemaSelector;
import kodo.jdbc.ide.meta.TableSelector;
import kodo.jdbc.ide.meta.TypeEditor;
import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.map.BlobEditor;
import kodo.jdbc.ide.meta.map.ClobEditor;
import kodo.jdbc.ide.meta.map.CollectionEditor;
import kodo.jdbc.ide.meta.map.InstallFactory;
import kodo.jdbc.ide.meta.map.ManyManyEditor;
import kodo.jdbc.ide.meta.map.ManyManyMapEditor;
import kodo.jdbc.ide.meta.map.ManyNMapEditor;
import kodo.jdbc.ide.meta.map.MapEditor;
import kodo.jdbc.ide.meta.map.NManyMapEditor;
import kodo.jdbc.ide.meta.map.OneManyEditor;
import kodo.jdbc.ide.meta.map.OneOneEditor;
import kodo.jdbc.ide.meta.map.TransactionalNoneEditor;
import kodo.jdbc.ide.meta.map.ValueEditor;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.MappingInfo;
import kodo.meta.FieldMetaData;
import kodo.meta.JDOMetaDataRepository;

import serp.util.Localizer;

/**
 * Factory for {@link TypeEditor} instances for field metadata.
 */
public class FmdSgTeFactory
    implements TypeEditorFactory {

    private static final Localizer _loc =
        Localizer.forPackage (FmdSgTeFactory.class);

    /**
     * Editor classes, each providing a static getInstallFactory method.
     */
    private static final Class[] _available =
        new Class[] {
             ValueEditor.class,
            BlobEditor.class,
            ClobEditor.class,
            CollectionEditor.class,
            OneOneEditor.class,
            OneManyEditor.class,
            ManyManyEditor.class,
            MapEditor.class,
            ManyManyMapEditor.class,
            NManyMapEditor.class,
            ManyNMapEditor.class,
            TransactionalNoneEditor.class
        };

    private Frame _owner;

    private IdeMappingRepository _repos;

    /**
     * Installer instances.
     */
    private InstallFactory[] _installers;

    private TypeEditor _oneOne;
    private TypeEditor _oneOneInverse;

    /**
     * The column selectors.
     */
    private ColumnSelector[] _cols;

    /**
     * The table selectors.
     */
    private TableSelector[] _tables;

    public FmdSgTeFactory (IdeMappingRepository repos) {
        this (repos, Ide.getManager ().getFrame ());
    }

    public FmdSgTeFactory (IdeMappingRepository repos, Frame owner) {
        _repos = repos;
        _owner = owner;
        // Both selectors share the repository and owner frame; each sits in a one-element array
        // because getInstallFactory takes selector arrays.
        _cols = new ColumnSelector[] { new SchemaSelector (_repos,
            _owner,
            SchemaSelector.COLUMN,
            _loc.get ("columnselector-label")) };
        _tables = new TableSelector[] { new SchemaSelector (_repos,
            _owner,
            SchemaSelector.TABLE,
            _loc.get ("columnselector-label")) };
        // Must run after _cols and _tables are assigned, since both arrays are passed as arguments
        // to every getInstallFactory call.
        initializeInstallers ();
    }

    private void initializeInstallers () {
        Collection all = new LinkedList ();
        // Any failure, such as a missing or mismatched method, an exception thrown by a factory,
        // or a result of the wrong type, is wrapped in IdeException and aborts construction.
        try {
            Class[] args = new Class[] { JDOMetaDataRepository.class,
                TableSelector[].class, ColumnSelector[].class };
            Object[] argValues = new Object[] { _repos.getDelegate (),
                _tables, _cols };
            for (int i = 0; i < _available.length; i++) {
                // getDeclaredMethod only finds a method declared by that exact class, not an
                // inherited one, with parameters matching args exactly.
                Method install = _available[i].getDeclaredMethod(
                    "getInstallFactory", args);
                // The null target means the method must be static; the cast throws
                // ClassCastException if it returns something other than an InstallFactory.
                all.add ((InstallFactory) install.invoke (null, argValues));
            }
        } catch (Exception e) {
            throw new IdeException (e);
        }
        _installers = (InstallFactory[]) all.toArray (new InstallFactory[all
            .size ()]);
    }

    /**
     * Only FieldMetaData is accepted; info is not used.
     */
    public TypeEditor[] available (Object uo, MappingInfo info) {
        if (!(uo instanceof FieldMetaData)) {
            throw new IllegalArgumentException ();
        }

        Collection installed = new LinkedList ();
        for (int i = 0; i < _installers.length; i++) {
            // Each installer decides for itself whether this field suits its editors, and may add
            // none, so the returned array can be empty.
            _installers[i].install (uo, installed);
        }
        return (TypeEditor[]) installed.toArray (new TypeEditor[installed
            .size ()]);
    }
}
