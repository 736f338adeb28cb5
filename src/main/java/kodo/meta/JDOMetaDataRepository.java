package kodo.meta;

import kodo.conf.JDOConfiguration;
import kodo.util.ImplHelper;

/**
 * The metadata of the persistent classes of one configuration, parsed or generated on
 * demand.
 */
public interface JDOMetaDataRepository
    extends ImplHelper.RegisterClassListener
{
    /**
     * The configuration this repository holds metadata for.
     */
    public JDOConfiguration getConfiguration ();

    public JDOMetaDataParser getParser ();

    public void setParser (JDOMetaDataParser parser);

    public JDOMetaDataGenerator getGenerator ();

    public void setGenerator (JDOMetaDataGenerator generator);

    /**
     * The level of validation of resolved metadata, one of the ClassMetaData VALIDATE_ constants.
     */
    public int getValidate ();

    /**
     * Takes one of the ClassMetaData VALIDATE_ constants, as the getter returns.
     */
    public void setValidate (int validate);

    public ClassMetaData getMetaData (Class cls, ClassLoader pmLoader,
        boolean mustExist);

    public ClassMetaData getEmbeddedMetaData (ClassMetaData owner, int field);

    public ClassMetaData[] getMetaDatas ();

    public boolean hasMetaData (Class cls);

    public void addMetaData (ClassMetaData meta);

    public boolean removeMetaData (ClassMetaData meta);

    public boolean removeMetaData (Class cls);

    public ClassMetaData getMetaData (Object oid, ClassLoader pmLoader,
        boolean mustExist);

    public ClassMetaData[] getMetaDatas (Class cls, boolean impls,
        ClassLoader pmLoader, boolean mustExist);

    public void clear ();
}
