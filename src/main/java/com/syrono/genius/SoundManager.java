/*
 * Loads the five game sounds into a cache and plays them by enum key through one shared instance,
 * made lazily by getInstance. The cache is created with room for every enum value, and the
 * constructor registers a listener that disposes any sound the cache evicts before it loads all of
 * them. dispose releases every sound and drops the shared instance, so the next getInstance builds
 * a fresh manager.
 */
package com.syrono.genius;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Sound;

public class SoundManager {
    public enum Sounds {
        A("a.wav"), B("b.wav"), C("c.wav"), D("d.wav"), FAIL("fail.wav");

        final String file;

        Sounds(String file) {
            this.file = file;
        }
    }

    private static SoundManager instance;

    /**
     * Capacity equals the number of enum values, so all five sounds loaded in the constructor fit
     * side by side.
     */
    private LRUCache<Sounds, Sound> sounds = new LRUCache<Sounds, Sound>(Sounds.values().length);

    /**
     * Lazily creates one shared instance on first call, loading every sound; not synchronized.
     */
    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    private SoundManager() {
        // Registered before any add, so any sound the cache evicts has its native resource
        // released as it leaves.
        sounds.setEntryRemovedListener(new LRUCache.CacheEntryRemovedListener<Sounds, Sound>() {
            @Override
            public void notifyEntryRemoved(Sounds key, Sound value) {
                value.dispose();
            }
        });
        for (Sounds sound : Sounds.values()) {
            sounds.add(sound, Gdx.audio.newSound(Gdx.files.internal(sound.file)));
        }
    }

    public void play(Sounds sound) {
        // A read also marks this sound as the most recently used entry in the cache.
        sounds.get(sound).play();
    }

    /**
     * Releases every sound; the next getInstance loads them again, as Genius.create does.
     */
    public void dispose() {
        for (Sound sound : sounds.retrieveAll()) {
            sound.dispose();
        }
        instance = null;
    }
}
