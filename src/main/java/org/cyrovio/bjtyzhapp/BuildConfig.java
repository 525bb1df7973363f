package org.cyrovio.bjtyzhapp;

/**
 * WARNING: This class is auto-generated. Do not modify.
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "org.cyrovio.bjtyzhapp";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "2.3.3";
    public static final int VERSION_CODE = 2033;
}
