package com.seldania.util;

import java.util.HashSet;
import java.util.Set;

public class MapOfSets<K, V> extends MapOfCollections<K, V, Set<V>> {

	private static final long serialVersionUID = 1L;

	/**
	 * get returns a fresh empty set for missing keys.
	 */
	public MapOfSets() {
		super(true);
	}

	@Override
	protected Set<V> newCollection() {
		return new HashSet<V>();
	}

	@Override
	protected Set<V> emptyCollection() {
		return new HashSet<V>();
	}

}
