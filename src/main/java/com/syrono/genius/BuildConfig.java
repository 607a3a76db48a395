package com.syrono.genius;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
