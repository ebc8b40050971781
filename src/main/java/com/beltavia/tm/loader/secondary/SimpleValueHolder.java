/*
 * A mutable, serializable box around one object; equality and hash code depend only on the held
 * value.
 */
package com.beltavia.tm.loader.secondary;

import java.io.Serializable;

/**
 * Simple implementation of the ValueHolder.
 * @see ValueHolder
 *
 */
public class SimpleValueHolder implements ValueHolder, Serializable {

    private Object value;

    public SimpleValueHolder() {}
    public SimpleValueHolder(Object value) {
        this.value = value;
    }
    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Object newValue) {
        this.value = newValue;
    }

    @Override
    public boolean equals(Object obj) {
        if ((obj instanceof SimpleValueHolder)) {
            Object otherValue = ((SimpleValueHolder) obj).value;
            // The identity check also covers two null values, so two empty holders are equal.
            return (this.value == otherValue)
                ||
                (this.value != null && this.value.equals(otherValue));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // A null value hashes to 0, which agrees with equals treating null holders as equal.
        return value == null ? 0 : value.hashCode();
    }

    @Override
    public String toString() {
        return value == null ? "null" : value.toString();
    }
}
