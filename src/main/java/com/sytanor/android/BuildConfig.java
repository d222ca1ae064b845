package com.sytanor.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
