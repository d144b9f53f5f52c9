/*
 * Access-ordered map that drops its least recently used entry once an insertion pushes its size
 * above the owning cache's capacity.
 */
package com.ellaza.android.net.cache;

import java.util.LinkedHashMap;
import java.util.Map;

class LruCacheMap extends LinkedHashMap {
	private CacheBase cache;

	LruCacheMap(CacheBase cache, int initialCapacity, float loadFactor,
			boolean accessOrder) {
		// Always uses 101, 0.75 and access order, whatever values are passed in.
		super(101, 0.75f, true);
		this.cache = cache;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry eldest) {
		// Capacity is read on every insert, so a new value applies from the next put.
		return size() > cache.capacity;
	}
}
