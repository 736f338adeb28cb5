package kodo.flatfile;

import java.util.Collection;

import kodo.meta.ClassMetaData;

/**
 *  <p>Interface for reading and writing persistent objects to files.</p>
 *
 *  <p>Note that for all purposes where proper (e.g. version checking), this
 *  file handler will treat the most recently saved object as being
 *  in the database. This means that if you create a new object in one PM and
 *  save it, then modify it in another (but do not attempt to commit), the
 *  database will contain the modified version; it is not protected at all
 *  from that scenario.</p>
 *
 *  <p>Implementations should not spend a lot of time optimizing -- this is used
 *  for simple testing and demonstration apps only.</p>
 *
 *  <p>If the database file cannot be found or contains invalid (or no) data,
 *  treat it as empty.</p>
 */
public interface FileHandler
{
    /**
     *  This method is called immediately after construction on the handler.
     */
    public void setPersistenceManagerFactory(FlatFilePersistenceManagerFactory
        factory);

    /**
     *  Loads the data from the given class.
     */
    public Collection load(ClassMetaData meta);

    /**
     *  Writes the given datas to the database, completely discarding whatever
     *  was there before.
     */
    public void store(ClassMetaData meta, Collection datas);
}
