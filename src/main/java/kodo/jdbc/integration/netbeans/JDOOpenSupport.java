/*
 * Opens and closes .jdo data objects: each editor window created on open is a JDOEditor bound to
 * this support's data object and environment. The environment finds this support again by asking
 * the data object for its OpenCookie.
 */
package kodo.jdbc.integration.netbeans;

import org.openide.cookies.CloseCookie;
import org.openide.cookies.OpenCookie;
import org.openide.filesystems.FileChangeListener;
import org.openide.loaders.DataObject;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.OpenSupport;
import org.openide.windows.CloneableOpenSupport;
import org.openide.windows.CloneableTopComponent;

import serp.util.Localizer;

/**
 * Open editor support for <code>.jdo</code> files.
 */
public class JDOOpenSupport extends OpenSupport implements OpenCookie,
    CloseCookie {

    private static Localizer _loc = Localizer.forPackage(JDOOpenSupport.class);
    private JDODataObject _dataObject = null;
    private FileChangeListener _fileListener;

    public JDOOpenSupport (MultiDataObject.Entry entry) {
        // The environment wraps the entry's data object; the same object, cast to JDODataObject,
        // is kept for creating editors.
        super (entry, new JDOOpenSupport.Environment (entry.getDataObject ()));
        _dataObject = (JDODataObject) entry.getDataObject ();
    }

    void prepareEditor () {}

    protected CloneableTopComponent createCloneableTopComponent () {
        prepareEditor ();
        // env is the inherited field holding the Environment built in the constructor, passed so
        // the editor can mark and unmark it modified.
        return new JDOEditor (_dataObject, (OpenSupport.Env) env);
    }

    private static class Environment extends OpenSupport.Env {

        public Environment (DataObject dataObject) {
            super (dataObject);
        }

        /**
         * Finds the support through the data object's OpenCookie, which is this support when the
         * data object registers it as that cookie.
         */
        public CloneableOpenSupport findCloneableOpenSupport () {
	    return (CloneableOpenSupport) getDataObject ()
	        .getCookie (OpenCookie.class);
        }
    }
}
