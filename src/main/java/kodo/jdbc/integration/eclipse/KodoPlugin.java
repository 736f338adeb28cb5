package kodo.jdbc.integration.eclipse;

import java.io.OutputStream;

import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPluginDescriptor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.plugin.AbstractUIPlugin;

import serp.util.Localizer;
import serp.util.Strings;

/**
 * The main plugin class to be used in the desktop.
 */
public class KodoPlugin 
    extends AbstractUIPlugin {

    private static Localizer _loc = Localizer.forPackage(KodoPlugin.class);

    public static final String BUILDER_ID = 
        EnhancerBuilder.class.getName();

    /**
     * Set only by the constructor. Until the platform creates the plugin, getDefault returns null
     * and the static helpers that use it throw NullPointerException.
     */
    private static KodoPlugin plugin;

    private final String id;

    public KodoPlugin(IPluginDescriptor descriptor) {
        super(descriptor);
        id = descriptor.getUniqueIdentifier();
        plugin = this;
    }

    public static KodoPlugin getDefault() {
        return plugin;
    }

    public static IJavaModel getModel() {
        return JavaCore.create(getWorkspace().getRoot());
    }

    public static IWorkspace getWorkspace() {
        return ResourcesPlugin.getWorkspace();
    }

    public static IWorkbenchWindow getActiveWorkbenchWindow() {
        // The workbench returns null here when there is no active window, such as off the UI
        // thread. getActivePage passes that on as null.
        return getDefault().getWorkbench().getActiveWorkbenchWindow();
    }

    public static IWorkbenchPage getActivePage() {
        IWorkbenchWindow w = getActiveWorkbenchWindow();
        if (w != null) {
            return w.getActivePage();
        }
        return null;
    }

    /**
     * Return this plugin's id.
     */
    public static String getId() {
        return getDefault().id;
    }

    /**
     * Return the full id for the given element in this plugin's
     * configuration (e.g. "ID" -> "PLUGIN_ID.ID").
     */
    public static String getFullId(String id) {
        return getId() + "." + id;
    }

    /**
     * Parse the given element in this plugin's configuration,
     * where the element is a comma-delimited array of strings.
     */
    public static String[] parse(Localizer loc, String id) {
        return parse(loc, id, -1);
    }

    /**
     * Parse the given element in this plugin's configuration,
     * where the element is a comma-delimited array of strings,
     * with the given number of elements.
     */
    public static String[] parse(Localizer loc, String id, int verify) {
        String full = loc.get(id);
        String[] split = Strings.split(full, ",", 0);
        // A verify of zero or less skips the count check. For example, "1,2" with verify 3 throws
        // "2!=3".
        if (verify > 0 && split.length != verify)
            throw new IllegalArgumentException(split.length + "!=" + verify);
        return split;
    }

    /**
     * Parse the given element in this plugin's configuration,
     * where the element is a comma-delimited RGB value.
     */
    public static RGB parseRGB(Localizer loc, String id) {
        String[] rgb = parse(loc, id, 3);
        try {
            // A non-numeric component yields null instead of an exception. A wrong component count
            // still throws, and SWT's RGB rejects values outside 0 to 255.
            return new RGB(Integer.parseInt(rgb[0]), Integer.parseInt(rgb[1]),
                Integer.parseInt(rgb[2]));
        } catch (NumberFormatException bfe) {
            return null;
        }
    }

    /**
     * Return the OutputStream for use in capturing log output.
     */
    public OutputStream getLogOutput(int severity) {
        // Each call returns a new stream with its own buffer, so separate callers do not share
        // pending text.
        return new LogOutputStream(this, severity);
    }

    /**
     * An Output Stream that logs everything to the Plugin's log.
     */
    private static class LogOutputStream
        extends OutputStream {

        private final KodoPlugin owner;
        private StringBuffer buff;
        private int severity;

        public LogOutputStream(KodoPlugin owner, int severity) {
            this.owner = owner;
            buff = new StringBuffer();
            this.severity = severity;
        }

        /**
         * Each byte becomes one char with no charset decoding.
         */
        public void write(int c) {
            buff.append((char) c);
        }

        public void flush() {
            StringBuffer oldBuff = buff;
            buff = new StringBuffer();
            owner.getLog().log(new Status(severity, KodoPlugin.getId(), 0,
                oldBuff.toString(), null));
        }
    }
}
