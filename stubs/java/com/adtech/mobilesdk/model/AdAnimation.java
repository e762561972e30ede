package com.adtech.mobilesdk.model;

/**
 * Stand-in for the AdTech SDK (an ad service, not rebuilt): how a banner comes in.
 */
public enum AdAnimation {
	TOP_TO_BOTTOM
}
