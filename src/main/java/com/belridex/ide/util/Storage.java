package com.belridex.ide.util;

import com.belridex.ide.IdeException;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import serp.util.Strings;
import serp.util.TypedProperties;

/**
 * A simple properties file to store classes and class input to be used
 * later.
 */
public class Storage
    extends TypedProperties
{
    /**
     * The separator for array values.
     */
    public static final String SEP = "!@!";

    /**
     * Each class gets a file named after it, such as "com.x.Foo.storage".
     */
    private static final String EXT = ".storage";

    private static File ROOT = null;

    /**
     * Set the root directory for the storage properties.
     */
    public synchronized static void initialize(File root)
    {
        // initialize may run only once, and root must be an existing directory. The path is made
        // absolute now, against the current directory.
        if (ROOT != null)
            throw new IllegalStateException();
        if (!root.isDirectory())
            throw new IllegalArgumentException(root.toString());
        ROOT = root.getAbsoluteFile();
    }

    /**
     * Construct with the given file.
     */
    public Storage(File f, String header)
    {
        _file = f;
        _header = header;
        // A missing file leaves the properties empty. Nothing is written until the first change.
        load();
    }

    /**
     * Return true if the given array property has the given entry.
     */
    public synchronized boolean hasArrayProperty(String key, String token)
    {
        // Matches whole entries only, each followed by SEP in the stored value.
        return (SEP + this.getProperty(key, "")).indexOf(SEP + token + SEP) >= 0;
    }

    /**
     * Return the array of string values in the property with the given key.
     */
    public synchronized String[] getArrayProperty(String key)
    {
        String prop = this.getProperty(key);
        if (prop == null || prop.trim().equals(""))
            return new String[0];
        return Strings.split(prop, SEP, 0);
    }

    /**
     * Append the given token to the array value with the given key.
     */
    public synchronized void addArrayProperty(String key, String token)
    {
        String prop = this.getProperty(key);
        // Every token, including the last, is followed by SEP, for example "a!@!b!@!". Duplicates
        // are not checked and are appended again.
        String newProp = new StringBuffer().append(token).append(SEP).toString();

        if (prop != null && !"".equals(prop.trim()))
            newProp = new StringBuffer().append(prop).append(newProp).toString();
        
        this.setProperty(key, newProp);
    }

    /**
     * Remove the given token from the array value with the given key.
     */
    public synchronized void removeArrayProperty(String key, String token)
    {
        String prop = this.getProperty(key);
        if (token != null && prop != null && !"".equals(prop.trim())) {
            // Removes the first whole entry together with the SEP after it, so "a!@!b!@!" without
            // "a" becomes "b!@!". An absent token changes nothing.
            int index = (SEP + prop).indexOf(SEP + token + SEP);
            StringBuffer buf = new StringBuffer();
            if (index >= 0) {
                buf.append(prop.substring(0, index));
                buf.append(prop.substring(index + SEP.length() + token.length()));
                this.setProperty(key, buf.toString());
            }
        }
    }

    public synchronized Object setProperty(String key, String value)
    {
        // The file is rewritten and listeners are told only when the value really changes. Saving
        // comes first; if it throws, the in-memory value has already changed and no event fires.
        Object oldVal = super.setProperty(key, value);
        if ((oldVal == null && value != null) ||
            (oldVal != null && !oldVal.equals(value))) {
            save();
            fireChangeEvent(key, oldVal, value);
        }
        return oldVal;
    }

    public String removeProperty(String key)
    {
        // Goes through setProperty so that saving and events apply.
        return (String) setProperty(key, null);
    }

    /**
     * Fire an event of a change to the given properties.
     */
    protected void fireChangeEvent(String property, Object oldVal, Object newVal)
    {
        PropertyChangeEvent pce = new PropertyChangeEvent(this, property, oldVal, newVal);
        // Listeners run while the caller holds this storage's lock. A listener must not add or
        // remove listeners during the callback, or the iteration fails.
        for (Iterator i = _listeners.iterator(); i.hasNext();)
            ((PropertyChangeListener) i.next()).propertyChange(pce);
    }

    /**
     * Add change listener.
     */
    public synchronized void addChangeListener(PropertyChangeListener listener)
    {
        // Duplicates, judged by equals, are ignored.
        if (!_listeners.contains(listener))
            _listeners.add(listener);
    }

    /**
     * Remove change listener.
     */
    public synchronized boolean removeChangeListener(PropertyChangeListener listener)
    {
        return _listeners.remove(listener);
    }

    /**
     * Save the properties to the file.
     */
    private void save()
    {
        try {
            // The whole file is rewritten each time, with the header stored as a comment.
            if (_file.exists())
                _file.delete();
            OutputStream os = new BufferedOutputStream(new FileOutputStream(_file));
            store(os, _header);
            os.flush();
            os.close();
        }
        catch (IOException ioe) {
            throw new IdeException(ioe);
        }
    }

    /**
     * Load the properties from the file.
     */
    private void load()
    {
        if (!_file.exists())
            return;
        try {
            InputStream is = new BufferedInputStream(new FileInputStream(_file));
            load(is);
            is.close();
        }
        catch (IOException ioe) {
            throw new IdeException(ioe);
        }
    }

    /**
     * The storage for a given class.
     */
    public static Storage forClass(Class c)
    {
        // initialize must be called first.
        if (ROOT == null)
            throw new IllegalStateException("initialize");
        // One instance is cached per class name for the life of the JVM. Classes with the same
        // name share it.
        Storage storage = (Storage) _storages.get(c.getName());
        if (storage != null)
            return storage;

        File f = new File(ROOT, new StringBuffer().append(c.getName()).
            append(EXT).toString());
        storage = new Storage(f, c.getName());
        _storages.put(c.getName(), storage);
        return storage;
    }

    private File _file;
    private String _header;
    private List _listeners = new ArrayList();

    private static Map _storages = new HashMap();
}
