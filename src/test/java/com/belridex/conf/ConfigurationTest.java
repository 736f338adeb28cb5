/*
 * Tests a configuration framework of typed values. It covers property loading and aliases, round
 * trips through Properties, filling a configuration from command-line options, creating configured
 * plugin instances, and refusal of malformed input. Each test builds a fresh Conf, whose
 * constructor sets the aliases and defaults of the values it registers.
 */
package com.belridex.conf;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;

import serp.util.Options;

/**
 * The configuration framework.
 */
public class ConfigurationTest
{
    /**
     * A configuration with one value of each kind, set up like the
     * product's configurations.
     */
    static class Conf
        extends ConfigurationImpl
    {
        /**
         * Field initializers run after the super call and before the rest of the constructor body,
         * so every value is registered before its aliases are set.
         */
        final IntValue mode = addInt ("test.Mode");
        final BooleanValue managed = addBoolean ("test.Managed");
        final StringValue name = addString ("test.Name");
        final StringListValue groups = addStringList ("test.Groups");
        final PluginValue plugin = addPlugin ("test.Plugin");
        final PluginListValue listeners = addPluginList ("test.Listeners");

        Conf ()
        {
            super (false);
            // Aliases are flat alias/value pairs: "none" maps to "0" and "many" to "2". After a
            // mode of 0, getString () reports the alias "none".
            mode.setAliases (new String[] { "none", "0", "many", "2" });
            mode.setDefault ("many");
            mode.set (2);
            managed.setAliases (new String[] { "local", "false",
                "managed", "true" });
            // Aliasing "false" to null lets "false" mean no plugin, and "rec" is shorthand for the
            // Recorder class name.
            plugin.setAliases (new String[] { "false", null,
                "rec", Recorder.class.getName () });
            plugin.setDefault ("false");
            // Listeners share the plugin's alias pairs, so a "false" entry in the list names no
            // class and is dropped.
            listeners.setAliases (plugin.getAliases ());
        }
    }

    /**
     * A plugin that records the calls made on it.
     */
    public static class Recorder
        implements Configurable
    {
        /**
         * Records each call as a string, in call order, for the ordering check in
         * testCreateInstance.
         */
        final List calls = new ArrayList ();

        public void setLabel (String label)
        {
            calls.add ("Label=" + label);
        }

        public void startConfiguration ()
        {
            calls.add ("start");
        }

        public void setConfiguration (Configuration conf)
        {
            calls.add ("set");
        }

        public void endConfiguration ()
        {
            calls.add ("end");
        }
    }

    @Test
    public void testPropertiesAndAliases ()
    {
        Properties props = new Properties ();
        props.setProperty ("test.Mode", "none");
        props.setProperty ("test.Managed", "managed");
        // The expected array shows that list parsing trims spaces and drops the empty entry
        // between the two commas.
        props.setProperty ("test.Groups", "a, b,,c");
        // The comma inside the quotes stays part of the plugin's property string and does not
        // split it.
        props.setProperty ("test.Plugin", "rec(Label=x, Other=\"1,2\")");
        props.setProperty ("test.Listeners", "rec(Label=y),java.lang.Object,false");
        Conf conf = new Conf ();
        conf.fromProperties (props);

        assertEquals (0, conf.mode.get ());
        assertEquals ("none", conf.mode.getString ());
        assertTrue (conf.managed.get ());
        assertArrayEquals (new String[] { "a", "b", "c" }, conf.groups.get ());
        assertEquals (Recorder.class.getName (), conf.plugin.getClassName ());
        assertEquals ("Label=x, Other=\"1,2\"", conf.plugin.getProperties ());
        assertArrayEquals (new String[] { Recorder.class.getName (),
            "java.lang.Object" }, conf.listeners.getClassNames ());
        // Properties are kept per entry by position: the bare class name gets null.
        assertArrayEquals (new String[] { "Label=y", null },
            conf.listeners.getProperties ());
        assertSame (conf.plugin, conf.getValue ("test.Plugin"));
        assertNull (conf.getValue ("test.Unknown"));
        // Every registered value has a matching property descriptor.
        assertEquals (conf.getValues ().length,
            conf.getPropertyDescriptors ().length);

        // a blank string means the default; "false" aliases no class
        conf.mode.setString ("");
        assertEquals (2, conf.mode.get ());
        // A null plugin string clears the class, and getString then reports "false", the alias
        // that maps to null.
        conf.plugin.setString (null);
        assertNull (conf.plugin.getClassName ());
        assertEquals ("false", conf.plugin.getString ());

        Conf copy = new Conf ();
        // In the round trip, the listeners text shows that the "false" entry is gone and that
        // "rec" is written back in alias form.
        copy.fromProperties (conf.toProperties ());
        assertEquals (conf.toProperties (), copy.toProperties ());
        assertEquals ("rec(Label=y),java.lang.Object",
            copy.toProperties ().getProperty ("test.Listeners"));
    }

