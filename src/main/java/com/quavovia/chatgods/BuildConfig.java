package com.quavovia.chatgods;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
