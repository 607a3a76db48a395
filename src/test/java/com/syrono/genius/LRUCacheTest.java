/*
 * Checks the cache's recency order with room for two entries: reading A after adding A and B makes
 * B the oldest, so adding C evicts B, reports it once to the removal listener as B=b, and leaves a
 * and c, in that order, in retrieveAll.
 */
package com.syrono.genius;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LRUCacheTest {
    @Test
    public void evictsTheLeastRecentlyUsedEntryToTheListener() {
        LRUCache<SoundManager.Sounds, String> cache = new LRUCache<SoundManager.Sounds, String>(2);
        final List<String> evicted = new ArrayList<String>();
        cache.setEntryRemovedListener(new LRUCache.CacheEntryRemovedListener<SoundManager.Sounds, String>() {
            @Override
            public void notifyEntryRemoved(SoundManager.Sounds key, String value) {
                evicted.add(key + "=" + value);
            }
        });
        cache.add(SoundManager.Sounds.A, "a");
        cache.add(SoundManager.Sounds.B, "b");
        cache.get(SoundManager.Sounds.A);
        cache.add(SoundManager.Sounds.C, "c");

        assertEquals(Arrays.asList("B=b"), evicted);
        assertEquals(Arrays.asList("a", "c"), new ArrayList<String>(cache.retrieveAll()));
    }
}
