/*
 * Starts the game on the desktop: an LWJGL window titled Genius, 480 by 800 pixels, runs a new
 * Genius as its application listener.
 */
package com.syrono.genius;

import com.badlogic.gdx.backends.lwjgl.LwjglApplication;
import com.badlogic.gdx.backends.lwjgl.LwjglApplicationConfiguration;

public class Main {
    public static void main(String[] args) {
        LwjglApplicationConfiguration cfg = new LwjglApplicationConfiguration();
        cfg.title = "Genius";
        cfg.width = 480;
        cfg.height = 800;
        new LwjglApplication(new Genius(), cfg);
    }
}
