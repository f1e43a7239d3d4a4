package com.xu.xutvgame;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