    @Test
    public void testPopulateFromCommandLine ()
        throws Exception
    {
        // The file named by -properties supplies test.Name, plus a mode that the command line then
        // overrides.
        File file = File.createTempFile ("conf", ".properties");
        file.deleteOnExit ();
        Properties props = new Properties ();
        props.setProperty ("test.Name", "fromFile");
        props.setProperty ("test.Mode", "none");
        FileOutputStream out = new FileOutputStream (file);
        props.store (out, null);
        out.close ();

        Options opts = new Options ();
        // Options may name a value by its full key (-test.Managed) or without the "test." prefix
        // (-Mode). The trailing non-option "arg" comes back as the remaining arguments.
        String[] rest = opts.setFromCmdLine (new String[] { "-properties",
            file.getPath (), "-Mode", "many", "-test.Managed", "true",
            "-IdeDir", "x", "arg" });
        Conf conf = new Conf ();
        Configurations.populateConfiguration (conf, opts);

        assertArrayEquals (new String[] { "arg" }, rest);
        assertEquals ("fromFile", conf.name.get ());
        // The command-line "many" wins over the file's "none", which gives 2.
        assertEquals (2, conf.mode.get ());
        assertTrue (conf.managed.get ());
        // options that name no value are left for the caller
        assertEquals ("x", opts.getProperty ("IdeDir"));
        // The options the configuration consumed are removed, and only IdeDir is left.
        assertEquals (1, opts.size ());

        // Pointing "p" at a file that does not exist must make population fail with
        // IllegalArgumentException.
        opts.setProperty ("p", file.getPath () + ".missing");
        try
        {
            Configurations.populateConfiguration (conf, opts);
            fail ();
        }
        catch (IllegalArgumentException iae)
        {
        }
    }

    @Test
    public void testCreateInstance ()
    {
        Conf conf = new Conf ();
        conf.plugin.setString ("rec(Label=hi)");
        Recorder rec = (Recorder) Configurations.createInstance
            (conf.plugin.getClassName (), conf.plugin.getProperties (), conf,
                getClass ().getClassLoader ());
        // Expected order: start, then the Label property, then the configuration, then end.
        assertEquals ("[start, Label=hi, set, end]", rec.calls.toString ());
        // A null class name yields null, whatever properties are given.
        assertNull (Configurations.createInstance (null, "Label=x", conf,
            null));
        try
        {
            Configurations.createInstance ("no.such.Class", null, conf, null);
            fail ();
        }
        catch (IllegalArgumentException iae)
        {
        }
    }

    @Test
    public void testErrors ()
    {
        Conf conf = new Conf ();
        try
        {
            // Each of these must be refused: an unclosed parenthesis, an extra closing
            // parenthesis, a mode name with no alias, and a property with no '='.
            conf.plugin.setString ("rec(Label=x");
            fail ();
        }
        catch (IllegalArgumentException iae)
        {
        }
        try
        {
            conf.listeners.setString ("rec(a=1)),x");
            fail ();
        }
        catch (IllegalArgumentException iae)
        {
        }
        try
        {
            conf.mode.setString ("lots");
            fail ();
        }
        catch (IllegalArgumentException iae)
        {
        }
        try
        {
            Configurations.parseProperties ("a=1,b");
            fail ();
        }
        catch (IllegalArgumentException iae)
        {
        }

        // Once the configuration is frozen, loading properties is refused with
        // IllegalStateException, even when the set is empty.
        conf.setFrozen (true);
        try
        {
            conf.fromProperties (new Properties ());
            fail ();
        }
        catch (IllegalStateException ise)
        {
        }
    }
}
