/*
 * Tells the server that the activation with the given uuid was engaged, sending the request at
 * construction, and reports only whether the server's "success" flag was true.
 */
package com.cyberen.sdk.core.internal.tasks;

import android.content.Context;

import com.cyberen.sdk.core.internal.Constants;
import com.cyberen.sdk.core.internal.http.HttpRequest;
import com.cyberen.sdk.core.internal.util.Log;

import org.json.JSONObject;

public class MarkEngagedTask extends HTTPTask implements Constants {

    private static final String TAG = "MarkEngagedTask";

    public MarkEngagedTask(Context context, String activationUuid, HTTPTask.HTTPTaskListener listener) {
        super(context, REQ_MARK_ENGAGED, listener);

        JSONObject params = new JSONObject();
        try {
            params.put("uuid", activationUuid);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        execute(createRequest(context, "/api/engaged", params));
    }

    @Override
    public TaskResult handleSuccessfulResponse(HttpRequest.HttpResponse response) throws Exception {

        Log.v(TAG, "Engaged received: " + response.getResponseText());

        String responseText = response.getResponseText();
        JSONObject responseJson = new JSONObject(responseText);

        boolean success =  responseJson.getBoolean("success");
        String message = "";

        // The result has no payload: its code is 1 or 0 from "success", and a reply without that
        // flag throws instead.
        return new TaskResult(this, success ? 1 : 0, message, null);
    }

    @Override
    public TaskResult handleFailedResponse(HttpRequest.HttpResponse response) throws Exception {
        // The failed result carries the raw response text as its message.
        Log.v(TAG, "Engaged failed (" + response.getResponseCode() + "): " + response.getResponseText());
        return createTaskResultFailed(response.getResponseText(), null);
    }
}
