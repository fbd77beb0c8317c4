package com.rm.android.facewarp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
