package com.seldania.util;

import java.util.ArrayList;
import java.util.List;

public class MapOfLists<K, V> extends MapOfCollections<K, V, List<V>> {

	private static final long serialVersionUID = 1L;

	/**
	 * get returns a fresh empty list for missing keys.
	 */
	public MapOfLists() {
		super(true);
	}

	@Override
	protected List<V> newCollection() {
		return new ArrayList<V>();
	}

	@Override
	protected List<V> emptyCollection() {
		return new ArrayList<V>();
	}

}
