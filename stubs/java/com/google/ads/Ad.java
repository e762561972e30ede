package com.google.ads;

/**
 * Stand-in for AdMob's legacy SDK (an ad service, not rebuilt): an ad that was requested.
 */
public interface Ad {
}
