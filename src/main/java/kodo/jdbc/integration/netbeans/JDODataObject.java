/*
 * Wraps one metadata file and gathers its cookies: open support, a text editor and the enhancing
 * compiler. The editor adds and removes its save cookie through addCookie and removeCookie as the
 * document changes.
 */
package kodo.jdbc.integration.netbeans;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.nodes.CookieSet;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;

/**
 * Data object.
 *
 */
public class JDODataObject extends MultiDataObject {
	private transient JDOOpenSupport _openSupport;
	private transient JDODataEditor _editor;

	public JDODataObject(FileObject pf, JDODataLoader loader)
			throws DataObjectExistsException {
		super(pf, loader);
		// The cookie set is filled during construction, so the cookies can be found as soon as the
		// object exists.
		init();
	}

	private void init() {
		CookieSet cookies = getCookieSet ();
		// provides support for opening standard editor
		_openSupport = new JDOOpenSupport(getPrimaryEntry());
		// provides support for simple editor
		_editor = new JDODataEditor(this);
		cookies.add (_openSupport);
		cookies.add (_editor);
		cookies.add (new JDOCompilerSupport (getPrimaryEntry()));
		setCookieSet (cookies);
	}

	public HelpCtx getHelpCtx() {
		return HelpCtx.DEFAULT_HELP;
	}

	protected Node createNodeDelegate () {
		return new JDODataNode (this);
	}

	CookieSet getCookies () {
		return getCookieSet ();
	}

	void addCookie (Node.Cookie cookie, boolean setModified) {
		// Only added when no cookie of the same class is present, so a repeated call neither
		// duplicates it nor sets the modified flag again.
		if (getCookie (cookie.getClass ()) == null) {
			getCookieSet ().add (cookie);
			if (setModified)
				this.setModified (true);
		}
	}

	void removeCookie (Node.Cookie cookie, boolean setModified) {
		// Removed only when the registered cookie of that class is this very instance, so a
		// different cookie of the same class is left alone.
		if (getCookie (cookie.getClass ()) == cookie) {
			getCookieSet ().remove (cookie);
			if (setModified)
				this.setModified (false);
		}
	}
}
