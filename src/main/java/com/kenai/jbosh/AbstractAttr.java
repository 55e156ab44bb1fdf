/*
 * Base for typed attribute wrappers that hold a single final value reference; equality, hash code,
 * string form and ordering all pass straight through to that value.
 */
package com.kenai.jbosh;

/**
 * Abstract data structure containing common functionality for an attribute
 * value.
 *
 */
abstract class AbstractAttr <T extends Comparable> implements Comparable {

    private final T value;

    protected AbstractAttr(final T aValue) {
        this.value = aValue;
    }

    public final T getValue() {
        return value;
    }

    @Override
    public boolean equals(final Object otherObj) {
        boolean result = false;

        if (otherObj != null && otherObj instanceof AbstractAttr) {
            AbstractAttr<T> other = (AbstractAttr<T>) otherObj;
            // Compares the values only, not the subclasses, so an AttrAccept and an AttrCharsets
            // holding the same string are equal.
            result = this.value.equals(other.value);
        }

        return result;
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

    @Override
    public int compareTo(final Object otherObj) {
        // Null sorts below this attribute (result 1); another AbstractAttr is compared by its
        // unwrapped value, and any other object goes straight to value.compareTo, for example a
        // raw String.
        return otherObj == null ? 1 : value.compareTo(otherObj instanceof AbstractAttr
                ? ((AbstractAttr) otherObj).value : otherObj);
    }

}
