package com.cyberen.sdk.core.internal;

/**
 * Sonic build configuration class.
 * 
 */
public interface SDKConfig {
    /**
     * Base server address for the SDK.
     */
    public static final String URL_SERVER = "https://live.cyberen.com";
    
    // LogLevel
    public static final int LOG_LEVEL = 5;
}
