package com.quavotec.wallpaperdownloader;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("false");
}
