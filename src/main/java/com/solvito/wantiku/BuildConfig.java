package com.solvito.wantiku;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.solvito.WNKjiaoshi";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "WNK_z_jiaoshizg";
    public static final int VERSION_CODE = 1030;
    public static final String VERSION_NAME = "1.0.3.0";
}
