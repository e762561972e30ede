/*
 * Registers the device with the server and applies the SDK feature flags the server returns. The
 * constructor sends the device id, app GUID, platform and time-zone offset at once.
 * handleSuccessfulResponse reads the optional data.sdk flags, stores them through SonicInternal,
 * and returns the parsed reply with code 1 or 0.
 */
package com.cyberen.sdk.core.internal.tasks;

import android.content.Context;

import com.cyberen.sdk.core.Sonic;
import com.cyberen.sdk.core.internal.Constants;
import com.cyberen.sdk.core.internal.SonicInternal;
import com.cyberen.sdk.core.internal.http.HttpRequest;
import com.cyberen.sdk.core.internal.util.Log;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class InitializeTask extends HTTPTask implements Constants {

    private static final String TAG = "InitializeTask";
    private Context mContext;

    public InitializeTask(Context context, HTTPTaskListener listener) {
        super(context, REQ_REGISTER_DEVICE, listener);
        mContext = context;

        JSONObject params = new JSONObject();
        try {
            params.put("deviceId", Sonic.get().getDeviceId(mContext));
            params.put("applicationGuid", SonicInternal.getInternal().getPreferences().getString("sonic.guid", null));
            params.put("deviceTypeAlias", "ANDROID");
            // The offset is in milliseconds for the current instant, so daylight saving is
            // included; for example, UTC+2 gives 7200000 / 1000 = 7200.
            params.put("secondsFromGmt", TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        execute(createRequest(context, "/api/initialize", params));
    }

    @Override
    public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response) throws Exception {

        String responseText = response.getResponseText();
        JSONObject responseJson = new JSONObject(responseText);

        // Both flags stay false unless the reply has data.sdk. When sdk is present, each flag must
        // be there or getBoolean throws.
        boolean useBackground = false;
        boolean useLocation = false;
        if (responseJson.has("data")) {
            JSONObject data = responseJson.getJSONObject("data");
            if (data.has("sdk")) {
                data = data.getJSONObject("sdk");
                useBackground = data.getBoolean("useBackground");
                useLocation = data.getBoolean("useLocation");
            }
        }

        // The flags are stored before "success" is read, so a reply with success false still
        // updates them, and a reply without "success" throws only after they are stored.
        SonicInternal.getInternal().setUseLocation(useLocation);
        SonicInternal.getInternal().setUseBackground(useBackground);

        boolean success = responseJson.getBoolean("success");
        String message = "";

        Log.v(TAG, "Initialize device received: " + (success ? 1 : 0));
        return new TaskResult(this, success ? 1 : 0, message, responseJson);
    }

    @Override
    public TaskResult handleFailedResponse(HttpRequest.HttpResponse response) throws Exception {
        Log.e(TAG, "Initialize device failed (" + response.getResponseCode() + "): " + response.getResponseText());
        return createTaskResultFailed(response.getResponseText(), null);
    }
}
