package com.nostra13.universalimageloader.cache.memory;

import java.util.Collection;

/**
 * Base interface for memory cache. Provides abstraction for memory cache access.
 * 
 * @param <K> Used as cache key type
 * @param <V> Used as cached object type
 */
@Deprecated
public interface MemoryCacheAware<K, V> {

	/**
	 * Puts value into cache by key
	 * 
	 * @return <b>true</b> - if value was put into cache successfully, <b>false</b> - if value was <b>not</b> put into
	 *         cache
	 */
	boolean put(K key, V value);

	/** Returns value by key. If there is no value for key then null will be returned. */
	V get(K key);

	/** Removes item by key */
	V remove(K key);

	/** Returns all keys of cache */
	Collection<K> keys();

	/** Remove all items from cache */
	void clear();

}
