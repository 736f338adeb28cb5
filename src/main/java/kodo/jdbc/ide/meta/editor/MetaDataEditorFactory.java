/*
 * Creates class metadata editors from editor ids made of a fixed prefix plus a class name.
 * getEditorId builds such an id, for example "$MD$com.x.Foo" for "com.x.Foo". getEditor strips the
 * prefix, loads the class through the shared class loader and looks up its metadata in the
 * repository's delegate. It returns null for foreign ids and for classes without metadata.
 */
package kodo.jdbc.ide.meta.editor;

import com.belridex.ide.Ide;

import kodo.jdbc.ide.meta.repos.IdeMappingRepository;
import kodo.meta.ClassMetaData;

import serp.util.Localizer;

public class MetaDataEditorFactory
    implements EditorFactory
{
    private static final Localizer _loc = Localizer.forPackage
        (MetaDataEditorFactory.class);

    public static final String FACTORY_ID = "METADATA$";

    /**
     * The editor id uses the class name.
     */
    static final String ID_PREFIX = "$MD$";

    private ClassLoader _loader;
    private IdeMappingRepository _repos;

    public MetaDataEditorFactory(IdeMappingRepository repos, 
        ClassLoader loader)
    {
        _repos = repos;
        _loader = loader;
    }

    public String getId()
    {
        return FACTORY_ID;
    }

    public Editor getEditor(EditingPane editor, String editorId)
    {
        // Null ids and ids with another prefix, such as "$TAB$T1", yield null rather than an
        // error.
        if ((editorId == null) || !editorId.startsWith(ID_PREFIX))
            return null;

        String cls = editorId.substring(ID_PREFIX.length());
        try
        {
            Class c = _loader.loadClass(cls);
            ClassMetaData meta = _repos.getDelegate().getMetaData(c, 
                _loader, false);
            return meta == null ? null : new MetaDataEditor(meta, this);
        }
        catch (Exception e)
        {
            // Any loading or lookup failure is reported through the IDE with a localized message
            // naming the class, and no editor is returned.
            Ide.getManager().raiseError(_loc.get("meta-factory-error", cls), e);
            return null;
        }
    }

    IdeMappingRepository getRepository()
    {
        return _repos;
    }

    public static String getEditorId(String cls)
    {
        return ID_PREFIX + cls;
    }
}
