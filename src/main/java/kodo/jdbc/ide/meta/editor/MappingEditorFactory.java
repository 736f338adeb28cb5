/*
 * Makes MappingEditor instances from editor ids of the form "$MI$" plus a class name. getEditor
 * loads the named class through the given class loader, fetches its metadata and mapping info from
 * the repository, and returns null when the id does not fit or no mapping info exists. It also
 * holds the repository and the class and field delegate factories that its editors use for
 * building and saving.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.Ide;

import kodo.jdbc.ide.meta.impl.ClassSgTeFactories;
import kodo.jdbc.ide.meta.impl.FmdSgTeFactory;
import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

/**
 * Creates editors for Mappings.
 *
 */
public class MappingEditorFactory
    implements EditorFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (MappingEditorFactory.class);

    public static final String FACTORY_ID = "MAPPINGINFO$";
    /**
     * Package-visible so that MappingEditor can build ids that this factory can parse.
     */
    static final String ID_PREFIX = "$MI$";

    private ClassLoader _loader;
    private IdeMappingRepository _repos;

    private ClassSgTeFactories _classFactory;
    private FmdSgTeFactory _fieldFactory;

    public MappingEditorFactory(IdeMappingRepository repos, ClassLoader loader)
    {
        _repos = repos;
        _loader = loader;
        _classFactory = new ClassSgTeFactories(repos);
        _fieldFactory = new FmdSgTeFactory(repos);
    }

    public String getId ()
    {
        return FACTORY_ID;
    }

    public Editor getEditor (EditingPane pane, String id)
    {
        // Ids that are null or lack the prefix are not for this factory.
        if (id == null || !id.startsWith(ID_PREFIX))
            return null;
        // For example "$MI$pkg.Foo" gives "pkg.Foo".
        String clsName = id.substring(ID_PREFIX.length());
        try {
            Class cls = _loader.loadClass(clsName);

            ClassMetaData meta = _repos.getDelegate().getMetaData(cls,
                _loader, true);

            ClassMappingInfo info = _repos.getMappingInfoRepository().
                getMappingInfo(cls, false);
            // A class without mapping info gets no editor.
            if (info == null)
                return null;

            return new MappingEditor(meta, info, this);
        } catch (Exception e) {
            Ide.getManager().raiseError(_loc.get
                ("meta-factory-error", clsName), e);
        }

        return null;
    }

    ClassSgTeFactories getClassFactories() {
        return _classFactory;
    }

    FmdSgTeFactory getFieldFactory() {
        return _fieldFactory;
    }

    IdeMappingRepository getRepository() {
        return _repos;
    }

    /** Get the editor ID for the given class name. */
    public static String getEditorId(String clsName) {
        return ID_PREFIX + clsName;
    }

    /** Get the class name for the given editor ID. */
    public static String getClassName(String id) {
        // Cuts off as many characters as the prefix has, without checking it: "$MI$pkg.Foo" gives
        // "pkg.Foo".
        return id.substring(ID_PREFIX.length());
    }
}
