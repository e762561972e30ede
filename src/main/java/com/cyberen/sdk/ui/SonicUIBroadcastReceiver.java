/*
 * Receives out-of-band SDK broadcasts and turns them into notifications or service work. For an
 * activations broadcast it raises one notification per listed content id, unless the SonicUI is in
 * the foreground, in which case it returns at once. In every other case it builds a SonicUIIntent
 * for SonicUIService and hands it to sendWakefulWork. That intent carries a content id only for a
 * content delivery broadcast.
 */
package com.cyberen.sdk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.internal.util.Log;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.internal.SonicUIInternal;

import java.util.List;

/**
 * The broadcast receiver. Built specifically to receive out-of-band intents and deliver them
 * should the receiving {@link android.app.Activity} not be available to receive them.
 *
 * @see android.app.Activity
 * @see android.content.BroadcastReceiver
 */
public class SonicUIBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SonicUIBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "Delayed content receiver triggered");

        String action = intent.getAction();
        // After the notifications are created, this branch does not return, so control still
        // reaches the service dispatch below.
        if ("com.cyberen.sdk.ACTION_ACTIVATIONS_RECEIVED".equals(action)) {
            if (SonicUI.get().inForeground()) {
                Log.v(TAG, "SonicUI is in foreground, don't need to do anything");
                return;
            }

            List<Integer> contentIds = intent.getIntegerArrayListExtra("com.cyberen.sdk.EXTRA_CONTENT_IDS");
            for (int contentId : contentIds) {
                SonicContent content = Sonic.get().getContent(contentId);
                SonicUIInternal.getInternal().createNotification(content);
            }
        }

        // An absent extra yields 0, and the check below treats any value at or below 0 as no
        // content, so the service intent is then sent without an id.
        long contentId = intent.getLongExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", 0L);
        SonicUIIntent serviceIntent = new SonicUIIntent(context, SonicUIService.class);
        if ("com.cyberen.sdk.ACTION_CONTENT_DELIVERY_BROADCAST".equals(action) && contentId > 0L) {
            Log.v(TAG, "Delivering: " + contentId);
            serviceIntent.putExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", contentId);
        }

        SonicUIService.sendWakefulWork(context, serviceIntent);
    }
}
