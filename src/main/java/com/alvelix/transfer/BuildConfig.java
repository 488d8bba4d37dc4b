package com.alvelix.transfer;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.alvelix.transfer";
    public static final String BUILD_TYPE = "debug";
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String SERVER_HOST = "server.example";
    public static final int SERVER_PORT = 443;
    public static final boolean SERVER_TLS = true;
    public static final int VERSION_CODE = 43;
    public static final String VERSION_NAME = "1.43";
}
