/*
 * Maps each key to a collection of values and creates that collection on the first add for the
 * key. The map and collection classes are chosen at construction, either through the two enums or
 * as explicit classes. Both are instantiated by reflection through their no-argument constructors.
 * The per-key methods look up a key's collection and act on it, while the Map methods delegate
 * straight to the backing map. If a class cannot be instantiated, its stack trace is printed and
 * HashMap or ArrayList is used instead.
 */
package com.briritia.utils.collections;

import android.support.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.WeakHashMap;

public class CollectionMap<K, V> implements ICollectionMap<K, V>, Serializable {

    private static final long serialVersionUID = -1L;

    public static enum MAP_TYPE {
        HASH_MAP, TREE_MAP, WEAK_HASH_MAP, LINKED_HASH_MAP
    }

    public static enum COLLECTION_TYPE {
        ARRAY_LIST, LINKED_LIST, HASH_SET, LINKED_HASH_SET, TREE_SET
    }

    /**
     * Backing map, assigned once during construction from mapClazz and read by every other method.
     */
    Map<K, Collection<V>> map = null;
    private Class<Map<K, Collection<V>>> mapClazz = null;
    private Class<Collection<V>> collectionClazz = null;

    /**
     * Constructor.
     *
     * @param mapType
     *            Type of Map.
     * @param collectionType
     *            Type of Collection.
     */
    public CollectionMap(MAP_TYPE mapType, COLLECTION_TYPE collectionType) {
        // Each branch creates a throwaway instance only to obtain its runtime class; a null
        // mapType falls through to HashMap.
        if (MAP_TYPE.HASH_MAP == mapType) {
            this.mapClazz = (Class<Map<K, Collection<V>>>) (Class) new HashMap<K, Collection<V>>()
                    .getClass();
        } else if (MAP_TYPE.TREE_MAP == mapType) {
            this.mapClazz = (Class<Map<K, Collection<V>>>) (Class) new TreeMap<K, Collection<V>>()
                    .getClass();
        } else if (MAP_TYPE.LINKED_HASH_MAP == mapType) {
            this.mapClazz = (Class<Map<K, Collection<V>>>) (Class) new LinkedHashMap<K, Collection<V>>()
                    .getClass();
        } else if (MAP_TYPE.WEAK_HASH_MAP == mapType) {
            this.mapClazz = (Class<Map<K, Collection<V>>>) (Class) new WeakHashMap<K, Collection<V>>()
                    .getClass();
        } else {
            this.mapClazz = (Class<Map<K, Collection<V>>>) (Class) new HashMap<K, Collection<V>>()
                    .getClass();
        }

        // Same pattern for the value collection, and a null collectionType yields ArrayList. Set
        // types drop duplicate values per key, and TREE_SET without a comparator needs mutually
        // comparable values.
        if (COLLECTION_TYPE.ARRAY_LIST == collectionType) {
            this.collectionClazz = (Class<Collection<V>>) (Class) new ArrayList<V>().getClass();
        } else if (COLLECTION_TYPE.LINKED_LIST == collectionType) {
            this.collectionClazz = (Class<Collection<V>>) (Class) new LinkedList<V>().getClass();
        } else if (COLLECTION_TYPE.HASH_SET == collectionType) {
            this.collectionClazz = (Class<Collection<V>>) (Class) new HashSet<V>().getClass();
        } else if (COLLECTION_TYPE.LINKED_HASH_SET == collectionType) {
            this.collectionClazz = (Class<Collection<V>>) (Class) new LinkedHashSet<V>().getClass();
        } else if (COLLECTION_TYPE.TREE_SET == collectionType) {
            this.collectionClazz = (Class<Collection<V>>) (Class) new TreeSet<V>().getClass();
        } else {
            this.collectionClazz = (Class<Collection<V>>) (Class) new ArrayList<V>().getClass();
        }
        // Must run after mapClazz is assigned, because getMapObject reads it.
        this.map = getMapObject();
    }

    /**
     * Constructor.
     *
     * @param aMapClazz
     *            Class of Map.
     * @param aCollectionClazz
     *            Class of Collection.
     */
    public CollectionMap(Class<Map<K, Collection<V>>> aMapClazz,
            Class<Collection<V>> aCollectionClazz) {
        // Either class may be null; getMapObject and getCollectionInstance then fall back to
        // HashMap and ArrayList.
        this.mapClazz = aMapClazz;
        this.collectionClazz = aCollectionClazz;
        this.map = getMapObject();
    }

    /**
     * Constructor.
     */
    public CollectionMap() {
        this((Class<Map<K, Collection<V>>>) (Class) new HashMap<K, Collection<V>>().getClass(),
                (Class<Collection<V>>) (Class) new ArrayList<V>().getClass());
    }


    @Override
    public void add(K key, V value) {
        // If the key is absent or mapped to null, a new collection is created and stored before
        // the value is added. With ArrayList, adding v twice under k gives [v, v]; with HASH_SET
        // it gives [v].
        Collection<V> set = this.map.get(key);

        if (set == null) {
            set = getCollectionInstance();
            this.map.put(key, set);
        }

        set.add(value);
    }


    @Override
    public void addAll(K key, Collection<V> values) {
        // Same lazy creation as add, so even an empty values argument leaves an empty collection
        // stored under the key and makes containsKey true.
        Collection<V> set = this.map.get(key);

        if (set == null) {
            set = getCollectionInstance();
            this.map.put(key, set);
        }

        set.addAll(values);
    }


