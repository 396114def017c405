package com.other;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxEntries entries: adding one more drops the entry used least
 * recently. Access is synchronized, since requests share it.
 */
public class LruCache<K, V>
{
	private LinkedHashMap<K, V> mMap;

	public LruCache(final int maxEntries)
	{
		// The true flag orders entries by access, so get() also counts as a use. removeEldestEntry
		// then drops the least recently used entry once size exceeds maxEntries.
		mMap = new LinkedHashMap<K, V>(16, 0.75f, true) {
			protected boolean removeEldestEntry(Map.Entry<K, V> eldest)
			{
				return size() > maxEntries;
			}
		};
	}

	public synchronized V put(K key, V value)
	{
		return mMap.put(key, value);
	}

	public synchronized V get(Object key)
	{
		return mMap.get(key);
	}
}
