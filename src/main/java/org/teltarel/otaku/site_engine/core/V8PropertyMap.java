/*
 * A Map that allows null values. Non-null values live in a Hashtable, which rejects nulls, and
 * keys whose value is null live in a separate set. put and remove keep each key in at most one of
 * the two, so every query combines both. keySet, values and entrySet return new collections built
 * from copies, so changing them leaves the map unchanged.
 */
package org.teltarel.otaku.site_engine.core;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

class V8PropertyMap<V> implements Map<String, V> {

  private Hashtable<String, V> map;
  private Set<String> nulls;

  V8PropertyMap() {
    map = new Hashtable<>();
    nulls = new HashSet<>();
  }

  public int size() {
    // The two stores never share a key, so adding their sizes counts each key once.
    return map.size() + nulls.size();
  }

  public boolean isEmpty() {
    return map.isEmpty() && nulls.isEmpty();
  }

  public boolean containsKey(Object key) {
    return map.containsKey(key) || nulls.contains(key);
  }

  public boolean containsValue(Object value) {
    // A null value exists exactly when the null-key set is non-empty.
    if (value == null && !nulls.isEmpty()) {
      return true;
    }
    if (value == null) {
      return false;
    }
    return map.containsValue(value);
  }

  public V get(Object key) {
    if (nulls.contains(key)) {
      return null;
    }
    return map.get(key);
  }

  public V put(String key, V value) {
    // The old value is returned only when a non-null value replaces a non-null one; for example,
    // put("a", 1) and then put("a", null) returns null.
    V result = null;
    if (value == null) {
      if (map.containsKey(key)) {
        map.remove(key);
      }
      nulls.add(key);
    } else {
      if (nulls.contains(key)) {
        nulls.remove(key);
      }
      result = map.put(key, value);
    }
    return result;
  }

  public V remove(Object key) {
    if (nulls.contains(key)) {
      nulls.remove(key);
      return null;
    }
    return map.remove(key);
  }

  public void putAll(Map<? extends String, ? extends V> m) {
    for (Map.Entry<? extends String, ? extends V> entry : m.entrySet()) {
      put(entry.getKey(), entry.getValue());
    }
  }

  public void clear() {
    map.clear();
    nulls.clear();
  }

  public Set<String> keySet() {
    HashSet<String> temp = new HashSet<>(map.keySet());
    temp.addAll(nulls);
    return temp;
  }

  public Collection<V> values() {
    ArrayList<V> temp = new ArrayList<>(map.values());
    // Adds one null for each key held in the null-key set.
    for (int i = 0; i < nulls.size(); i++) {
      temp.add(null);
    }
    return temp;
  }

  public Set<Map.Entry<String, V>> entrySet() {
    HashSet<Map.Entry<String, V>> entrySet = new HashSet<>(map.entrySet());
    for (String key : nulls) {
      // SimpleEntry carries the null value, since the Hashtable cannot hold one.
      entrySet.add(new AbstractMap.SimpleEntry<>(key, null));
    }
    return entrySet;
  }
}
