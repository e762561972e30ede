/*
 * Fetches the activations the server holds for one beacon and stores each one locally before
 * handing them to the listener. The constructor builds the device, app and beacon parameters and
 * sends the request at once. On a successful reply, handleSuccessfulResponse walks the
 * "activations" array, merges each entry's content into the stored content record or a new one,
 * inserts a new activation row, and returns the activations in the task result. A failed reply
 * becomes a failed result carrying the raw response text.
 */
package com.cyberen.sdk.core.internal.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.internal.Constants;
import com.cyberen.sdk.core.internal.db.DatabaseHelper;
import com.cyberen.sdk.core.internal.http.HttpRequest;
import com.cyberen.sdk.core.internal.util.Log;
import com.cyberen.sdk.core.objects.SonicActivation;
import com.cyberen.sdk.core.objects.SonicContent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GetActivationTask extends HTTPTask implements Constants {

    private static final String TAG = "GetActivationTask";
    private Context mContext;
    private long mBeaconId;
    private SharedPreferences mPrefs;

    public GetActivationTask(Context context, long beaconId, HTTPTask.HTTPTaskListener listener) {
        super(context, REQ_GET_ACTIVATION, listener);
        mContext = context;
        mBeaconId = beaconId;

        Log.d(TAG, "Getting activations for: " + beaconId);

        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", Sonic.get().getDeviceId(mContext));
            params.put("deviceTypeAlias", "ANDROID");
            // With no stored "sonic.guid", putting null leaves applicationGuid out of the request.
            params.put("applicationGuid", getPreferences().getString("sonic.guid", null));
            params.put("beaconCode", beaconId);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        Log.v(TAG, "Sending request: " + params.toString());

        HttpRequest request = createRequest(context, "/api/activation", params);
        execute(request);
    }

    public long getBeaconId() {
        return mBeaconId;
    }

    public SharedPreferences getPreferences() {
        // Loads "sonic.prefs" on first use; it depends on mContext, which the constructor sets
        // before calling this.
        if(mPrefs == null) {
            synchronized (this) {
                if(mPrefs == null) {
                    mPrefs = mContext.getSharedPreferences("sonic.prefs", Context.MODE_PRIVATE);
                }
            }
        }
        return mPrefs;
    }

    @Override
    public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response) throws Exception {

        String responseText = response.getResponseText();
        JSONObject responseJson = new JSONObject(responseText);

        List<SonicActivation> activations = new ArrayList<SonicActivation>();

        boolean success =  responseJson.getBoolean("success");
        String message = "";
        // When success is false no entries are read, and the result has code 0 and an empty list.
        if(success) {
            JSONArray actsJson = responseJson.getJSONArray("activations");
            for(int i = 0; i < actsJson.length(); i++) {
                JSONObject activationJson = actsJson.getJSONObject(i);
                JSONObject contentJson = activationJson.getJSONObject("content");

                // Create Content Item
                int contentId = contentJson.getInt("id");
                // Reuses the stored content row for this id, so fields not set below keep their
                // stored values; otherwise a new record holding just the id is started.
                SonicContent contentItem = DatabaseHelper.get().getContentDao().queryForId(contentId);
                if(contentItem == null) {
                    contentItem = new SonicContent();
                    contentItem.setId(contentId);
                }

                String activationId = activationJson.getString("uuid");
                contentItem.setTitle(contentJson.getString("name"));
                contentItem.setDescription(contentJson.getString("description"));
                contentItem.setActivationUuid(activationId);
                contentItem.setTypeAlias(contentJson.getString("contentTypeAlias"));
                contentItem.setLastUpdated(System.currentTimeMillis());
                contentItem.setAlias(contentJson.getString("deployAlias"));
                // deployDelay is turned into milliseconds, so 30 becomes 30000; deployDate is kept
                // unchanged.
                contentItem.setDelayTime(contentJson.getLong("deployDelay") * 1000L);
                contentItem.setScheduledTime(contentJson.getLong("deployDate"));
                // Picks when to show the content. A positive delay wins, so a delay of 30000 gives
                // now plus 30 seconds; otherwise a positive scheduled time is used as is;
                // otherwise it shows now.
                contentItem.setShowTime(contentItem.getDelayTime() > 0 ?
                    System.currentTimeMillis() + contentItem.getDelayTime() :
                    contentItem.getScheduledTime() > 0 ?
                        contentItem.getScheduledTime() :
                        System.currentTimeMillis());
                // Each fetch resets the activation count to 1 rather than adding to the stored
                // value.
                contentItem.setNumberActivations(1);
                contentItem.setFields(contentJson.getJSONObject("fields"));
                contentItem.setMetadata(contentJson.getJSONObject("metadata"));

                SonicActivation activationItem = new SonicActivation();
                activationItem.setBeaconId(mBeaconId);
                activationItem.setContentId(contentId);
                activationItem.setDeliveredAt(new Date());
                activationItem.setUuid(activationId);
                // Rows are written as each entry is processed. If a later entry lacks a required
                // key, its getter throws out of the method, and entries already saved stay in the
                // database.
                DatabaseHelper.get().getActivationDao().create(activationItem);
                Log.e(TAG, "creating activation getActivation" + activationItem.getUuid());
                activations.add(activationItem);

                contentItem.setActivationUuid(activationItem.getUuid());
                // createOrUpdate inserts the content for a new id or overwrites the row for an
                // existing one.
                DatabaseHelper.get().getContentDao().createOrUpdate(contentItem);
            }
        }

        return new TaskResult(this, success ? 1 : 0, message, activations);
    }

    @Override
    public TaskResult handleFailedResponse(HttpRequest.HttpResponse response) throws Exception {
        Log.e(TAG, "Activate failed (" + response.getResponseCode() + "): " + response.getResponseText());
        return createTaskResultFailed(response.getResponseText(), null);
    }
}
