package kodo.meta;

import kodo.util.UserException;

/**
 * Thrown when no metadata can be found for a class or object id that must have it.
 */
public class JDOMetaDataNotFoundException
    extends UserException
{
    public JDOMetaDataNotFoundException (String msg)
    {
        super (msg);
    }

    /**
     * Passes the failed argument on to UserException together with the message.
     */
    public JDOMetaDataNotFoundException (String msg, Object failed)
    {
        super (msg, failed);
    }
}
