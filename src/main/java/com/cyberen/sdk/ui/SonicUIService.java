package com.cyberen.sdk.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.internal.WakefulIntentService;
import com.cyberen.sdk.core.internal.util.Log;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.internal.SonicUIInternal;

/**
 * Delivers content to the user: as a notification while the UI is away, on screen while it is in
 * front. Also sets an alarm for each delayed content that delivers it once its show time comes.
 */
public class SonicUIService extends WakefulIntentService {
    private static final String TAG = "SonicUIService";

    public SonicUIService() {
        super("SonicUIService");
    }

    @Override
    protected void doWakefulWork(Intent intent) {
        // 0 means no content id; only positive ids are delivered.
        long contentId = intent.getLongExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", 0L);

        if ("com.cyberen.sdk.ACTION_UPDATE_DELAYED_CONTENT".equals(intent.getAction())) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Alarms are set again for every future content each time this runs; content whose
            // time has passed gets none.
            for (SonicContent content : Sonic.get().getAllScheduledContentInTheFuture()) {
                SonicUIIntent delivery = new SonicUIIntent(
                        "com.cyberen.sdk.ACTION_CONTENT_DELIVERY_BROADCAST",
                        null,
                        this,
                        SonicUIBroadcastReceiver.class);
                delivery.putExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", content.getId());
                // One alarm per content: a later update for the same content replaces it.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(this, (int) content.getId(), delivery,
                        PendingIntent.FLAG_UPDATE_CURRENT);
                // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; on newer Android
                // versions set() may fire somewhat after the show time.
                alarmManager.set(AlarmManager.RTC_WAKEUP, content.getShowTime(), pendingIntent);
                Log.v(TAG, "Delivery of " + content.getId() + " at " + content.getShowTime());
            }
        } else if (contentId > 0L) {
            SonicContent content = Sonic.get().getContent(contentId);
            if (content == null) {
                Log.e(TAG, "No content to deliver: " + contentId);
            } else if (SonicUI.get().inForeground()) {
                SonicUI.get().showContent(contentId);
            } else {
                SonicUIInternal.getInternal().createNotification(content);
            }
        }
    }
}
