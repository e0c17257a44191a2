/*
 * Map of TreeSets, so a key's values must be comparable by natural ordering. The no-argument
 * constructor makes absent keys read as an empty set.
 */
package com.seldania.util;

import java.util.SortedSet;
import java.util.TreeSet;

public class MapOfTreeSets<K, V> extends MapOfCollections<K, V, SortedSet<V>> {

	private static final long serialVersionUID = 1L;

	public MapOfTreeSets() {
		super(true);
	}

	public MapOfTreeSets(boolean returnEmptyCollectionWhenNull) {
		super(returnEmptyCollectionWhenNull);
	}

	@Override
	protected SortedSet<V> newCollection() {
		return new TreeSet<V>();
	}

	@Override
	protected SortedSet<V> emptyCollection() {
		return new TreeSet<V>();
	}

}
