package kodo.jdbc.meta;

import com.belridex.meta.MetaDataParser;

/**
 * Provides an abstract interface that extends MetaDataParser, defining
 * the operation for associate a repository with the parser and back.
 *
 * @see MetaDataParser
 */
public interface MappingInfoParser
    extends MetaDataParser {

    /**
     * Gets the repository associated with this parser.
     */
    public MappingInfoRepository getRepository();

    /**
     * Sets the repository associated with this parser.
     */
    public void setRepository(MappingInfoRepository repos);
}
