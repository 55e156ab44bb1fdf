/*
 * Wraps the charsets attribute and splits it into names for case-insensitive lookup.
 */
package com.kenai.jbosh;

/**
 * Charsets attribute implementation.
 *
 */
final class AttrCharsets extends AbstractAttr<String> {

    private final String[] charsets;

    private AttrCharsets(final String val) {
        super(val);
        // Only runs of spaces separate names: "UTF-8 ISO-8859-1" gives two entries, but tabs or
        // commas do not split.
        this.charsets = val.split("\\ +");
    }

    static AttrCharsets createFromString(final String val) {
        return val == null ? null : new AttrCharsets(val);
    }

    boolean isAccepted(final String name) {
        boolean result = false;
        for (String charset : charsets) {
            // Case is ignored and the whole name must match.
            if (charset.equalsIgnoreCase(name)) {
                result = true;
                break;
            }
        }
        return result;
    }

}
