package com.beltavia.tm.loader.secondary;

/**
 * A value holder is an object that holds any type of value inside it.
 * The value can be get anytime.
 *
 */
public interface ValueHolder {

    /**
     * Returns the value kept by this holder object.
     * It may be updated at any time.
     * @return The object stored inside.
     */
    public Object getValue();

    /**
     * Sets a new object inside this holder.
     * @param newValue the object to store
     */
    public void setValue(Object newValue);
}
