package com.cyberen.sdk.core.internal;

/**
 * Sonic build configuration class.
 * 
 */
public interface SDKConfig {
    /**
     * Base server address for the SDK; the system property "sonic.server" points it elsewhere.
     */
    public static final String URL_SERVER = System.getProperty("sonic.server", "https://live.cyberen.com");
    
    // LogLevel
    public static final int LOG_LEVEL = android.util.Log.WARN;
}
