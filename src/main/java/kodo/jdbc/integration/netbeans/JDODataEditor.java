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

/** Support for creating a shared instance of an editor.
 *
 */
public class JDODataEditor
	extends DataEditorSupport
	implements EditCookie, EditorCookie, PrintCookie {

	public static final String MIME = "text/xml"; // NOI18N

	/** The environment that is used by JDODataEditor
	 */
	private static class EditEnv 
		extends DataEditorSupport.Env
        implements SaveCookie {

		/**
		 * Holds the lock from the last takeLock; save releases it.
		 */
		private FileLock _lock;

		/** Creates new environment for the given data object */
		public EditEnv(JDODataObject obj) {
			super(obj);
		}

		/* Method to get JDODataObject
			* @return JDODataObject
		*/
		JDODataObject getJDODataObject() {
			return (JDODataObject)getDataObject();
		}

		/* Getter for FileObject
			* @return the file that represents the EDIT/OPEN cookie
		*/
		protected FileObject getFile() {
			return getDataObject().getPrimaryFile();
		}

		/* Take lock on the file
			* @return the lock
		*/
		protected FileLock takeLock() throws IOException {
			_lock = (((MultiDataObject) getJDODataObject()).getPrimaryEntry()).
				takeLock();
			return _lock;
		}

        /**
         * Save document.
         */
        public void save () throws IOException {
			((JDODataEditor) findCloneableOpenSupport()).saveDocument
				();
			// Requires that takeLock ran before save.
			_lock.releaseLock ();
            getDataObject().setModified (false);
        }

		/**
		 * Obtain the support
		 */
		public CloneableOpenSupport findCloneableOpenSupport() {
			// The EditCookie is the JDODataEditor that JDODataObject registers, which the cast in
			// save relies on.
			return (CloneableOpenSupport) getDataObject().getCookie(EditCookie.class);
		}
	}

	/** Constructor.
	 */
	public JDODataEditor(JDODataObject obj) {
		super(obj, new EditEnv(obj));
		setMIMEType(MIME); // NOI18N
	}

	/** Conforms to superclass to register the environment as a save cookie.
	 */
	protected boolean notifyModified() {
		// The save cookie is registered only when the superclass accepts the modification.
		if (!super.notifyModified())
			return false;

		EditEnv edit
			= (EditEnv)this.env;
		// The environment itself serves as the SaveCookie. It is not added if a cookie of the same
		// class is already present.
		edit.getJDODataObject().addCookie(edit, true);
		return true;
	}

	/** Conforms to superclass to remove the environment as a save cookie.
	 */
	protected void notifyUnmodified() {
		super.notifyUnmodified();
		EditEnv edit
			= (EditEnv)this.env;
		// Removed only if this exact instance is the registered one.
		edit.getJDODataObject().removeCookie(edit, true);
	}
}
