/*
 * A mutable box for one value of any type, held in a public field.
 */
package com.galrotra.coredata.utils;

public class Holder<T> {
    public T value;
}
