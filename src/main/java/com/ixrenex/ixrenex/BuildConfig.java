package com.ixrenex.ixrenex;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
