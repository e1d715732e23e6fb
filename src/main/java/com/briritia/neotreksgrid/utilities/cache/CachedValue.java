/*
 * Pairs a value with a freshness flag, both set once by the constructor and only read afterwards;
 * callers check isValid before trusting getValue.
 */
package com.briritia.neotreksgrid.utilities.cache;

public class CachedValue<T> {

    private T value;
    private boolean isValid;

    public CachedValue(T value, boolean isValid) {
        this.value = value;
        this.isValid = isValid;
    }

    public boolean isValid() {
        return isValid;
    }

    public T getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "CachedValue{" +
                "value=" + value +
                ", isValid=" + isValid +
                '}';
    }
}
