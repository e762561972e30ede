/*
 * Connects the Sonic core to the app's UI as a lazily created singleton. initialize stores the
 * activity, application context, client and resource lookup, then starts the core listening with
 * this object as its client. Each heard signal is broadcast inside the app and compared with the
 * last code heard. Received activations may auto-open content or start a delayed-content update.
 * Content opens through intents chosen by type alias, either directly while an activity is set or
 * from a notification. shutdown clears the activity, so later calls fall back to the application
 * context or do nothing.
 */
package com.cyberen.sdk.ui.internal;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.SonicClient;
import com.cyberen.sdk.core.SonicIntent;
import com.cyberen.sdk.core.internal.util.Log;
import com.cyberen.sdk.core.objects.SonicActivation;
import com.cyberen.sdk.core.objects.SonicContent;
import com.cyberen.sdk.ui.SonicUI;
import com.cyberen.sdk.ui.SonicUIClient;
import com.cyberen.sdk.ui.SonicUIIntent;
import com.cyberen.sdk.ui.SonicUIService;
import com.cyberen.sdk.ui.activities.SonicContentNavigatorActivity;
import com.cyberen.sdk.ui.activities.SonicContentVideoPlayerActivity;
import com.cyberen.sdk.ui.activities.SonicContentWebViewActivity;
import com.cyberen.sdk.ui.internal.cache.SonicCache;

import java.util.List;

