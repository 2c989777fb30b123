package com.jalsatro.cloud;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "net.wsclass.cloud";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "1.8.4";
    public static final int VERSION_CODE = 63;
}
