package com.zennorel.facebookstalker;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
