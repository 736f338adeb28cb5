/*
 * An exception for a data store object or id that was not found; when serialized, it keeps itself
 * only if its failed object is serializable.
 */
package kodo.util;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.jdo.JDOObjectNotFoundException;

import serp.util.Localizer;

/**
 * No object exists in the data store for the failed object or id.
 */
public class ObjectNotFoundException
    extends JDOObjectNotFoundException
    implements Serializable
{
    private static final Localizer _loc = Localizer.forPackage
        (ObjectNotFoundException.class);

    public ObjectNotFoundException (Object failed)
    {
        // The message is the localized not-found text, built with the failed object.
        this (_loc.get ("not-found", failed), failed);
    }

    public ObjectNotFoundException (String msg, Object failed)
    {
        super (msg, failed);
    }

    public Object writeReplace ()
        throws ObjectStreamException
    {
        // Otherwise a new exception with the same message carries the replacement from
        // Exceptions.replaceFailedObject.
        if (Exceptions.isSerializable (getFailedObject ()))
            return this;
        return new ObjectNotFoundException (getMessage (),
            Exceptions.replaceFailedObject (getFailedObject ()));
    }
}
