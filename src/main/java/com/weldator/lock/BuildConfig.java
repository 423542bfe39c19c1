package com.weldator.lock;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.weldator.lock";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "2.1.1";
}
