package com.briritia.utils.collections;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * The Map methods work on whole collections per key. The methods declared here work on single
 * values inside those collections.
 */
public interface ICollectionMap<K, V> extends Map<K, Collection<V>>, Serializable {

    /**
     * Adds single value inside a key
     */
    public void add(K key, V value);

    /**
     * Adds multiple value inside a key
     */
    public void addAll(K key, Collection<V> values);

    /**
     * Removes a value in specified key
     */
    public void removeValue(K key, V value);

    /**
     * Removes all values inside a key
     */
    public void removeAll(K key, Collection<V> values);

    /**
     * Checks if contains value in key
     */
    public boolean containsValue(K key, V value);

    /**
     * Returns the size of collection present in specified key, or -1 if there is none
     */
    public int size(K key);

    /**
     * Returns true if the specified key has no values or no collection at all
     */
    public boolean isEmpty(K key);

    /**
     * Clear values within a key.
     */
    public void clear(K key);

    /**
     * Get a set with all values inside the map
     */
    public Collection<V> allValues();
}
