package com.melvelix.android.tv5online;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
