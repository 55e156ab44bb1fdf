package com.kenai.jbosh;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Object representation of a BOSH protocol body message.
 */
public abstract class AbstractBody {

    /**
     * Creates a new instance of AbstractBody.
     */
    AbstractBody() {
    }

    /**
     * Gets an unmodifiable set of qualified attribute names.
     *
     * @return unmodifiable set consisting of the qualified attribute
     *  names defined for this body
     */
    public final Set<BodyQName> getAttributeNames() {
        // getAttributes() is called on every use, so each subclass decides whether the map is
        // built once or per call.
        Map<BodyQName, String> attrs = getAttributes();
        // The set is a key view of that map. It follows later changes to the map and cannot itself
        // be used to change it.
        return Collections.unmodifiableSet(attrs.keySet());
    }

    /**
     * Gets the attribute value for the given name, using the
     * conventions defined in
     * {@link Map#get(java.lang.Object) Map.get(Object)}.
     *
     * @param attr name of the attribute value to be returned
     * @return value of the specified attribute
     */
    public final String getAttribute(BodyQName attr) {
        Map<BodyQName, String> attrs = getAttributes();
        // Returns null for an absent name. It also returns null for a name mapped to null, if the
        // subclass map allows that.
        return attrs.get(attr);
    }

    /**
     * Gets the "body" body qualified name.
     *
     * @return body body qualified name.
     */
    static BodyQName getBodyQName() {
        return BodyQName.createBOSH("body");
    }

    /**
     * Gets the map of BOSH-specific qualified attribute names to those
     * values.  Returned map must be unmodifiable (the result of
     * {@link Collections#unmodifiableMap(Map)}).
     *
     * @return the attributes for this body
     */
    public abstract Map<BodyQName, String> getAttributes();

    /**
     * Convert this body to an XML representation suitable for use wrapped in or
     * with a BOSH protocol message.
     * 将此主体转换为一个XML表示适合使用包裹在或与BOSH协议信息。
     *
     * @return XML text representing this body 表示这个身体的XML文本
     */
    public abstract String toXML();
}