public class SonicUIInternal
        extends
            SonicUI
        implements
            SonicClient {

    private static final String TAG = "SonicUIInternal";

    static private SonicUIInternal gInstance = null;

    /**
     * Base for notification ids. Each content id is added to it, so each content item gets its own
     * notification slot.
     */
    static private final int NOTIFICATION_ID = 12345678;
    static private final String DRAWABLE_NOTIFICATION_ICON = "sonic_notification_icon";

    private SonicUIClient mClient = null;
    private String mLastCodeGuid;
    /**
     * Set by initialize and cleared by shutdown. inForeground, showContent, showContentNavigator
     * and auto-engage all test whether it is set.
     */
    private Activity mActivity;
    private Context mContext;
    private SonicResources mResources;
    /**
     * Id of the content most recently opened by auto-engage, so the same item is not opened again
     * on the next batch of activations.
     */
    private long mLastAutoEngagedId;

    /**
     * An absent field gives the default. Otherwise the value goes through Boolean.parseBoolean, so
     * only "true" in any letter case yields true and any other text yields false.
     */
    private boolean getFieldValue(SonicContent content, String fieldName, boolean defaultValue) {
        boolean result = defaultValue;
        if (content.getField(fieldName) != null) {
            result = Boolean.parseBoolean(content.getField(fieldName));
        }
        return result;
    }

    /**
     * Creates the instance on first use and re-checks under the class lock, so concurrent first
     * calls end up sharing one instance.
     */
    public static final SonicUIInternal getInternal() {
        if (gInstance == null) {
            synchronized (SonicUIInternal.class) {
                if (gInstance == null) {
                    gInstance = new SonicUIInternal();
                }
            }
        }
        return gInstance;
    }

    @Override
    public void cacheOfflineContent(Sonic sonic, List<SonicContent> contents) {
        SonicCache.get().downloadMultiple(contents);
    }

    @Override
    public void cancelNotifications() {
        NotificationManager notificationManager = (NotificationManager) (getContext())
                .getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();
    }

    public void createNotification(SonicContent content) {
        if (content.getShowTime() > System.currentTimeMillis()) { //If this is delayed content, we shouldn't show notification
            Log.v(TAG, "Content " + content.getTitle() + " is not visible yet, no notification created");
            return;
        }

        Log.v(TAG, "Delivering to background");

        // Icon choice runs in order: a nonzero id from the client wins, then the drawable named
        // sonic_notification_icon if it resolves, and otherwise 0.
        int notificationIconResourceId = 0;
        if (SonicUI.get().getClient() != null) {
            notificationIconResourceId = SonicUI.get().getClient().getNotificationIconResourceId();
        }

        if (notificationIconResourceId == 0) {
            int drawableId = SonicUIInternal.getInternal().getResources().getResourceDrawable(DRAWABLE_NOTIFICATION_ICON);
            if (drawableId > 0) {
                notificationIconResourceId = drawableId;
            }
        }

        // For example, content id 5 gives 12345683. The same number is the PendingIntent request
        // code, so each content item keeps a separate pending intent.
        int notificationId = (int) (NOTIFICATION_ID + content.getId());
        // Types other than URL or video have no screen to open, and so no notification.
        SonicIntent intent = SonicUIInternal.getInternal().getContentIntent(content);
        if (intent == null) {
            return;
        }
        // FLAG_UPDATE_CURRENT puts the new extras into an existing pending intent with the same
        // request code.
        PendingIntent contentIntent = PendingIntent.getActivity(
                (getContext()),
                notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) (getContext())
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new Notification.Builder(getContext())
                .setSmallIcon(notificationIconResourceId)
                .setTicker(content.getField("listTitle"))
                .setWhen(0)
                .setContentTitle(content.getField("listTitle"))
                .setContentText(content.getField("listSubtitle"))
                .setContentIntent(contentIntent)
                .build();



        // Cancelling first removes any notification already posted for this content before the new
        // one is posted.
        notificationManager.cancel(notificationId);
        notificationManager.notify(notificationId, notification);
    }

    @Override
    public void deletedContentWithIdentifier(Integer contentIdentifier) {

    }

    @Override
    public boolean didHearCode(Sonic sonic, String codeGuid, long gmtTimestamp) {
        Log.v(TAG, "didHearCode: " + codeGuid);
        if (mClient != null)
            mClient.heardSignal();

        Intent signalHeard = new Intent("com.cyberen.sdk.ACTION_SIGNAL_HEARD_INTENT");
        signalHeard.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(signalHeard);

        // If the signal hasn't changed, we've already processed this sound.
        boolean newCode = (mLastCodeGuid == null || !mLastCodeGuid.equals(codeGuid));
        mLastCodeGuid = codeGuid;
        return newCode;
    }

    /**
     * Scans activations in order. Content whose show time is still in the future only sets the
     * delayed flag. Visible content with autoEngage true and an id different from the last
     * auto-engaged one is opened, and that ends the scan. So at most one item opens per batch, and
     * items after it are not examined.
     */
    @Override
    public void didReceiveActivations(Sonic sonic, List<SonicActivation> activations) {
        boolean newDelayedContent = false;
        for (SonicActivation activation : activations)
        {
            SonicContent content = activation.getContent();

            if (content.getShowTime() > System.currentTimeMillis()) {
                newDelayedContent = true; //there's at least one content that's not visible yet
            } else {

                if (mActivity != null && getFieldValue(content, "autoEngage", false)) {

                    if (content.getId() != mLastAutoEngagedId) {

                        showContent(content.getId());

                        mLastAutoEngagedId = content.getId();
                        break;
                    }
                }


            }
        }

        if (newDelayedContent) {
            //This content may need updating when their show time expires
            this.updateDelayedContent();
        }
    }


    @Override
    public SonicUIClient getClient() {
        return mClient;
    }

    /**
     * URLCONTENT and AUTO_ENGAGE_URL map to the web view activity, and VIDEOCONTENT and
     * AUTO_ENGAGE_VIDEO map to the video player. Any other alias returns null, which callers treat
     * as nothing to open.
     */
    public SonicIntent getContentIntent(SonicContent content) {
        SonicIntent intent = null;
        String activationType = content.getTypeAlias();

        if (activationType.equals("URLCONTENT") || activationType.equals("AUTO_ENGAGE_URL")) {
            intent = new SonicIntent(getContext(),
                    SonicContentWebViewActivity.class);
        } else if (activationType.equals("VIDEOCONTENT") || activationType.equals("AUTO_ENGAGE_VIDEO") ) {
            intent = new SonicIntent(getContext(),
                    SonicContentVideoPlayerActivity.class);
        }

        if (intent != null) {
            intent.putExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", content.getId());
        }

        return intent;
    }

    /**
     * Prefers the activity and falls back to the application context, so notifications and the
     * service still get a context after shutdown.
     */
    public Context getContext() {
        return mActivity != null ? mActivity : mContext;
    }

    public SonicResources getResources() {
        return mResources;
    }

    @Override
    public boolean inForeground() {
        if (mActivity != null) {
            return true;
        }
        return false;
    }

    @Override
    public void initialize(Activity activity, SonicUIClient client, String appKey, Class<?> resourceClazz) {
        mResources = new SonicResources(resourceClazz);

        mContext = activity.getApplicationContext();
        mActivity = activity;
        mClient = client;
        NotificationManager notificationManager;

        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancelAll();


        Sonic.get().initialize(mContext, this, appKey);

        Sonic.get().startListening();

    }

    @Override
    public void showContent(long contentId) {

        if (mActivity == null) {
            Log.i(TAG, "Activity is not set, can not launch navigator - showContent");
            return;
        }

        // The content is looked up by id in the core. An unknown id shows a toast instead of
        // opening anything.
        SonicContent content = Sonic.get().getContent(contentId);
        if (content == null) {
            Toast.makeText(mActivity, "No content for activation", Toast.LENGTH_LONG).show();
            return;
        }

        SonicIntent intent = getContentIntent(content);
        if (intent != null) {

            mActivity.startActivity(intent);
        }

    }

    @Override
    public void showContentNavigator() {
        showContentNavigator(null);
    }

    /**
     * Passes the content id as an extra only when a content is given; the no-argument form passes
     * none.
     */
    public void showContentNavigator(SonicContent content) {
        if (mActivity == null) {
            Log.i(TAG, "Activity is not set, can not launch navigator - showContentNavigator");
            return;
        }

        Intent intent = new Intent(mActivity, SonicContentNavigatorActivity.class);
        if (content != null) {
            intent.putExtra("com.cyberen.sdk.EXTRA_CONTENT_ID", content.getId());
        }
        mActivity.startActivity(intent);

    }

    @Override
    public void shutdown() {
        Sonic.get().shutdown();
        mActivity = null;
    }

    /**
     * Starts SonicUIService with the update-delayed-content action and no data.
     */
    public void updateDelayedContent() {
        SonicUIIntent intent = new SonicUIIntent(
                "com.cyberen.sdk.ACTION_UPDATE_DELAYED_CONTENT",
                null,
                getContext(),
                SonicUIService.class);
        getContext().startService(intent);
    }

}
