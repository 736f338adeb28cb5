package kodo.jdbc.meta;

import com.belridex.meta.MetaDataSerializer;

/**
 * Used to read and write mapping info.
 *
 */
public interface MappingInfoSerializer extends MetaDataSerializer {

    /**
     * Return the repository this serializer uses for data storage.
     */
    public MappingInfoRepository getRepository();

    /**
     * Set the repository to use for data storage.
     */
    public void setRepository(MappingInfoRepository repos);

    /**
     * Clear out the repository.
     */
    public void clear();
}
