/*
 * Two-level HashMap addressed by an outer key and an inner key. put creates the inner map on first
 * use and returns the previous inner value, or null if there was none.
 */
package com.seldania.util;

import java.util.HashMap;
import java.util.Map;

public class MapOfMaps<K, DK, V> extends HashMap<K, Map<DK, V>> {

	private static final long serialVersionUID = 1L;

	public V get(K key, DK deepKey) {
		Map<DK, V> deepMap = get(key);
		return deepMap != null ? deepMap.get(deepKey) : null;
	}

	public V put(K key, DK deepKey, V value) {
		Map<DK, V> deepMap = get(key);
		if (deepMap == null) {
			deepMap = new HashMap<DK, V>();
			put(key, deepMap);
		}
		V oldValue = deepMap.get(deepKey);
		deepMap.put(deepKey, value);
		return oldValue;
	}

}
