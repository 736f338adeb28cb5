/*
 * Represents one mapping file. At construction it places a MappingOpenSupport and a
 * MappingDataEditor in its cookie set, and it presents itself through a MappingDataNode. The
 * editor adds or removes its save cookie through addCookie and removeCookie, which keep the
 * modified flag in step.
 */
package kodo.jdbc.integration.netbeans;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;

public class MappingDataObject extends MultiDataObject {

    private transient MappingOpenSupport _openSupport;
    private transient MappingDataEditor _editor;

    public MappingDataObject(FileObject pf, MappingDataLoader loader) throws 
        DataObjectExistsException {

        super(pf, loader);
        init();
    }    

    private void init() {
        CookieSet cookies = getCookieSet();
        _openSupport = new MappingOpenSupport(getPrimaryEntry());
        _editor = new MappingDataEditor(this);
        cookies.add(_openSupport);
        cookies.add(_editor);
        setCookieSet(cookies);
    }

    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    protected Node createNodeDelegate() {
        return new MappingDataNode(this);
    }

    CookieSet getCookies() {
        return getCookieSet();
    }

    void addCookie(Node.Cookie cookie, boolean setModified) {
        // A cookie is added only when none of the same class is present, so repeated notifications
        // do not stack duplicates.
        if (getCookie(cookie.getClass()) == null) {
            getCookieSet().add(cookie);
            if (setModified)
                setModified(true);
        }
    }

    void removeCookie(Node.Cookie cookie, boolean setModified) {
        // Removal happens only when the registered cookie is this exact instance.
        if (getCookie(cookie.getClass()) == cookie) {
            getCookieSet().remove(cookie);
            if (setModified)
                setModified(false);
        }
    }

}
