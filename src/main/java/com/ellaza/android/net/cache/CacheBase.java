package com.ellaza.android.net.cache;

import java.io.File;

/**
 * A memory cache of at most capacity entries, evicting the least recently used (LruCacheMap), with
 * an optional disk root for the subclass to keep files in. Whenever a root is set, the files the
 * policy ejects are deleted from it.
 */
public abstract class CacheBase<K, V> {
	public interface DiskCachePolicy {
		boolean eject(File f);
	}

	int capacity;
	private final LruCacheMap map;
	private final DiskCachePolicy diskPolicy;
	private File cacheRoot;

	protected CacheBase(File cacheRoot, DiskCachePolicy policy, int capacity) {
		this.capacity = capacity;
		this.diskPolicy = policy;
		map = new LruCacheMap(this, capacity, 0.75f, true);
		setCacheRoot(cacheRoot);
	}

	@SuppressWarnings("unchecked")
	public synchronized V get(K key) {
		return (V) map.get(key);
	}

	@SuppressWarnings("unchecked")
	public synchronized void put(K key, V value) {
		map.put(key, value);
	}

	public synchronized void removeAll() {
		map.clear();
	}

	/**
	 * 1 when the key is in memory, 3 when it is not.
	 */
	public synchronized int getStatus(K key) {
		return map.containsKey(key) ? 1 : 3;
	}

	public File getCacheRoot() {
		return cacheRoot;
	}

	public void setCacheRoot(File cacheRoot) {
		this.cacheRoot = cacheRoot;
		if (cacheRoot != null && diskPolicy != null) {
			File[] files = cacheRoot.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (diskPolicy.eject(files[i])) {
						files[i].delete();
					}
				}
			}
		}
	}
}
