package com.cyberen.sdk.core;

import com.cyberen.sdk.core.objects.SonicActivation;
import com.cyberen.sdk.core.objects.SonicContent;

import java.util.List;

/**
 * Receives the SDK's callbacks.
 */
public interface SonicClient {

	/**
	 * @return true to load the activations of this code
	 */
	boolean didHearCode(Sonic sonic, String code, long timeInterval);

	void didReceiveActivations(Sonic sonic, List<SonicActivation> activations);

	void cacheOfflineContent(Sonic sonic, List<SonicContent> contents);

	/**
	 * The identifier here is a boxed Integer, unlike the long ids taken by getContent(long).
	 */
	void deletedContentWithIdentifier(Integer contentIdentifier);
}
