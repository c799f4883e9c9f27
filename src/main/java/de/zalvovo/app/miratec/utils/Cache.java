/*
 * Maps keys to values held through soft references, so the garbage collector may reclaim values
 * under memory pressure and a later lookup then reads as a miss.
 */
package de.zalvovo.app.miratec.utils;

import java.lang.ref.SoftReference;
import java.util.Hashtable;
import java.util.Map;

public class Cache<TKey, TValue> {

	private Map<TKey, SoftReference<TValue>> cache;

	public Cache() {
		cache = new Hashtable<TKey,SoftReference<TValue>>();
	}
	
	public Cache(int capacity) {
		cache = new Hashtable<TKey,SoftReference<TValue>>(capacity);
	}
	
	public void clear() {
		cache.clear();
	}

	public TValue get(TKey key) {
		synchronized (this) {
			SoftReference<TValue> valueReference = cache.get(key);
			if (valueReference == null)
				return null;
			// A null referent means the value was reclaimed, so the stale entry is removed and the
			// call reports a miss.
			TValue value = valueReference.get();
			if (value != null)
				return value;
			cache.remove(key);
			return null;
		}
	}

	public TValue put(TKey key, TValue value) {
		synchronized (this) {
			SoftReference<TValue> newReference = new SoftReference<TValue>(value);
			SoftReference<TValue> previousValueReference = cache.put(key, newReference);
			TValue previous = null;
			if (previousValueReference != null) {
				// The caller gets the replaced value, or null when the key is new or the old value
				// was already reclaimed.
				previous = previousValueReference.get();
				previousValueReference.clear();
			}
			return previous;
		}
	}
	
	protected void onClearObject(TValue object) {}

}
