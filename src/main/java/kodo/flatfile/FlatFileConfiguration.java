package kodo.flatfile;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;

/**
 *  Configuration interface for the flat-file implementation.
 *
 */
public interface FlatFileConfiguration
    extends JDOConfiguration
{
    /**
     * Metadata extension key naming the {@link SequenceFactory} plugin
     * for a class.
     */
    public static final String SEQUENCE_FACTORY =
            "flatfile-sequence-factory";

    /**
     * Name of the log channel for flat-file operations.
     */
    public static final String LOG_FLATFILE_OPS = "kodo.flatfile.FileOps";

    /**
     * Fully-qualified class name or alias for the {@link FileHandler}
     * class.
     */
    public String getFileHandler();

    /**
     * Fully-qualified class name or alias for the {@link FileHandler}
     * class.
     */
    public void setFileHandler(String handler);

    /**
     * Return a new {@link FileHandler} instance.
     */
    public FileHandler newFileHandlerInstance();

    /**
     * Fully-qualified class name or alias for the {@link SequenceFactory}
     * class.
     */
    public String getSequenceFactory();

    /**
     * Fully-qualified class name or alias for the {@link SequenceFactory}
     * class.
     */
    public void setSequenceFactory(String factory);

    /**
     * Return the {@link SequenceFactory} for the least-derived persistent
     * class of the given metadata, creating and caching it on first use from
     * the metadata's {@link #SEQUENCE_FACTORY} extension or, failing that,
     * the configured sequence factory plugin.
     */
    public SequenceFactory getSequenceFactoryInstance(ClassMetaData meta);

    /**
     * Set the sequence factory used when no metadata is given.
     */
    public void setSequenceFactory(SequenceFactory seq);

    /**
     * Set the sequence factory for use specifically with the given metadata.
     */
    public void setSequenceFactory(SequenceFactory seq, ClassMetaData meta);

}
