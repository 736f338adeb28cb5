package kodo.jdbc.ide.meta.repos;

import com.belridex.ide.IdeException;
import com.belridex.ide.util.Storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kodo.jdbc.conf.JDBCConfiguration;
import kodo.jdbc.ide.schema.SchemaProvider;
import kodo.jdbc.meta.ClassMappingInfo;
import kodo.jdbc.meta.MappingInfoRepository;
import kodo.jdbc.meta.MappingRepository;
import kodo.meta.ClassMetaData;
import kodo.meta.JDOMetaDataParser;
import kodo.meta.JDOMetaDataSerializer;

import serp.util.Localizer;

/**
 * The workbench's model: the metadata of the mounted <code>.jdo</code>
 * files, their mapping info and the virtual schema. Mounted files and the
 * schema are kept between sessions in the storage directory.
 */
public class IdeMappingRepository
    extends MappingRepository
    implements SchemaProvider
{
    private static final Localizer _loc = Localizer.forPackage
        (IdeMappingRepository.class);
    /**
     * Storage key under which the mounted file paths are kept.
     */
    private static final String FILES = "files.mounted";

    private final JDBCConfiguration _conf;
    private final ClassLoader _loader;
    private final IdeSchemaFactory _schema;
    /**
     * Absolute files in mount order, with no duplicates.
     */
    private final List _files = new ArrayList ();
    private final Collection _fileListeners = new ArrayList ();
    private final Collection _metaListeners = new ArrayList ();

    /**
     * Mount the files stored by an earlier session.
     *
     * @param loader loads the classes the metadata names
     * @param dir storage directory holding the virtual schema
     */
    public IdeMappingRepository (JDBCConfiguration conf, ClassLoader loader,
        File dir)
    {
        super (conf);
        _conf = conf;
        _loader = loader;
        _schema = new IdeSchemaFactory (conf, new File (dir,
            "workbench.schema"));
        // The stored schema is read before the stored files are mounted.
        setSchemaGroup (_schema.readSchema ());

        String[] files = storage ().getArrayProperty (FILES);
        for (int i = 0; i < files.length; i++)
        {
            try
            {
                // The path is already in storage, so it is not remembered a second time. A file
                // that fails is logged and skipped, and its path stays stored.
                mount (new File (files[i]), false);
            }
            catch (Exception e)
            {
                getLog ().warn (_loc.get ("mount-failed", files[i], e), e);
            }
        }
    }

    private static Storage storage ()
    {
        return Storage.forClass (IdeMappingRepository.class);
    }

    /**
     * Parse the given <code>.jdo</code> file into the repository, with the
     * mapping info of its classes, and remember it for later sessions.
     */
    public void mountFile (File file)
        throws IOException
    {
        mount (file, true);
    }

    private synchronized void mount (File file, boolean remember)
        throws IOException
    {
        // An absolute path lets a relative and an absolute name for the same file count as one
        // file.
        file = file.getAbsoluteFile ();
        if (_files.contains (file))
            return;
        // A missing file or a directory is refused before the parser is touched.
        if (!file.isFile ())
            throw new IOException (_loc.get ("mount-nofile", file));

        JDOMetaDataParser parser = getDelegate ().getParser ();
        // The delegate's parser is shared, so it is cleared and given the workbench loader under
        // its own lock before each parse.
        synchronized (parser)
        {
            parser.clear ();
            parser.setClassLoader (_loader);
            parser.parse (file);
        }
        // The file is recorded only after parsing succeeds, so a parse error leaves nothing
        // remembered.
        _files.add (file);
        if (remember)
            storage ().addArrayProperty (FILES, file.getPath ());

        ClassMetaData[] metas = getMetaDatas (file);
        for (int i = 0; i < metas.length; i++)
            retrieveMappingInfo (metas[i]);
        for (Iterator itr = listeners (_fileListeners); itr.hasNext ();)
            ((FileRepositoryListener) itr.next ()).fileAdded (file);
        for (int i = 0; i < metas.length; i++)
            for (Iterator itr = listeners (_metaListeners); itr.hasNext ();)
                ((MetaDataListener) itr.next ()).addedMetaData (metas[i]);
    }

    /**
     * Remove the file and the metadata it holds from the repository.
     */
    public synchronized void unmountFile (File file)
    {
        file = file.getAbsoluteFile ();
        // A file that is not mounted is ignored.
        if (!_files.remove (file))
            return;
        storage ().removeArrayProperty (FILES, file.getPath ());

        // The metadata is collected before removal, so listeners still receive each class's
        // metadata.
        ClassMetaData[] metas = getMetaDatas (file);
        for (int i = 0; i < metas.length; i++)
            removeMetaData (metas[i].getDescribedType ());
        for (Iterator itr = listeners (_fileListeners); itr.hasNext ();)
            ((FileRepositoryListener) itr.next ()).fileRemoved (file);
        for (int i = 0; i < metas.length; i++)
            for (Iterator itr = listeners (_metaListeners); itr.hasNext ();)
                ((MetaDataListener) itr.next ()).removedMetaData (metas[i]);
    }

    public synchronized File[] getMountedFiles ()
    {
        return (File[]) _files.toArray (new File[_files.size ()]);
    }

    /**
     * The metadata read from the given file.
     */
    private ClassMetaData[] getMetaDatas (File file)
    {
        ClassMetaData[] metas = getDelegate ().getMetaDatas ();
        List found = new ArrayList ();
        for (int i = 0; i < metas.length; i++)
            if (metas[i].getSourceFile () != null && file.equals
                (metas[i].getSourceFile ().getAbsoluteFile ()))
                found.add (metas[i]);
        return (ClassMetaData[]) found.toArray
            (new ClassMetaData[found.size ()]);
    }

    private static Iterator listeners (Collection listeners)
    {
        synchronized (listeners)
        {
            // Listeners walk over a copy taken under the lock, so a callback may add or remove
            // listeners without disturbing the current walk.
            return new ArrayList (listeners).iterator ();
        }
    }

    public void addFileListener (FileRepositoryListener listener)
    {
        synchronized (_fileListeners)
        {
            _fileListeners.add (listener);
        }
    }

    public void removeFileListener (FileRepositoryListener listener)
    {
        synchronized (_fileListeners)
        {
            _fileListeners.remove (listener);
        }
    }

    public void addMetaDataListener (MetaDataListener listener)
    {
        synchronized (_metaListeners)
        {
            _metaListeners.add (listener);
        }
    }

    public void removeMetaDataListener (MetaDataListener listener)
    {
        synchronized (_metaListeners)
        {
            _metaListeners.remove (listener);
        }
    }

    /**
     * The mapping info of the given class, read through the mapping
     * factory when not yet known; null when it has none.
     */
    public ClassMappingInfo retrieveMappingInfo (ClassMetaData meta)
    {
        try
        {
            return getMappingInfo (meta);
        }
        catch (RuntimeException re)
        {
            // Any runtime failure yields null, which callers such as EditAction treat as having no
            // mapping.
            return null;
        }
    }

    /**
     * Write the metadata to its source file, with the other metadata of
     * that file for the classes of the same loader (the enhancer's own
     * loaders leave copies read from the file before).
     */
    public synchronized void save (ClassMetaData meta)
    {
        JDOMetaDataSerializer ser = new JDOMetaDataSerializer (_conf);
        ClassMetaData[] metas = getDelegate ().getMetaDatas ();
        // Metadata with no source file is written alone.
        for (int i = 0; i < metas.length; i++)
            if (meta.getSourceFile () != null && meta.getSourceFile ().equals
                (metas[i].getSourceFile ()) && meta.getDescribedType ().
                getClassLoader () == metas[i].getDescribedType ().
                getClassLoader ())
                ser.addMetaData (metas[i]);
        ser.addMetaData (meta);
        try
        {
            ser.serialize ();
        }
        catch (IOException ioe)
        {
            throw new IdeException (_loc.get ("save-failed", meta), ioe);
        }
    }

    /**
     * Store the mapping info through the configured mapping factory, with
     * the other known mapping info. The class's mapping resolved before is
     * dropped, so the tools map it again from this info.
     */
    public synchronized void save (ClassMappingInfo info)
    {
        MappingInfoRepository infos = getMappingInfoRepository ();
        infos.addMappingInfo (info);
        ClassMetaData[] metas = getDelegate ().getMetaDatas ();
        for (int i = 0; i < metas.length; i++)
            if (metas[i].getDescribedType ().getName ().equals
                (info.getClassName ()))
                removeFromCache (metas[i].getDescribedType ());
        _conf.getMappingFactoryInstance ().storeMappings (infos,
            getDelegate ());
    }

    /**
     * Store the virtual schema.
     */
    public synchronized void saveSchema ()
    {
        _schema.storeSchema (getSchemaGroup ());
    }
}
