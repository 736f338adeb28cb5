package kodo.jdbc.ide.meta.impl;

import com.belridex.ide.Ide;

import java.awt.Frame;

import kodo.jdbc.ide.meta.TypeEditorFactory;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;

/**
 * Provides {@link TypeEditorFactory}s for classes, class indicators
 * and version indicators.
 *
 */
public class ClassSgTeFactories {
    private ClassFactory _class;
    private ClassIndFactory _classInd;
    private VersionIndFactory _version;

    /**
     * Create a ClassSgTeFactories, using the mapping
     * repository to provide schema and information and to store new
     * mappings.
     * 
     * @param repos the mapping repository and schema information provider
     */
    public ClassSgTeFactories(IdeMappingRepository repos) {
        // The IDE manager's frame becomes the dialog owner, so the manager must already be
        // available when this runs.
        this(repos, Ide.getManager().getFrame());
    }

    /**
     * Create a ClassSgTeFactories, using the given mapping repository
     * to provide schema information and store new mappings, and the
     * given frame for dialog parenting.
     * 
     * @param repos the mapping repository and schema information provider
     * @param owner the parent component
     */
    public ClassSgTeFactories(IdeMappingRepository repos, Frame owner) {
        // The repository serves as the schema provider for all three factories, and all of them
        // share one dialog owner. Each factory is built once here, and the getters always return
        // these same instances.
        _class = new ClassFactory(repos, owner);
        _classInd = new ClassIndFactory(repos, owner);
        _version = new VersionIndFactory(repos, owner);
    }

    /**
     * Return a factory producing typeeditors for version indicators.
     */
    public TypeEditorFactory getVersionFactory() {
        return _version; 
    }

    /**
     * Return a factory producing typeeditors for class indicators.
     */
    public TypeEditorFactory getClassIndFactory() { 
        return _classInd; 
    }

    /**
     * Return a factory producing typeeditors for classes.
     */
    public TypeEditorFactory getClassFactory() { 
        return _class; 
    }
}
