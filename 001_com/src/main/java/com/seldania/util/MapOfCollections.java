/*
 * Keeps a HashMap from each key to a collection of values, with subclasses choosing the collection
 * type through newCollection and emptyCollection. add creates and stores a collection the first
 * time a key is used. get can return an unstored empty collection for an absent key instead of
 * null.
 */
package com.seldania.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class MapOfCollections<K, V, C extends Collection<V>> extends HashMap<K, C> {

	private static final long serialVersionUID = 1L;
	private boolean returnEmptyCollectionWhenNull;

	protected MapOfCollections(boolean returnEmptyCollectionWhenNull) {
		this.returnEmptyCollectionWhenNull = returnEmptyCollectionWhenNull;
	}

	protected MapOfCollections(boolean returnEmptyCollectionWhenNull, int initialCapacity) {
		super(initialCapacity);
		this.returnEmptyCollectionWhenNull = returnEmptyCollectionWhenNull;
	}

	public boolean contains(K key, V value) {
		Collection<V> collection = this.get(key);
		return collection != null && collection.contains(value);
	}

	protected abstract C newCollection();

	protected abstract C emptyCollection();

	public boolean add(K key, V value) {
		// Reads through super.get so that an absent key gives null here. The overridden get would
		// return an unstored empty collection, and the added value would be lost.
		C collection = super.get(key);
		if (collection == null) {
			collection = newCollection();
			this.put(key, collection);
		}
		return collection.add(value);
	}

	@Override
	public C get(Object key) {
		C result = super.get(key);
		return result == null && returnEmptyCollectionWhenNull ? emptyCollection() : result;
	}

	public Set<V> getValuesSet() {
		HashSet<V> set = new HashSet<V>();
		for (Collection<V> values : values()) {
			set.addAll(values);
		}
		return set;
	}

}
