package com.selvotia.usagemonitor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
