package com.kenai.jbosh;

/**
 * Parser for the BOSH body message XML element(s).
 *
 */
interface BodyParser {

    /**
     * Parses the raw XML message into a <tt>StaticBody</tt> object
     * representation.
     *
     * @param xml text containing the raw XML
     * @return static body instance representing the supplied XML
     * @throws BOSHException on parse error
     */
    BodyParserResults parse(String xml) throws BOSHException;

}
