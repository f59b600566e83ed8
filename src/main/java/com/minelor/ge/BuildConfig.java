package com.minelor.ge;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
