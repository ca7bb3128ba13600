package com.ralmeria.storyengine;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
