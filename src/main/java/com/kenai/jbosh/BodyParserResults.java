/*
 * Collects body attribute name and value pairs during parsing; a repeated name replaces the
 * earlier value.
 */
package com.kenai.jbosh;

import java.util.HashMap;
import java.util.Map;

/**
 * Results of a body parser operation.
 *
 */
final class BodyParserResults {

    private final Map<BodyQName, String> attrs =
            new HashMap<BodyQName, String>();

    BodyParserResults() {
    }

    void addBodyAttributeValue(final BodyQName name, final String value) {
        this.attrs.put(name, value);
    }

    Map<BodyQName, String> getAttributes() {
        // Returns the map itself, so callers can change it.
        return this.attrs;
    }

}
