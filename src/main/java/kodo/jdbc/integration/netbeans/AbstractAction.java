/*
 * Base node action that is enabled only for selections made entirely of JDODataObject nodes or
 * Java sources declaring exactly one class. Its output goes to an I/O window. performAction prints
 * the start text, calls the subclass's handleNodes, prints the finish text and then flushes the
 * window. Subclasses can use parseNodesToArg to turn the selected nodes into a list of file paths
 * and class names.
 */
package kodo.jdbc.integration.netbeans;

import com.belridex.license.LicenseException;

import java.util.Collection;
import java.util.LinkedList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import kodo.jdbc.conf.JDBCConfiguration;

import org.netbeans.modules.java.JavaDataObject;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.src.ClassElement;
import org.openide.util.HelpCtx;
import org.openide.util.Utilities;
import org.openide.util.actions.NodeAction;
import org.openide.windows.InputOutput;

import serp.util.Localizer;

public abstract class AbstractAction
    extends NodeAction {

    private static Localizer _loc = Localizer.forPackage
        (AbstractAction.class);

    private final String _name;
    private final String _iconResource;

    protected AbstractAction (String name, String iconResource) {
        super ();
        _name = name;
        _iconResource = iconResource;
        // The icon is loaded from the resource path once, at construction.
        Icon i = new ImageIcon (Utilities.loadImage (_iconResource));
        setIcon (i);
    }

    protected abstract String getStartString ();

    protected String getErrorString () {
        return _loc.get ("abstract-action-err", getName ());
    }

    protected String getFinishString () {
        return _loc.get ("abstract-action-finish", getName ());
    }

    protected abstract void handleNodes (Node[] nodes, InputOutput io)
        throws Exception;

    /**
     * Tries the path as given. On failure it reports the error and retries with a path shortened
     * from just before ".gif". If the retry also fails, including when ".gif" is absent and
     * substring throws, it logs and returns the original path, so callers always get a string.
     */
    protected String iconResource () {
        try {
            Utilities.loadImage (_iconResource);
            return _iconResource;
        }
        catch (RuntimeException e) {
            KodoSettings.error ().notify (65536, e);
        }
        try {
            KodoSettings.error ().log (65536, "RETRYING");
            int index = _iconResource.indexOf (".gif");
            String subImage = _iconResource.substring (0, index - 1);
            KodoSettings.error ().log (65536, "With:" +
                subImage);
            Utilities.loadImage (subImage);
            return subImage;
        }
        catch (Exception f) {
            KodoSettings.error ().notify (65536, f);
        }
        KodoSettings.error ().log (65536, "FAILED");
        return _iconResource;
    }

    public String getName () {
        return _name;
    }

    public HelpCtx getHelpCtx () {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Every Throwable, errors included, is written to the same window. A license exception is
     * replaced by a new one carrying only a localized message, so its original details are
     * dropped. flushIO runs on both the success and failure paths.
     */
    public final void performAction (Node[] nodes) {
        InputOutput io = InputOutputLogImpl.getIO (true);
        try {
            io.getOut ().println (getStartString ());
            handleNodes (nodes, io);
            io.getOut ().println (getFinishString ());
        }
        catch (Throwable t) {
            if (t instanceof LicenseException)
                t = new LicenseException (_loc.get ("license-invalid"));
            InputOutputLogImpl.error (io, getErrorString (), t);
        }
        InputOutputLogImpl.flushIO (io);
    }

    /**
     * An empty selection disables the action, and a single ineligible node disables it for the
     * whole selection.
     */
    public final boolean enable (Node[] nodes) {
        if (nodes.length == 0)
            return false;
        for (int i = 0; i < nodes.length; i++) {
            if (!enableNode (nodes[i]))
                return false;
        }
        return true;
    }

    /**
     * JDODataObject nodes always qualify. Java sources qualify only with exactly one class,
     * because parseNodesToArg reads element zero of getClasses.
     */
    protected boolean enableNode (Node node) {
        if (node.getCookie (JDODataObject.class) != null) {
            return true;
        }
        else {
            JavaDataObject jdo = (JavaDataObject) node.getCookie
                (JavaDataObject.class);
            if (jdo == null) {
                return false;
            }
            ClassElement ces[] = jdo.getSource ().getClasses ();
            if (ces == null || ces.length != 1) {
                return false;
            }
            return true;
        }
    }

    /**
     * Arguments follow node order: a JDODataObject node contributes its file path and a Java node
     * contributes its class's full name. Nodes are expected to have passed enableNode; a node with
     * neither cookie fails at getSource. The listener receives the first compiled class file only
     * when a listener is given and compiled classes exist.
     */
    protected String[] parseNodesToArg (Node[] nodes, ParseListener listener,
        InputOutput log) {
        Collection args = new LinkedList ();

        JDODataObject jdo;
        ClassElement ce;
        JavaDataObject clazz;
        for (int i = 0; i < nodes.length; i++) {
            jdo = (JDODataObject) nodes[i].getCookie (JDODataObject.class);
            if (jdo != null) {
                args.add (FileUtil.toFile (jdo.
                    getPrimaryFile ()).toString ());
            }
            else {
                clazz = (JavaDataObject) nodes[i].getCookie
                    (JavaDataObject.class);
                ce = clazz.getSource ().getClasses ()[0];
                String className = ce.getName ().getFullName ();
                if (listener != null && clazz.getCompiledClasses () != null
                    && clazz.getCompiledClasses ().size () > 0) {
                    FileObject fo = (FileObject) clazz.getCompiledClasses
                        ().iterator ().next ();
                    listener.parsedClass (fo, className);
                }
                args.add (className);
            }
        }

        return (String[]) args.toArray (new String[args.size ()]);
    }

    protected JDBCConfiguration getConfiguration () {
        // getDefault is called first so the settings class is initialized before its static JDBC
        // configuration is read.
        KodoSettings.getDefault (); // ensure class is loaded
        return KodoSettings.getJDBCConfiguration ();
    }

    /**
     * Turns a class file path into a dotted class name, e.g. "a/b/Foo.class" becomes "a.b.Foo".
     */
    private String stripName (String className) {
        if (className.endsWith (".class"))
            className = className.substring (0, className.length ()
                - ".class".length ());
        className = className.replace ('/', '.');
        return className;
    }

    /**
     * Callback that parseNodesToArg uses to report the compiled class file and full class name for
     * each Java node it converts.
     */
    public static interface ParseListener {

        public void parsedClass (FileObject file, String className);
    }
}
