/*
 * Stores each class's data as one Java-serialized LinkedList in the file chosen by
 * AbstractFileHandler, replacing the file's contents on every write. read returns an empty set for
 * a missing or empty file; otherwise it deserializes the list, resolving classes through the
 * described type's loader first. Errors in either direction become fatal JDO exceptions through
 * Exceptions.handle.
 */
package kodo.flatfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;

import kodo.meta.ClassMetaData;

/**
 *  A file handler based on Java-serialization of a single linked list of
 *  declared objects.
 *
 */
public class SerializationFileHandler
    extends AbstractFileHandler
{
    protected Collection read(ClassMetaData meta, Object state)
    {
        FileInputStream fin = null;
        ObjectInputStream oin = null;
        try {
            File f = (File) state;
            // A missing or zero-length file counts as an empty database, as the FileHandler
            // contract asks.
            if (!f.exists() || f.length() == 0)
                return Collections.EMPTY_SET;

            fin = new FileInputStream(f);
            // resolve stored classes through the loader of the class they belong to
            final ClassLoader loader = meta.getDescribedType().getClassLoader();
            // The subclass lets classes that only the persistent class's loader can see be
            // resolved, falling back to default resolution when that loader fails.
            oin = new ObjectInputStream(fin) {
                protected Class resolveClass(ObjectStreamClass desc)
                    throws IOException, ClassNotFoundException
                {
                    try {
                        // Passing false loads the class without initializing it.
                        return Class.forName(desc.getName(), false, loader);
                    } catch (ClassNotFoundException cnfe) {
                        return super.resolveClass(desc);
                    }
                }
            };

            // the file holds the collection serialized by write
            return (Collection) oin.readObject();
        } catch (Exception e) {
            // Any failure, including a ClassCastException when the file holds something other than
            // a Collection, becomes a fatal JDO exception.
            throw Exceptions.handle(e, true);
        } finally {
            if (fin != null) {
                try { fin.close(); } catch (IOException ioe) { }
            }
            if (oin != null) {
                try { oin.close(); } catch (IOException ioe) { }
            }
        }
    }

    protected void write(ClassMetaData meta, Collection datas, Object state)
    {
        FileOutputStream fout = null;
        ObjectOutputStream oout = null;
        try {
            File f = (File) state;
            // Opening the stream truncates an existing file, so earlier contents are discarded.
            fout = new FileOutputStream(f);
            oout = new ObjectOutputStream(fout);
            // Copying into a LinkedList fixes the serialized collection type whatever collection
            // was passed in; the elements themselves must be serializable.
            LinkedList ll = new LinkedList(datas);
            oout.writeObject(ll);
            oout.flush();
            fout.flush();
            fout.close();
            // Nulling fout after a successful close skips the second close in finally, which then
            // only runs after a failure.
            fout = null;
        } catch (Exception e) {
            throw Exceptions.handle(e, true);
        } finally {
            if (fout != null)
                try { fout.close(); } catch (IOException ioe) { }
        }
    }
}