    @Override
    public void removeValue(K key, V value) {
        // A missing key is ignored, and removing the last value leaves an empty collection under
        // the key rather than removing the key.
        Collection<V> set = this.map.get(key);

        if (set != null) {
            set.remove(value);
        }
    }


    @Override
    public void removeAll(K key, Collection<V> values) {
        Collection<V> set = this.map.get(key);

        if (set != null) {
            set.removeAll(values);
        }
    }


    @Override
    public boolean containsValue(K key, V value) {
        // A key mapped to null, as after put(key, null), is treated like a missing key.
        if(this.map.containsKey(key) && this.map.get(key) != null) {
            return this.map.get(key).contains(value);
        }
        return false;
    }


    @Override
    public int size(K key) {
        // Returns -1, not 0, when the key is absent or mapped to null, so callers can tell that
        // case apart from an existing empty collection.
        if(this.map.containsKey(key) && this.map.get(key) != null) {
            return this.map.get(key).size();
        }
        return -1;
    }


    @Override
    public boolean isEmpty(K key) {
        // Absent, null-mapped and empty collections all report true here, unlike size(key).
        if(this.map.containsKey(key) && this.map.get(key) != null) {
            return this.map.get(key).size() == 0;
        }
        return true;
    }


    @Override
    public void clear(K key) {
        // Empties the key's collection but keeps the key mapped; remove(key) drops the key itself.
        if(this.map.containsKey(key) && this.map.get(key) != null) {
            this.map.get(key).clear();
        }
    }


    @Override
    public Collection<V> allValues() {
        // The result is a fresh instance of the per-key collection class. With a set type, a value
        // stored under two keys appears once; with ArrayList it appears twice.
        Collection<V> result = getCollectionInstance();
        Collection<Collection<V>> values = values();
        Iterator<Collection<V>> it = values.iterator();

        while (it.hasNext()) {
            Collection<V> temp = (Collection<V>) it.next();

            if ((temp != null) && !temp.isEmpty()) {
                result.addAll(temp);
            }
        }
        return result;
    }

    /**
     * Reflection needs a public no-argument constructor. Any Exception from newInstance is printed
     * and swallowed, which leaves map null and triggers the HashMap fallback.
     */
    private Map<K, Collection<V>> getMapObject() {
        Map<K, Collection<V>> map = null;
        if (this.mapClazz != null) {
            try {
                map = this.mapClazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (map == null) {
            map = getDefaultMap();
        }
        return map;
    }

    private Map<K, Collection<V>> getDefaultMap() {
        return new HashMap<K, Collection<V>>();
    }

    /**
     * Called for every new key and by allValues; on a reflection failure it prints the stack trace
     * on each call and returns an ArrayList.
     */
    private Collection<V> getCollectionInstance() {
        Collection<V> coll = null;
        if (this.collectionClazz != null) {
            try {
                coll = this.collectionClazz.newInstance();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (coll == null) {
            coll = getDefaultCollection();
        }
        return coll;
    }

    private Collection<V> getDefaultCollection() {
        return new ArrayList<V>();
    }

    private static final char LINE_BREAK = '\n';

    @SuppressWarnings("unused")
    public String toReadableString() {
        StringBuilder sb = new StringBuilder(100);
        Set<K> keys = this.map.keySet();

        // Keys come in the backing map's iteration order, for example insertion order for
        // LINKED_HASH_MAP and sorted order for TREE_MAP. Each key gets a dashed separator and a
        // header, then one tab-indented line per value, and a null-mapped key prints only its
        // header.
        for (K key : keys) {
            sb.append(LINE_BREAK).append(
                    "-------------------------------------------------------");
            sb.append(LINE_BREAK).append("Key = ").append(key).append(':').append(LINE_BREAK);
            Collection<V> values = get(key);
            if (values == null) {
                continue;
            }

            for (V origValue : values) {
                String value = String.valueOf(origValue);
                sb.append(LINE_BREAK).append('\t').append(value);
            }
        }
        return sb.toString();
    }


    /**
     * Map methods.
     */

    @Override
    public int size() {
        return map.size();
    }


    @Override
    public boolean isEmpty() {
        return map.isEmpty();
    }


    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }


    @Override
    public boolean containsValue(Object value) {
        // Map-level lookup that compares the argument against whole per-key collections, not
        // single values; containsValue(key, value) searches inside one key.
        return map.containsValue(value);
    }


    @Override
    public Collection<V> get(Object key) {
        return map.get(key);
    }


    @Override
    public Collection<V> put(K key, Collection<V> value) {
        // Replaces the key's whole collection and returns the previous one or null; put(key, null)
        // creates the null-mapped state that the per-key methods tolerate.
        return map.put(key, value);
    }


    @Override
    public Collection<V> remove(Object key) {
        return map.remove(key);
    }


    @Override
    public void putAll(@NonNull Map<? extends K, ? extends Collection<V>> t) {
        map.putAll(t);
    }


    @Override
    public void clear() {
        map.clear();
    }


    @NonNull
    @Override
    public Set<K> keySet() {
        return map.keySet();
    }


    @NonNull
    @Override
    public Collection<Collection<V>> values() {
        // Returns the per-key collections themselves, not the flattened values; allValues builds a
        // flattened collection.
        return map.values();
    }


    @NonNull
    @Override
    public Set<Entry<K, Collection<V>>> entrySet() {
        return map.entrySet();
    }

}
