package kodo.jdbc.integration.netbeans;

import com.belridex.log.LogAdapter;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashSet;
import java.util.Properties;

import javax.swing.SwingUtilities;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.conf.JDBCConfigurationImpl;

import org.openide.ErrorManager;
import org.openide.TopManager;
import org.openide.options.ContextSystemOption;
import org.openide.options.SystemOption;
import org.openide.util.HelpCtx;
import org.openide.util.SharedClassObject;

import serp.util.Localizer;

/*
 * The SystemOption class
 *
 */
public final class KodoSettings extends ContextSystemOption {

    static final long serialVersionUID = 8189162637660024369L;

    private static Localizer _loc = Localizer.forPackage(KodoSettings.class);

    // shared configuration edited through this SystemOption
    private static final JDBCConfiguration _conf = new JDBCConfigurationImpl();
    
    /**
     * The starting log level comes from LogAdapter. Because the field is static, every instance
     * shares it, and writeExternal persists it.
     */
    private static String _logLevel = LogAdapter.getLogLevel (LogAdapter.INFO);
    
    /**
     * The class of the configurations that getJDBCConfiguration makes; tests of this package set
     * one that holds a licence double.
     */
    static Class confClass = JDBCConfigurationImpl.class;

    //set of dirty properties with change in the current editing session
    protected static HashSet _dirtyProps = null;

    /**
     * Constructor
     */
    public KodoSettings () {

        // Build the options tree
        SystemOption[] options = new SubSettingsHelper ().generateOptions ();

        // Each generated sub-option is registered as a child of this option, in the order the
        // helper returns them.
        for (int i = 0; i < options.length; i++) {
            addOption (options[i]);
        }

        // Disable caching on the shared configuration.
        _conf.setCaching(false);
    }

    public String displayName() {
        return _loc.get ("options-display-name");
    }

    public HelpCtx getHelpCtx () {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Returns the shared singleton, creating it on first use because of the true argument.
     */
    public static KodoSettings getDefault() {
        return (KodoSettings) SharedClassObject.findObject (
            KodoSettings.class, true);
    }

    public String getLogLevel () {
        return _logLevel;
    }

    /**
     * Values that InputOutputLogImpl.isValid rejects are ignored silently, and no change event
     * fires.
     */
    public void setLogLevel (String value) {
        if (InputOutputLogImpl.isValid (value)) {
            String oldVal = _logLevel;
            _logLevel = value;
            notifySubOptionChange ("LogLevel", oldVal, value);
        }
    }

    /**
     * Returns a non-empty JDBCConfiguration instance with all the
     * modifications made via this SystemOption set on it. The new
     * configuration object is independent and loaded with its own
     * values, so even if the user chooses to modify this instance,
     * it will not affect SystemOption.
     */
    public static JDBCConfiguration getJDBCConfiguration() {
        // Returns a new instance filled from the shared configuration's properties, never the
        // shared instance itself.
        JDBCConfiguration clone;
        try {
            clone = (JDBCConfiguration) confClass.newInstance();
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }

        // make this a non-caching instance
        clone.setCaching (false);

        clone.fromProperties (_conf.toProperties());
        // Log output of the copy goes through InputOutputLogImpl's factory; this is set on each
        // copy, not on _conf.
        clone.setLogFactory (InputOutputLogImpl.getLogFactory ());

        return clone;
    }

    /**
     * Tells whether a valid Kodo configuration exists.
     *
     * @return true if valid
     */
    public static boolean checkConfiguration () {
        boolean isCfgOK = true;

        // Any exception, whether building the configuration or checking the license, counts as
        // invalid, and its cause is discarded.
        try {
            JDBCConfiguration conf = getJDBCConfiguration();
            conf.getLicense ().assertCapabilities (512);
        } catch (Exception e) {
            isCfgOK = false;
        }

        return isCfgOK;
    }

    /**
     * Some properties, such as |ConnectionURL|, it is not valid to set to
     * null nor empty. This function converts invalid values to null, so
     * that they can be removed from the internal store.
     */
    static String cleanValue (String val) {
        // For example, null, "", "  " and " NULL " all become null; any other text is returned
        // unchanged and untrimmed.
        if (val == null || "null".equals (val.toLowerCase ().trim ())
            || "".equals (val.trim ())) {

            return null;
        }

        return val;
    }

    /**
     * Returns the shared instance itself, so writes to it change what later getJDBCConfiguration
     * and writeExternal calls see.
     */
    static JDBCConfiguration getMutableConfiguration() {
        return _conf;
    }

    /**
     * Fires a property change in the event-dispatch thread.
     */
    protected void doPropertyChange (final String name, final Object oldVal,
        final Object newVal) {
        // Firing is deferred to the event-dispatch thread, so listeners run after this method
        // returns.
        SwingUtilities.invokeLater (new Runnable () {
            public void run () {
                // To avoid deadlocks, we must lock on |getLock()| and
                // not just call synchronize on the method.
                synchronized (getLock ()) {
                    firePropertyChange (name, oldVal, newVal);
                }
            }
        });
    }

    /**
     * Primitive values are turned into strings, so these overloads always deliver String old and
     * new values.
     */
    static void notifySubOptionChange (String name, int oldVal, int newVal) {
        notifySubOptionChange (name, oldVal + "", newVal + "");
    }

    static void notifySubOptionChange (String name, boolean oldVal,
        boolean newVal) {

        notifySubOptionChange (name, oldVal + "", newVal + "");
    }

    static void notifySubOptionChange (String name, Object oldVal,
        Object newVal) {

        // Events always fire on the shared default instance, whichever instance made the change.
        getDefault().doPropertyChange (name, oldVal, newVal);
    }

    /**
     * Reads in the order writeExternal wrote: properties first, then the log level. A missing or
     * bad log level keeps the current one, and other failures are reported to the ErrorManager
     * instead of thrown.
     */
    public void readExternal (ObjectInput in)
        throws IOException {

        Properties props = null;
        try {
            props = (Properties) in.readObject ();
            _conf.fromProperties (props);

            try {
                setLogLevel ((String) in.readObject ());
            } catch (Exception e) {
                // do nothing, defaults will be used
            }
        } catch (Exception ioe) {
            ErrorManager emgr = error ();
            emgr.notify (16, emgr.annotate (ioe,
                _loc.get ("options-serial-err")));
        }
    }

    public void writeExternal (ObjectOutput out)
        throws IOException {

        // The write order here must match the read order in readExternal.
        synchronized (getLock ()) {
            Properties props = _conf.toProperties ();
            out.writeObject (props);
            out.writeObject (_logLevel);
        }
    }

    static ErrorManager error () {
        return TopManager.getDefault ().getErrorManager ();
    }
}
