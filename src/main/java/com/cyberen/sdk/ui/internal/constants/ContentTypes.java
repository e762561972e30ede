package com.cyberen.sdk.ui.internal.constants;

/**
 * Simple interface with content type constants
 * 
 */
public interface ContentTypes {
	
	/**
	 * Represents auto-engage URL content
	 */
	public static final String URL_AUTO_ENGAGE_CONTENT = "AUTO_ENGAGE_URL";
	
	/**
	 * Represents a webview content type
	 */
	public static final String URL_CONTENT = "URLCONTENT";
	
	/**
	 * Represents auto-engage video content
	 */
	public static final String VIDEO_AUTO_ENGAGE_CONTENT = "AUTO_ENGAGE_VIDEO";
	
	/**
	 * Represents a video content type
	 */
	public static final String VIDEO_CONTENT = "VIDEOCONTENT";
	
}
