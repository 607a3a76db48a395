/*
 * Lazily keeps one shared set of game resources, reached through get(): a sprite atlas, two bitmap
 * fonts and the preferences store. Building the instance loads them at once. reInit releases the
 * current set and loads fresh copies, and dispoe releases them without reloading.
 */
package com.syrono.genius;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;

public class Assets {
    public BitmapFont font;
    public BitmapFont fontSmall;
    public TextureAtlas atlas;
    public Preferences prefs;

    public static Assets instance;

    public static Assets get() {
        if (instance == null) {
            instance = new Assets();
        }
        return instance;
    }

    public Assets() {
        reInit();
    }

    public void reInit() {
        System.out.println("Reinit resources.");

        // Releasing first lets reInit run more than once; on the first call, made from the
        // constructor, every field is still null and nothing is released.
        dispoe();

        atlas = new TextureAtlas(Gdx.files.internal("sprites.pack"));
        font = new BitmapFont(Gdx.files.internal("font.fnt"), false);
        fontSmall = new BitmapFont(Gdx.files.internal("font64.fnt"), false);

        prefs = Gdx.app.getPreferences("genius.pref");
    }

    public void dispoe() {
        if (atlas != null) {
            atlas.dispose();
        }
        if (font != null) {
            font.dispose();
        }
        if (fontSmall != null) {
            fontSmall.dispose();
        }
        if (prefs != null) {
            prefs.flush();
        }
    }
}
