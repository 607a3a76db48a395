/*
 * Keeps at most maxEntries key-value pairs. When an add pushes the count past the limit, it drops
 * the least recently used pair, first reporting it to an optional listener.
 */
package com.syrono.genius;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class LRUCache<K, V> {
    private Map<K, V> cache;
    private CacheEntryRemovedListener<K, V> entryRemovedListener;

    @SuppressWarnings("serial")
    public LRUCache(final int maxEntries){
        // accessOrder true makes both get and add move an entry to the newest end. With a limit of
        // 2, add a, add b, get a, add c evicts b.
        this.cache = new LinkedHashMap<K, V>(maxEntries + 1, .75F, true){
            @Override
            public boolean removeEldestEntry(Map.Entry<K, V> eldest){
                boolean remove = false;
                if (size() > maxEntries) {
                    if (LRUCache.this.entryRemovedListener != null) {
                        LRUCache.this.entryRemovedListener.notifyEntryRemoved(eldest.getKey(), eldest.getValue());
                    }

                    remove = true;
                }
                return remove;
            }
        };
    }

    public void add(K key, V value) {
        this.cache.put(key, value);
    }

    public V get(K key) {
        return this.cache.get(key);
    }

    /**
     * Returns the map's live values view, ordered from oldest access first.
     */
    public Collection<V> retrieveAll() {
        return this.cache.values();
    }

    public void setEntryRemovedListener(CacheEntryRemovedListener<K, V> entryRemovedListener) {
        this.entryRemovedListener = entryRemovedListener;
    }

    public interface CacheEntryRemovedListener<K, V>{
        void notifyEntryRemoved(K key, V value);
    }
}
