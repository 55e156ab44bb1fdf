/*
 * Wraps the accept attribute and splits it into encoding names so a single name can be checked
 * against it.
 */
package com.kenai.jbosh;

/**
 * Implementation of the <tt>accept</tt> attribute.
 *
 */
final class AttrAccept extends AbstractAttr<String> {

    private final String[] encodings;

    private AttrAccept(final String val) {
        super(val);
        // Runs of whitespace or commas separate names, so "gzip, deflate" gives "gzip" and
        // "deflate".
        this.encodings = val.split("[\\s,]+");
    }

    static AttrAccept createFromString(final String val)
            throws BOSHException {
        // Null input gives null, not an exception.
        return val == null ? null : new AttrAccept(val);
    }

    boolean isAccepted(final String name) {
        boolean result = false;
        for (String encoding : encodings) {
            // Case is ignored, so "GZIP" matches "gzip".
            if (encoding.equalsIgnoreCase(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

}
