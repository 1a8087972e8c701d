package com.v16954655.yap;

public final class BuildConfig {

    public static final boolean DEBUG = false;

    public static final String APPLICATION_ID = "com.v16954655.yap";

    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "3.7.4";

    public static final int VERSION_CODE = 374;

}
