package com.google.ads;

/**
 * Stand-in for AdMob's legacy SDK: a request for a banner.
 */
public class AdRequest {

	/** Why a banner did not load. */
	public enum ErrorCode {
		NO_FILL
	}
}
