/*
 * Posts a batch of activations to the server's cached-activation endpoint and reports whether the
 * server accepted them. All the work starts in the constructor: it turns each activation into
 * JSON, adds the device and app identifiers, builds the request through HTTPTask.createRequest and
 * sends it with execute, so creating the object is what sends the call. The inherited callbacks
 * later route the reply to handleSuccessfulResponse or handleFailedResponse, and their result
 * reaches the listener.
 */
package com.cyberen.sdk.core.internal.tasks;

import android.content.Context;
import android.content.SharedPreferences;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.internal.Constants;
import com.cyberen.sdk.core.internal.http.HttpRequest;
import com.cyberen.sdk.core.internal.util.Log;
import com.cyberen.sdk.core.objects.SonicActivation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateCachedActivationTask extends HTTPTask implements Constants {

    private static final String TAG = "CreateCachedActivationTask";
    private Context mContext;
    private long mBeaconId;
    private SharedPreferences mPrefs;

    public CreateCachedActivationTask(Context context, long beaconId, List<SonicActivation> activations, int programId, HTTPTask.HTTPTaskListener listener) {
        super(context, REQ_CREATE_ACTIVATION, listener);
        mContext = context;
        mBeaconId = beaconId;

        // Each entry carries the activation's uuid and contentId plus the same programId for every
        // entry. An empty list sends an empty array. A null list or a JSON error is rethrown from
        // the constructor as a RuntimeException.
        JSONArray jsonArray = new JSONArray();
        try {
        for(SonicActivation sonicActivation : activations) {
                JSONObject activationJson = new JSONObject();
                activationJson.put("uuid", sonicActivation.getUuid());
                activationJson.put("contentId", sonicActivation.getContentId());
                activationJson.put("programId", programId);
                jsonArray.put(activationJson);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Log.d(TAG, "Getting activations for: " + beaconId);

        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", Sonic.get().getDeviceId(mContext));
            // getPreferences reads mContext, so mContext must be assigned above before this line
            // runs. With no stored "sonic.guid", putting null leaves applicationGuid out of the
            // body.
            params.put("applicationGuid", getPreferences().getString("sonic.guid", null));
            params.put("beaconCode", beaconId);
            params.put("deviceTypeAlias", "ANDROID");
            params.put("activations", jsonArray);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        HttpRequest request = createRequest(context, "/api/createCachedActivations", params);
        Log.e(TAG, "Reguest is" + request + " json is " + params.toString());
        execute(request);
    }

    public long getBeaconId() {
        return mBeaconId;
    }

    public SharedPreferences getPreferences() {
        // Loads the "sonic.prefs" file once and reuses it; the second check inside the lock stops
        // a thread that waited on the lock from loading it again.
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

        // No activations are read from the reply, so the result carries an empty list. Only the
        // "success" flag sets the code, 1 or 0, and a reply without that flag throws.
        List<SonicActivation> activations = new ArrayList<SonicActivation>();

        boolean success =  responseJson.getBoolean("success");
        String message = "";

        return new TaskResult(this, success ? 1 : 0, message, activations);
    }

    @Override
    public TaskResult handleFailedResponse(HttpRequest.HttpResponse response) throws Exception {
        Log.e(TAG, "Activate failed (" + response.getResponseCode() + "): " + response.getResponseText());
        return createTaskResultFailed(response.getResponseText(), null);
    }
}
