/*
 * Intent subclass for the SDK's own broadcasts. The public constructors only forward to Intent.
 * createActivationsReceivedIntent turns a list of activations into a broadcast, limited to the
 * app's package, that carries their content ids.
 */
package com.cyberen.sdk.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.cyberen.sdk.core.objects.SonicActivation;

import java.util.ArrayList;
import java.util.List;

/**
 * Intents sent by the SDK.
 */
public class SonicIntent extends Intent {

	public SonicIntent(String action, Uri uri, Context context, Class<?> cls) {
		super(action, uri, context, cls);
	}

	public SonicIntent(Context context, Class<?> cls) {
		super(context, cls);
	}

	private SonicIntent(String action) {
		super(action);
	}

	/**
	 * Broadcast naming the content ids of the given activations.
	 */
	public static SonicIntent createActivationsReceivedIntent(Context context, List<SonicActivation> activations) {
		ArrayList<Integer> contentIds = new ArrayList<Integer>();
		for (SonicActivation activation : activations) {
			// The extra holds Integers, so each long id is narrowed to int. There is one entry per
			// activation, so duplicates are kept in input order.
			contentIds.add((int) activation.getContentId());
		}
		SonicIntent intent = new SonicIntent("com.cyberen.sdk.ACTION_ACTIVATIONS_RECEIVED");
		// Limits delivery to receivers inside the calling app's own package.
		intent.setPackage(context.getPackageName());
		intent.putIntegerArrayListExtra("com.cyberen.sdk.EXTRA_CONTENT_IDS", contentIds);
		return intent;
	}
}
