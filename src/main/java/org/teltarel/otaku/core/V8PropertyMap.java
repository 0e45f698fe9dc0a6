/*
 * A String-keyed map that accepts null values, which Hashtable rejects. Non-null values are kept
 * in a Hashtable and the keys of null values in a separate set. Every write keeps a key in at most
 * one of the two, so size is their sum and lookups check the null set first. keySet, values and
 * entrySet return new collections that merge both parts, so adding to or removing from them leaves
 * the map unchanged.
 */
package org.teltarel.otaku.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class V8PropertyMap<V> implements Map<String, V> {

    /**
     * Keys go into this Hashtable, so a null key throws NullPointerException from put, get and
     * containsKey.
     */
    private Hashtable<String, V> map;
    private Set<String> nulls;

    V8PropertyMap() {
        map = new Hashtable<>();
        nulls = new HashSet<>();
    }

    @Override
    public int size() {
        return map.size() + nulls.size();
    }

    @Override
    public boolean isEmpty() {
        return map.isEmpty() && nulls.isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key) || nulls.contains(key);
    }

    @Override
    public boolean containsValue(Object value) {
        // The map contains a null value exactly when the null set holds at least one key.
        if (value == null && !nulls.isEmpty()) return true;
        if (value == null) return false;
        return map.containsValue(value);
    }

    @Override
    public V get(Object key) {
        if (nulls.contains(key)) return null;
        return map.get(key);
    }

    @Override
    public V put(String key, V value) {
        if (value == null) {
            if (map.containsKey(key)) {
                map.remove(key);
            }
            // Example: put("a", 1) followed by put("a", null) moves "a" from map to nulls; size
            // stays 1 and get("a") returns null. This branch returns null rather than the previous
            // value.
            nulls.add(key);
            return null;
        }
        if (nulls.contains(key)) {
            nulls.remove(key);
        }
        return map.put(key, value);
    }

    @Override
    public V remove(Object key) {
        if (nulls.contains(key)) {
            nulls.remove(key);
            // Removing a null-valued key and removing an absent key both return null.
            return null;
        } else {
            return map.remove(key);
        }
    }

    @Override
    public void putAll(Map<? extends String, ? extends V> m) {
        Iterator<? extends Entry<? extends String, ? extends V>> it
                = m.entrySet().iterator();
        while (it.hasNext()) {
            Entry<? extends String, ? extends V> next = it.next();
            // Each entry goes through put, so null values from m end up in the null set.
            put(next.getKey(), next.getValue());
        }
    }

    @Override
    public void clear() {
        map.clear();
        nulls.clear();
    }

    @Override
    public Set<String> keySet() {
        Set<String> res = new HashSet<>(map.keySet());
        res.addAll(nulls);
        return res;
    }

    @Override
    public Collection<V> values() {
        ArrayList<V> res = new ArrayList<>(map.values());
        // One null is appended per null-valued key, after all the non-null values.
        for (int i = 0; i < nulls.size(); i++) {
            res.add(null);
        }
        return res;
    }

    @Override
    public Set<Entry<String, V>> entrySet() {
        Set<Entry<String, V>> res = new HashSet<>(map.entrySet());
        for (String key : nulls) {
            // Null-valued keys get their own entry objects with a null value.
            Entry<String, V> entry = new AbstractMap.SimpleEntry<>(key, null);
            res.add(entry);
        }
        return res;
    }

}
