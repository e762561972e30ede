/*
 * Abstract public face of the SDK. Callers reach the single engine through get() and use it to
 * start and stop listening, simulate beacon codes, report engagement, and read stored content by
 * id, by activation id or by schedule. get() returns whatever SonicInternal.getInternal() gives,
 * so that object is the concrete engine behind every call made here.
 */
package com.cyberen.sdk.core;

import android.content.Context;

import com.cyberen.sdk.core.internal.SonicInternal;
import com.cyberen.sdk.core.objects.SonicContent;

import java.util.List;

/**
 * Entry point of the Sonic SDK: listens for beacon codes and keeps the content they deliver.
 */
public abstract class Sonic {

	/**
	 * @return the shared engine
	 */
	public static Sonic get() {
		// Returns the object SonicInternal.getInternal() gives, which the return type shows is a
		// Sonic.
		return SonicInternal.getInternal();
	}

	public abstract void initialize(Context context, SonicClient client, String applicationGuid);

	public abstract void shutdown();

	public abstract boolean startListening();

	public abstract void stopListening();

	public abstract void simulateBeaconCode(long beaconCode);

	public abstract void engagedContent(SonicContent content);

	public abstract SonicContent getContent(long id);

	public abstract SonicContent getContent(String activationUuid);

	public abstract List<SonicContent> getAllContent();

	public abstract List<SonicContent> getAllActiveContent();

	public abstract List<SonicContent> getAllScheduledContentInTheFuture();

	public abstract String getDeviceId(Context context);

	public abstract void reset();
}
