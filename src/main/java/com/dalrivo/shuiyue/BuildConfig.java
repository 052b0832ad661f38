package com.dalrivo.shuiyue;

/**
 * Build-time flags.
 */
public final class BuildConfig {
    public static final String BUILD_TYPE = "release";
    public static final String APPLICATION_ID = "com.aihehuan.app";
    public static final boolean DEBUG = false;
    public static final String APP_CHANNEL = "native";

    /** App version. */
    public static final String VERSION_NAME = "4.6.9";
    public static final int VERSION_CODE = 357;


    /** Default backend base URL. */
    public static final String DEFAULT_BASE_URL = "https://www.app.example";
}
