package com.evvador;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = java.lang.Boolean.parseBoolean("false");
    public static final String APPLICATION_ID = "com.tactilpad";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "defaultConfig";
    public static final int VERSION_CODE = 402;
    public static final String VERSION_NAME = "6.00.003-P";
}
