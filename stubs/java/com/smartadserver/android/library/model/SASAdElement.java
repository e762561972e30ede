package com.smartadserver.android.library.model;

/**
 * Stand-in for the SmartAdServer SDK (an ad service, not rebuilt): the ad a banner loaded.
 */
public class SASAdElement {
}
