package kodo.flatfile;

import java.io.File;
import java.util.Collection;

import kodo.conf.JDOConfiguration;
import kodo.meta.ClassMetaData;
import kodo.runtime.PersistenceManagerFactoryImpl;

/**
 *  Abstract base class for file handlers. Provides some default implementations
 *  to simplify development of custom file handlers.
 *
 */
public abstract class AbstractFileHandler
    implements FileHandler
{
    protected FlatFilePersistenceManagerFactory factory;

    public void setPersistenceManagerFactory(FlatFilePersistenceManagerFactory
        factory)
    {
        this.factory = factory;
    }

    public Collection load(ClassMetaData meta)
    {
        // The File is resolved again on every load, so a change to the connection URL takes effect
        // on the next read.
        File f = getFile(meta);
        // Whatever beginReading returns is the only context read and endReading receive;
        // subclasses may swap the File for a stream or reader here.
        Object state = beginReading(f, meta);
        Collection datas = read(meta, state);
        // endReading is skipped if read throws, so subclasses must not rely on it to release
        // resources.
        endReading(meta, state);
        return datas;
    }

    public void store(ClassMetaData meta, Collection datas)
    {
        File f = getFile(meta);
        // write receives the object returned here, which by default is the File itself.
        Object state = beginWriting(f, meta);
        write(meta, datas, state);
        // endWriting is skipped if write throws.
        endWriting(meta, state);
    }

    /**
     *  Return the File to read/write to for the given metadata. By default,
     *  this returns a File with the path
     *  <code><em>data-dir</em>/<em>classname</em></code>,
     *  where <i>data-dir</i> is the flat file database directory specified
     *  in the configuration ({@link JDOConfiguration#getConnectionURL}), and
     *  <i>classname</i> is the <code>meta.getDescribedType().getName()</code>.
     */
    protected File getFile(ClassMetaData meta)
    {
        // The cast assumes the factory set through setPersistenceManagerFactory is a
        // PersistenceManagerFactoryImpl; it fails if no factory has been set yet.
        JDOConfiguration conf =
            ((PersistenceManagerFactoryImpl) factory).getConfiguration();
        File baseDir = new File(conf.getConnectionURL());
        // One file per described class, named by its fully qualified class name, for example
        // data-dir/com.example.Person.
        return new File(baseDir, meta.getDescribedType().getName());
    }

    /**
     *  Called to begin reading for the given file. By default does nothing. The
     *  obect returned is passed to the {@link #read} method and the
     *  {@link #endReading} method.
     */
    protected Object beginReading(File file, ClassMetaData meta)
    {
        return file;
    }

    /**
     *  Read in the objects for the given class.
     */
    protected abstract Collection read(ClassMetaData meta, Object obj);

    /**
     *  Called to complete reading for the given file. By default does nothing.
     */
    protected void endReading(ClassMetaData meta, Object obj)
    {
    }

    /**
     *  Called to begin writing for the given file. By default, constructs
     *  parent directories. The
     *  obect returned is passed to the {@link #write} method and the
     *  {@link #endWriting} method.
     */
    protected Object beginWriting(File file, ClassMetaData meta)
    {
        // getParentFile returns null for a path without a parent, which would throw here.
        if (!file.getParentFile().exists())
            file.getParentFile().mkdirs();
        return file;
    }

    /**
     *  Write the objects for the given class.
     */
    protected abstract void write(ClassMetaData meta, Collection datas,
        Object obj);

    /**
     *  Called to complete writing for the given file. By default does nothing.
     */
    protected void endWriting(ClassMetaData meta, Object obj)
    {
    }
}
