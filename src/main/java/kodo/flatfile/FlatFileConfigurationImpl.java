/*
 * Extends the JDO configuration with two plugin settings, the file handler and the sequence
 * factory, each with aliases and a default, and creates instances from them. Sequence factories
 * are cached per least-derived persistent class metadata in a map, with a separate slot for calls
 * made without metadata. The explicit setters fill the same caches, so a factory set before the
 * first lookup is returned instead of a newly created one. Reflection uses the class loader of
 * each plugin interface, which is looked up once and kept in a static field.
 */
package kodo.flatfile;

import com.belridex.conf.Configurations;
import com.belridex.conf.PluginValue;

import java.util.HashMap;
import java.util.Map;

import kodo.conf.JDOConfigurationImpl;
import kodo.meta.ClassMetaData;

/**
 *  Base flat-file configuration data object.
 *
 */
public class FlatFileConfigurationImpl
    extends JDOConfigurationImpl
    implements FlatFileConfiguration
{
    /**
     * Sequence factory returned when getSequenceFactoryInstance receives null metadata.
     */
    protected SequenceFactory seq;
    /**
     * Cache of sequence factories keyed by class metadata; getSequenceFactoryInstance reads and
     * writes it with the root persistent class metadata.
     */
    protected Map seqs = new HashMap();

    private final PluginValue fileHandlerPlugin = addPlugin(
        "kodo.flatfile.FileHandler");

    private final PluginValue sequenceFactoryPlugin;

    public FlatFileConfigurationImpl()
    {
        this(true);
    }

    public FlatFileConfigurationImpl(boolean loadDefaults)
    {
        // Passes false up, and defaults are loaded at the end of this constructor instead, after
        // both plugins below have been added and given aliases.
        super(false);

        // Pairs of short alias then class name. setDefault takes "serialization" and setClassName
        // its class, so serialization is the default handler.
        String[] aliases = new String[]
            {
                "serialization", "kodo.flatfile.SerializationFileHandler",
                "in-memory", "kodo.flatfile.InMemoryFileHandler"
            };
        fileHandlerPlugin.setAliases(aliases);
        fileHandlerPlugin.setDefault(aliases[0]);
        fileHandlerPlugin.setClassName(aliases[1]);

        sequenceFactoryPlugin = addPlugin("kodo.flatfile.SequenceFactory");
        aliases = new String[]
            {
                "default", "kodo.flatfile.SequenceFactoryImpl"
            };
        sequenceFactoryPlugin.setAliases(aliases);
        sequenceFactoryPlugin.setDefault(aliases[0]);
        sequenceFactoryPlugin.setClassName(aliases[1]);

        if (loadDefaults)
            loadDefaults();
    }

    public void setFileHandler(String fileHandler)
    {
        assertNotFrozen();
        fileHandlerPlugin.setString(fileHandler);
    }

    public String getFileHandler()
    {
        return fileHandlerPlugin.getString();
    }

    public FileHandler newFileHandlerInstance()
    {
        // Builds the handler from the plugin's class name and properties. The loader of the
        // FileHandler interface is resolved once and kept in the static fileHandlerClass.
        return (FileHandler) Configurations.createInstance(
            fileHandlerPlugin.getClassName(), fileHandlerPlugin.getProperties(),
            this, ((fileHandlerClass == null) ? (fileHandlerClass =
                classForName("kodo.flatfile.FileHandler")) : fileHandlerClass)
                .getClassLoader());
    }

    public void setSequenceFactory(String sequenceFactory)
    {
        assertNotFrozen();
        sequenceFactoryPlugin.setString(sequenceFactory);
    }

    public String getSequenceFactory()
    {
        return sequenceFactoryPlugin.getString();
    }

    public synchronized SequenceFactory getSequenceFactoryInstance(ClassMetaData meta)
    {
        // Walks to the least-derived persistent class so that every class in a hierarchy shares
        // one sequence factory, and a subclass and its base draw ids from the same sequence.
        if (meta != null) {
            while (meta.getPCSuperclass() != null)
                meta = meta.getPCSuperclassMetaData();
        }

        SequenceFactory s = null;
        if (meta == null)
            s = seq;
        else
            s = (SequenceFactory) seqs.get(meta);

        // On a cache miss, the metadata's SEQUENCE_FACTORY extension is tried first. If it yields
        // no class name, or there is no metadata, the configured plugin's class and properties are
        // used.
        if (s == null) {
            String className = null;
            String props = null;
            if (meta != null) {
                String plugin = meta.getStringExtension (
                        SEQUENCE_FACTORY);
                className = Configurations.getClassName(plugin);
                props = Configurations.getProperties(plugin);
            }
            if (className == null) {
                className = sequenceFactoryPlugin.getClassName();
                props = sequenceFactoryPlugin.getProperties();
            }
            s = (SequenceFactory) Configurations.createInstance (
                    className, props, this, ((sequenceFactoryClass == null)
                        ? (sequenceFactoryClass = classForName(
                                "kodo.flatfile.SequenceFactory"))
                        : sequenceFactoryClass).getClassLoader());
            // Caches the new factory in the slot it was looked up from, so later calls for the
            // same hierarchy reuse it.
            if (meta == null)
                seq = s;
            else
                seqs.put (meta, s);
        }

        return s;
    }

    public void setSequenceFactory (SequenceFactory seq)
    {
        assertNotFrozen();
        this.seq = seq;
    }

    /**
     * Stored under the metadata exactly as given, while lookups use the root class metadata.
     */
    public void setSequenceFactory (SequenceFactory seq, ClassMetaData meta)
    {
        assertNotFrozen();
        seqs.put (meta, seq);
    }

    static Class fileHandlerClass;
    static Class sequenceFactoryClass;
    /**
     * Rethrows ClassNotFoundException as the unchecked NoClassDefFoundError, so callers need no
     * checked handling.
     */
    static Class classForName(String className)
    {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
