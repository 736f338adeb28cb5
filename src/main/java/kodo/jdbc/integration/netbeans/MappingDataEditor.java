/*
 * Supplies the text editor for mapping files, which are opened as XML. The private EditEnv
 * connects the editor support to a MappingDataObject and locks its primary file. EditEnv is also a
 * SaveCookie: the editor adds it to the data object on the first unsaved change and removes it
 * once the document is unmodified again, so saving is offered only while there are edits.
 */
package kodo.jdbc.integration.netbeans;

import java.io.IOException;

import org.openide.cookies.EditCookie;
import org.openide.cookies.EditorCookie;
import org.openide.cookies.PrintCookie;
import org.openide.cookies.SaveCookie;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.loaders.MultiDataObject;
import org.openide.text.DataEditorSupport;
import org.openide.windows.CloneableOpenSupport;

public class MappingDataEditor extends DataEditorSupport implements EditCookie,
    EditorCookie, PrintCookie {

    public static final String MIME = "text/xml";

    private static class EditEnv extends DataEditorSupport.Env
        implements SaveCookie {

        /**
         * Set by takeLock and released after save writes the document.
         */
        private FileLock _lock;

        public EditEnv (MappingDataObject obj) {
            super (obj);
        }

        MappingDataObject getMappingDataObject () {
            return (MappingDataObject) ((DataEditorSupport.Env) this)
                .getDataObject ();
        }

        protected FileObject getFile () {
            return ((DataEditorSupport.Env) this).getDataObject ()
                .getPrimaryFile ();
        }

        /**
         * The lock comes from the data object's primary entry, so it guards the same file that
         * getFile returns.
         */
        protected FileLock takeLock () throws IOException {
            _lock = ((MultiDataObject) getMappingDataObject ()).getPrimaryEntry
                ().takeLock ();
            return _lock;
        }

        /**
         * The order matters: the document is written while the lock is still held, and the
         * modified flag is cleared last.
         */
        public void save () throws IOException {
            MappingDataEditor support = (MappingDataEditor)
                findCloneableOpenSupport ();
            support.saveDocument ();
            _lock.releaseLock ();
            ((DataEditorSupport.Env) this).getDataObject ().setModified (false);
        }

        public CloneableOpenSupport findCloneableOpenSupport () {
            return (CloneableOpenSupport) ((DataEditorSupport.Env) this)
                .getDataObject ().getCookie (EditCookie.class);
        }
    }

    public MappingDataEditor (MappingDataObject obj) {
        super (obj, new EditEnv (obj));
        setMIMEType (MIME);
    }

    /**
     * When the superclass vetoes the change, no save cookie is added. Otherwise addCookie adds it
     * only if no cookie of its class is present, and marks the data object modified.
     */
    protected boolean notifyModified () {
        if (!super.notifyModified ()) {
            return false;
        }

        MappingDataEditor.EditEnv edit = (MappingDataEditor.EditEnv) env;
        edit.getMappingDataObject ().addCookie (edit, true);
        return true;
    }

    protected void notifyUnmodified () {
        MappingDataEditor.EditEnv edit = (MappingDataEditor.EditEnv) env;
        edit.getMappingDataObject ().removeCookie (edit, true);
    }
}
