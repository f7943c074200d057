package com.renrolio.link;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.renrolio.link";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "0.1.2";
    public static final String API_BASE_URL = "https://service.example";
    public static final String APP_VERSION = "0.1.2";
}
