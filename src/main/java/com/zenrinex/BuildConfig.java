package com.zenrinex;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
